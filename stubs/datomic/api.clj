;; Stand-in for the database engine: the client API over in-memory databases kept by URI.
;; Transactions run at once on the caller's thread; their reports go to the connection's queue.
(ns datomic.api
  (:require [clojure.set :as set]
            [datomic.db :as db])
  (:import (datomic.db Attribute Datum)
           (java.util.concurrent Executor LinkedBlockingQueue)))

(gen-interface
 :name datomic.ListenableFuture
 :extends [java.util.concurrent.Future]
 :methods [[addListener [Runnable java.util.concurrent.Executor] void]])

(defonce ^:private databases (atom {}))

(defn create-database [uri]
  (let [[old] (swap-vals! databases #(if (% uri)
                                       %
                                       (assoc % uri {:db (atom (db/empty-db))
                                                     :queue (LinkedBlockingQueue.)})))]
    (not (old uri))))

(defn connect [uri]
  (or (@databases uri) (throw (Exception. (str "Could not find database: " uri)))))

(defn db [conn] @(:db conn))
(defn basis-t [db] (:basis-t db))
(defn next-t [db] (:next-id db))
(defn tx-report-queue [conn] (:queue conn))
;; t is compared only with each datum's tx. Datomic's as-of also accepts a Date, which this stub
;; cannot compare.
(defn as-of [db t] (update db :log (fn [log] (filterv #(<= (.tx ^Datum %) t) log))))
(defn since [db t] (assoc db :since t))
(defn history [db] (assoc db :history true))
(defn entid [db x] (db/resolve-id db x))
(defn ident [db eid] ((set/map-invert (:idents db)) eid))

(defn- transact*
  "Applies tx-data to db and returns the report: cardinality-one asserts replace the old value,
  string tempids get new ids, and the transaction itself gets the next id as its t."
  [db tx-data]
  (let [t (:next-id db)
        last-id (atom t)
        tempids (atom {})
        eid (fn [x]
              (if (string? x)
                (or (@tempids x) (let [id (swap! last-id inc)] (swap! tempids assoc x id) id))
                (or (db/resolve-id db x) (throw (Exception. (str "Unable to resolve entity: " x))))))
        attr (fn [a] (or (get (:attrs db) (db/resolve-id db a))
                         (throw (Exception. (str "Unknown attribute: " a)))))
        many? (fn [a] (= 36 (.cardinality ^Attribute (attr a))))
        ops (mapcat (fn [x]
                      (if (map? x)
                        (let [e (if-let [id (:db/id x)] (eid id) (swap! last-id inc))]
                          (for [[a v] (dissoc x :db/id)
                                v (if (and (coll? v) (many? a)) v [v])]
                            [:db/add e a v]))
                        (let [[op e a v] x] [[op (eid e) a v]])))
                    tx-data)
        current (reduce (fn [m ^Datum d] (update m [(.e d) (.a d)] (fnil conj #{}) (.v d)))
                        {} (db/visible (assoc db :since nil :history nil)))
        [_ datoms] (reduce
                    (fn [[ea out] [op e a v]]
                      (let [^Attribute at (attr a)
                            a (db/resolve-id db a)
                            v (if (= 20 (.vtypeid at)) (eid v) v)
                            vs (get ea [e a] #{})]
                        (cond
                         (= op :db/retract) (if (vs v)
                                              [(update ea [e a] disj v) (conj out (Datum. e a v t false))]
                                              [ea out])
                         (not= op :db/add) (throw (Exception. (str "Unknown operation: " op)))
                         (vs v) [ea out]
                         (= 36 (.cardinality at)) [(update ea [e a] (fnil conj #{}) v)
                                                   (conj out (Datum. e a v t true))]
                         :else [(assoc ea [e a] #{v})
                                (-> out
                                    (into (map #(Datum. e a % t false) vs))
                                    (conj (Datum. e a v t true)))])))
                    [current []] ops)
        tx-data (conj datoms (Datum. t (db/resolve-id db :db/txInstant) (java.util.Date.) t true))]
    {:db-before db
     :db-after (db/with-schema (assoc db :log (into (:log db) tx-data)
                                      :basis-t t :next-id (inc @last-id)))
     :tx-data tx-data
     :tempids @tempids}))

(defn with [db tx-data]
  (:db-after (transact* db tx-data)))

(defn transact-async [conn tx-data]
  (let [outcome (locking conn
                  (try
                    (let [report (transact* @(:db conn) tx-data)]
                      (reset! (:db conn) (:db-after report))
                      (.put ^LinkedBlockingQueue (:queue conn) report)
                      {:report report})
                    (catch Exception e {:error e})))]
    ;; The future is already complete on return: isDone is always true, get never blocks, and a
    ;; listener runs at once on its executor. In Datomic, the transactor runs the transaction and
    ;; get waits for it.
    (reify datomic.ListenableFuture
      (get [_] (if-let [e (:error outcome)] (throw e) (:report outcome)))
      (isDone [_] true)
      (isCancelled [_] false)
      (addListener [_ listener executor] (.execute ^Executor executor listener)))))

(defn datoms
  "The datums of index idx whose leading components equal the given ones, in index order."
  [db idx & components]
  (let [k (db/index-keys idx)
        components (map-indexed (fn [i c] (if (or (#{\e \a} (nth (name idx) i)) (= :vaet idx))
                                            (db/resolve-id db c)
                                            c))
                                components)]
    (filter #(= components (take (count components) (k %))) (db/index db idx))))

(defn- query-sections [query]
  (loop [m {} section nil [x & more :as xs] (seq query)]
    (cond (empty? xs) m
          (keyword? x) (recur m x more)
          :else (recur (update m section (fnil conj []) x) section more))))

(defn- lvar? [x] (and (symbol? x) (.startsWith (name x) "?")))

(defn- match
  "env extended so that the terms of a data pattern match datum d, or nil."
  [db env pattern ^Datum d]
  (reduce (fn [env [term value]]
            (cond (= '_ term) env
                  (and (lvar? term) (not (contains? env term))) (assoc env term value)
                  (= (get env term term) value) env
                  (= (db/resolve-id db (get env term term)) value) env
                  :else (reduced nil)))
          env (map vector pattern [(.e d) (.a d) (.v d) (.tx d) (.added d)])))

;; Only :find, :in and :where are read, and predicate functions resolve only in clojure.core. There
;; are no rules, pull or function bindings, and each pattern scans the whole eavt index, unlike
;; Datomic's q.
(defn q
  "Runs a query in vector form: :find variables, :in $ and scalar inputs, :where data patterns
  and predicate clauses. Returns the set of result tuples."
  [query & inputs]
  (let [{:keys [find in where]} (query-sections query)
        env (zipmap (or in '[$]) inputs)
        db (env '$)
        envs (reduce (fn [envs clause]
                       (if (seq? (first clause))
                         (let [[f & args] (first clause)
                               f (ns-resolve (the-ns 'clojure.core) f)]
                           (filter (fn [env] (apply f (map #(get env % %) args))) envs))
                         (mapcat (fn [env] (keep #(match db env clause %) (db/index db :eavt))) envs)))
                     [(dissoc env '$)] where)]
    (set (map (fn [env] (mapv env find)) envs))))
