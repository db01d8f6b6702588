;; Serves Datomic to a client that exchanges EDN forms over standard streams: requests are read
;; from stdin, replies are printed to stdout, and pushed events go to stderr. edn-marshal moves
;; forms between those streams and channels. session answers "connect" inline and hands every other
;; request to a dispatcher thread that calls the dispatch multimethod. A shared ConnectionProvider
;; turns URIs into integer connection ids, and a background thread per id publishes transaction
;; reports to subscribed sessions. Large results come back a page at a time, and the iterators
;; behind later pages are kept in a shared cache under an iterid that :next continues from.
(ns datomic.peer-service
  (:require [datomic.api :as d]
            [datomic.cli :as cli]
            [datomic.common :as common]
            [clojure.edn :as edn]
            [clojure.core.async :as a :refer [<!! >!! alts!! close! chan thread timeout]])
  (:import [com.google.common.cache Cache CacheBuilder]
           [java.util.concurrent Callable Executors ThreadFactory TimeUnit])
  (:gen-class))

(set! *warn-on-reflection* true)

;; Threads are daemons, so the pool never keeps the JVM alive after main returns; frun and the
;; :transact listeners both run here.
(defonce ^java.util.concurrent.ExecutorService thread-pool
  (Executors/newFixedThreadPool
   (* 2 (.availableProcessors (Runtime/getRuntime)))
   (reify ThreadFactory
     (newThread [_ runnable]
       (doto (.newThread (Executors/defaultThreadFactory) runnable)
         (.setDaemon true))))))

;; Returns the Future, which the dispatcher awaits at end of input; handlers deliver their outcome
;; through retch.
(defn frun [^Callable f]
  (.submit thread-pool f))

(defprotocol ConnectionProvider
  (get-conn-id [cp uri])
  (get-conn [cp id]))

(defn db-desc
  [cxid db]
  {:cxid cxid :t (d/basis-t db) :next-t (d/next-t db)})

(defn put-tx-report
  [cxid tx-report ch]
  (>!! ch {:event :tx :cxid cxid :db-before (db-desc cxid (:db-before tx-report))
           :db-after (db-desc cxid (:db-after tx-report))}))

;; Both directions of the id/URI mapping live in one atom and are replaced together, so the two
;; maps stay consistent with each other.
(defn connections [asyncch]
  (let [ids (atom 0)
        cmaps (atom {:id->c {} :uri->id {}})]
    (reify ConnectionProvider
      (get-conn [this id]
        (or (get (:id->c @cmaps) id)
            (throw (Exception. (str "Connection: " id " not found."))))
        )
      (get-conn-id [this uri]
        (if-let [id (get (:uri->id @cmaps) uri)]
          id
          ;; The new id is drawn before the swap; if another caller stored this URI first, the swap
          ;; keeps the map unchanged and nid is not stored.
          (let [nid (swap! ids inc)]
            (swap! cmaps (fn [{:keys [id->c uri->id] :as cmap}]
                           (if (uri->id uri)
                             cmap
                             {:id->c (assoc id->c nid (d/connect uri))
                              :uri->id (assoc uri->id uri nid)})))
            ;; The mapping is read again after the swap, so the id returned is always the one
            ;; actually stored.
            (let [id (get (:uri->id @cmaps) uri)]
              ;; only the caller whose id won the race starts the tx report listener
              (when (= id nid)
                ;; Blocks on the connection's report queue for the life of the process; each report
                ;; is published on asyncch tagged with its id.
                (a/thread-call
                 (fn []
                   (let [txq (d/tx-report-queue (get-conn this id))
                         tx-report (.take ^java.util.concurrent.BlockingQueue txq)]
                     (loop [tx-report tx-report]
                       (put-tx-report id tx-report asyncch)
                       (recur (.take ^java.util.concurrent.BlockingQueue txq)))))))
              id)))))))

(defn edn-marshal
  [instream outstream pushstream inch outch pushch]
  ;;read
  (a/thread-call
   (fn []
     (try
       ;; No :eof option is given, so end of input makes edn/read throw; the catch below handles
       ;; it, and the finally closes inch.
       (loop [x (edn/read {:readers *data-readers*} instream)]
         (>!! inch x)
         (recur (edn/read {:readers *data-readers*} instream)))
       (catch Throwable e
         ;; Rebinds *out* so prn writes the exception to the push stream; popping in finally keeps
         ;; the binding stack balanced.
         (push-thread-bindings (hash-map #'*out* pushstream))
         (try
           (prn e)
           (flush)
           (finally (pop-thread-bindings))))
       (finally (close! inch)))))
  ;;out; returned, so main can wait until every reply is printed
  (let [outdone
        (a/thread-call
         (fn []
           ;; Prints each reply as one EDN form; a closed outch yields nil, which ends the loop and
           ;; closes the stream.
           (push-thread-bindings (hash-map #'*out* outstream))
           (try
             (try
               (loop [x (<!! outch)]
                 (when-not (nil? x)
                   (prn x)
                   (recur (<!! outch))))
               (finally
                 (.close ^java.io.Closeable outstream)))
             (finally
               (pop-thread-bindings)))))]
    ;;push
    (a/thread-call
     (fn []
       (push-thread-bindings (hash-map #'*out* pushstream))
       (try
         (try
           (loop [x (<!! pushch)]
             (when-not (nil? x)
               (prn x)
               (recur (<!! pushch))))
           (finally
             (.close ^java.io.Closeable pushstream)))
         (finally
           (pop-thread-bindings)))))
    outdone))

;; Methods are registered under keywords, so :op must equal one of them to be handled.
(defmulti dispatch (fn [req env] (:op req)))

(defn return-error
  [req ^Throwable e retch]
  ;; Carries the request's :id, or nil when it has none, so the client can match the error to its
  ;; request.
  (>!! retch {:op (or (:op req) "unknown") :id (:id req) :error (.getMessage e)}))

;; Copying :op and :id lets replies that arrive out of order be matched to their requests.
(defn result [req ret]
  (assoc (select-keys req [:op :id]) :result ret))

(defn session
  [reqch retch pushch asyncpub donech cp]
  (let [todoch (chan) hb 10000
        sub (fn sub [cxid] (a/sub asyncpub cxid pushch false))]
    (a/thread-call
     (fn []
       (try
         ;;reader
         (loop [[req port] (alts!! [reqch (timeout hb)])]
           (if (and (= port reqch) (nil? req))
             nil ;; no error
             ;; else
             (do
               (cond
                (= port reqch)
                (try
                  (let [req (common/force-map-keywords req)]
                    (cond
                     (= "connect" (name (:op req)))
                     (let [conn-id (get-conn-id cp (:uri req))
                           db (d/db (get-conn cp conn-id))]
                       (>!! retch (result req (db-desc conn-id db)))
                       ;; Subscribes only after the reply, so the client receives the cxid before
                       ;; any :tx events for it.
                       (sub conn-id))

                     :else
                     (>!! todoch req)))
                  (catch Throwable ex
                    (return-error req ex retch)))
                :else
                (>!! pushch {:event :heartbeat}))
               (recur (alts!! [reqch (timeout hb)])))))
         (finally
           (close! todoch)))))
    (a/thread-call
     (fn []
       (try
         ;;dispatcher
         (loop [req (<!! todoch) pending []]
           (if-not (nil? req)
             ;; Most methods reply before this returns; :q and :transact return a Future and reply
             ;; later from other threads, so those still running are awaited once input ends.
             (let [ret (try
                         (dispatch req {:retch retch :cp cp :sub sub})
                         (catch Throwable ex
                           (return-error req ex retch)))]
               (recur (<!! todoch) (cond-> (filterv (complement future-done?) pending)
                                     (future? ret) (conj ret))))
             (run! deref pending)))
         (finally
           ;; Closing retch makes the output thread close stdout.
           (close! retch)
           (close! donech)))))))

;; Consumes from iter; with n 100 and 30 items left, it returns 30 and leaves iter exhausted.
(defn take-iter
  [n ^java.util.Iterator iter]
  (persistent!
   (loop [ret (transient []) i 0]
     (if (and (< i n) (.hasNext iter))
       (recur (conj! ret (.next iter)) (inc i))
       ret))))

;; Advances the same iterator in place and returns it; if n is zero or negative, nothing is
;; consumed.
(defn drop-iter
  [n ^java.util.Iterator iter]
  (loop [i 0]
    (if (and (< i n) (.hasNext iter))
      (do
        (.next iter)
        (recur (inc i)))
      iter)))

(defn resolve-db
  [cp {:keys [cxid t asof since history withlist] :as x}]
  ;; asof takes precedence over t as the as-of point, and the current db is always the starting
  ;; value.
  (if (and cxid t)
    (let [conn (get-conn cp cxid)
          db (d/db conn)
          as-of-t (or asof t)
          db (d/as-of db as-of-t)
          db (if since (d/since db since) db)
          db (if history (d/history db) db)
          db (reduce d/with db withlist)]
      db)
    (throw (Exception. "You must supply at least cxid and t to specify a db"))))

(defn maybe-resolve-db
  [cp x]
  ;; Maps with :cxid become database values; other arguments pass through unchanged.
  (if (:cxid x) (resolve-db cp x) x))

(def ^:const CHUNK 100)
;; A single counter for the whole process keeps ids unique across sessions, because the cache is
;; shared.
(defonce ^:private -next-iter-id-ref (atom 0))
(defn next-iter-id [] (swap! -next-iter-id-ref inc))

;; Holds at most 1000 open iterators, each dropped 10 minutes after its last access; :next on a
;; dropped id answers {:dropped true}.
(defonce ^com.google.common.cache.Cache -icache
  (-> (CacheBuilder/newBuilder)
      (.maximumSize 1000)
      (.expireAfterAccess 10 java.util.concurrent.TimeUnit/MINUTES)
      .build))

(defn iteration
  ([iterable chunk] (iteration iterable chunk true))
  ;; Example: 250 results with chunk 100 return 100 items, :nextOffset 100, and a cache entry at
  ;; next-offset 100; :count appears only for counted collections.
  ([^Iterable iterable chunk cache?]
     (let [iter (.iterator iterable)
           data (take-iter chunk iter)
           ret (cond-> {:data data}
                       (.hasNext iter) (assoc :iterid (next-iter-id)
                                              :nextOffset chunk)
                       (counted? iterable) (assoc :count (count iterable)))]
       (when-let [id (and cache? (:iterid ret))]
         (.put ^com.google.common.cache.Cache -icache id {:iter iter :next-offset chunk}))
       ret )))

;; The iterator cannot rewind, so an earlier offset throws. Example: next-offset 100, offset 150,
;; chunk 100 drops 50 items, returns the next 100, and stores 250.
(defmethod dispatch :next
  [{iterid :iterid offset :offset :keys [chunk] :or {chunk CHUNK} :as req}
   {:keys [retch cp]}]
  (try
    (if-let [cached (.getIfPresent ^com.google.common.cache.Cache -icache iterid)]
      (let [{:keys [iter next-offset]} cached
            offset (or offset next-offset)]
        (when-not (<= next-offset offset)
          (throw (Exception. "offset cannot precede current position")))
        (let [data (take-iter chunk (drop-iter (- offset next-offset) iter))
              nnextoff (+ offset chunk)
              ret (cond-> {:data data}
                          (.hasNext ^java.util.Iterator iter)
                          (assoc :iterid iterid :nextOffset nnextoff))]
          (if (:iterid ret)
            (.put ^com.google.common.cache.Cache -icache iterid {:iter iter :next-offset nnextoff})
            ;; Once the iterator is exhausted, the id is removed so it cannot be continued.
            (.invalidate ^com.google.common.cache.Cache -icache iterid))
          (>!! retch (result req ret))))
      (>!! retch (result req {:dropped true})))
    (catch Throwable ex
      (return-error req ex retch))))

(defmethod dispatch :q
  [{:keys [query args chunk] :or {chunk CHUNK} :as req}
   {:keys [retch cp]}]
  ;; Runs on the pool, so a slow query does not hold up the dispatcher or later requests.
  (frun
   (fn []
     (try
       (let [args (mapv #(maybe-resolve-db cp %) args)
             res (apply d/q query args)
            ret (iteration res chunk)]
         (>!! retch (result req ret)))
       (catch Throwable ex
         (return-error req ex retch))))))

(defmethod dispatch :create-db
  [{uri :uri :as req}
   {:keys [retch cp sub]}]
  (try
    ;; The reply holds d/create-database's return value; the session then connects and subscribes
    ;; just as for "connect".
    (let [created (d/create-database uri)
          conn-id (get-conn-id cp uri)
          db (d/db (get-conn cp conn-id))]
      (>!! retch (result req (assoc (db-desc conn-id db) :created created)))
      (sub conn-id))
    (catch Throwable ex
      (return-error req ex retch))))

(defmethod dispatch :transact
  [{:keys [cxid tx-data] :as req}
   {:keys [retch cp]}]
  (try
    (let [conn (get-conn cp cxid)
          fut (d/transact-async conn tx-data)]
      ;; Replies once the transaction completes; if it fails, .get throws and the client gets an
      ;; error reply instead.
      (let [task (java.util.concurrent.FutureTask.
                  (fn []
                    (try
                      (let [res (.get ^java.util.concurrent.Future fut)]
                        (>!! retch (result req {:db-before (db-desc cxid (:db-before res))
                                                :db-after (db-desc cxid (:db-after res))
                                                :tx-data (:tx-data res)
                                                :tempids (:tempids res)})))
                      (catch Throwable ex
                        (return-error req ex retch)))))]
        (.addListener ^datomic.ListenableFuture fut task thread-pool)
        task))
    (catch Throwable ex
      (return-error req ex retch))))

(defmethod dispatch :datoms
  [{index :index :keys [e a v chunk] :or {chunk CHUNK} :as req}
   {:keys [retch cp]}]
  (try
    ;; Orders e, a and v to fit the chosen index; take-while then drops every component after the
    ;; first nil. For :avet with v nil, only a is passed. An unknown index makes case throw, which
    ;; produces an error reply.
    (let [args (case (keyword index)
                 (:eavt) [e a v]
                 (:aevt) [a e v]
                 (:avet) [a v e]
                 (:vaet) [v a e])
          db (resolve-db cp req)
          res (apply d/datoms db (keyword index) (take-while (complement nil?) args))
          ret (iteration res chunk)]
      (>!! retch (result req ret)))
    (catch Throwable ex
      (return-error req ex retch))))

(defn entity
  [^datomic.db.IDbImpl db touch? eid]
  ;; An entity that has an ident is returned as that ident rather than as a map.
  (or (d/ident db eid)
      (if touch?
        {:entid eid
         :attrs
         (reduce
          (fn [emap ^datomic.impl.db.IDatum d]
            (let [attrid (.getA d)
                  ^datomic.db.Attribute
                  attr (.elementAt db attrid)
                  attrk (.kw attr)]
              ;; Only the first datom seen for an attribute sets its value; later datoms of that
              ;; attribute are skipped.
              (if (contains? emap attrk)
                emap ;; attribute already stored
                (let [v (.getV d)
                      ref? (= 20 (.-vtypeid attr))
                      component? (.-isComponent attr)
                      v (if (= 36 (.-cardinality attr))
                          ;; Collects the value of every datom of this attribute without caching;
                          ;; if more than 100 exist, the value is nil.
                          (let [iter (iteration
                                      (map
                                       #(let [v (.getV ^datomic.impl.db.IDatum %)]
                                          (if ref? (entity db component? v) v))
                                       (d/datoms db :eavt eid attrid))
                                      CHUNK
                                      false)]
                            (if (:iterid iter) nil (:data iter)))
                          ;; Referenced entities are expanded only when the attribute is a
                          ;; component; otherwise they become {:entid ...}.
                          (if ref? (entity db component? v) v))]
                  (assoc emap attrk v)))))
          {}
          (d/datoms db :eavt eid))}
        {:entid eid})))

(defmethod dispatch :entities
  [{:keys [eids chunk] :or {chunk CHUNK} :as req}
   {:keys [retch cp]}]
  (try
    (let [db (resolve-db cp req)
          eids (sort (mapv #(d/entid db %) eids))
          res (map #(entity db true %) eids)
          ret (iteration res chunk)]
      (>!! retch (result req ret)))
    (catch Throwable ex
      (return-error req ex retch))))


(defn main [args]
  (cli/parse-or-exit!
   *file*
   args
   #{{:long-name :format :short-name :f :default "edn"}}
   [])
  ;; stdin feeds inch, outch is printed to stdout and pushch to stderr; asyncch carries tx events
  ;; routed by :cxid.
  (let [inch (chan 100)
        outch (chan 100)
        pushch (chan 100)
        donech (chan)
        asyncch (chan 100)
        asyncpub (a/pub asyncch :cxid)
        conns (connections asyncch)
        outdone (edn-marshal *in* *out* *err* inch outch pushch)]
    ;; Printed before any request is read, so the client knows the service is up.
    (>!! outch :ready)
    (session inch outch pushch asyncpub donech conns)
    ;; Blocks until the session ends, which happens when input closes and every request has been
    ;; answered, and then until those replies are printed.
    (<!! donech)
    (<!! outdone)
    (shutdown-agents)))

(defn -main [& args] (main args))
