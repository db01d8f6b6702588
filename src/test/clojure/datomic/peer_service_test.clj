;; Drives the peer service over its standard streams. start runs ps/main on a thread whose *in*,
;; *out* and *err* are pipes. Requests go in as EDN lines, and pump threads turn the replies on
;; stdout and the events on stderr into queues. ask matches a reply to its request by :id, and
;; event waits for a matching stderr form; both give nil after 15 seconds of silence. Tests that
;; need an exit status run the service as a separate JVM through service. with-people spends
;; request ids 1 to 3, so its callers continue from 4.
(ns datomic.peer-service-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.edn :as edn]
            [clojure.java.shell :as sh]
            [datomic.peer-service :as ps])
  (:import (clojure.lang LineNumberingPushbackReader)
           (java.io PipedReader PipedWriter PushbackReader)
           (java.util.concurrent LinkedBlockingQueue TimeUnit)))

(defn- pump
  "A queue that receives each EDN form read from reader."
  [reader]
  (let [q (LinkedBlockingQueue.)
        r (PushbackReader. reader)]
    ;; Any read failure, such as end of input or a closed pipe, ends the loop quietly. As a daemon,
    ;; the thread never keeps the JVM alive.
    (doto (Thread. #(try (loop [] (.put q (edn/read r)) (recur)) (catch Exception _)))
      (.setDaemon true)
      (.start))
    q))

(defn- start
  "Runs main with its standard streams on pipes."
  [& args]
  ;; The bindings are set inside the new thread's function, because a plain Thread does not carry
  ;; over the caller's dynamic bindings.
  (let [in (PipedWriter.)
        stdin (LineNumberingPushbackReader. (PipedReader. in 65536))
        out (PipedReader. 65536)
        err (PipedReader. 65536)
        stdout (PipedWriter. out)
        stderr (PipedWriter. err)
        main (Thread. #(binding [*in* stdin *out* stdout *err* stderr] (ps/main args)))]
    (.start main)
    {:in in :out (pump out) :err (pump err) :main main}))

;; Waits at most 15 seconds and gives nil on timeout, so a silent service fails an assertion
;; instead of hanging the run.
(defn- take! [q] (.poll ^LinkedBlockingQueue q 15 TimeUnit/SECONDS))

(defn- send! [{:keys [^PipedWriter in]} req]
  (.write in (str (pr-str req) "\n"))
  (.flush in))

(defn- ask
  "Sends req and returns the reply that carries its :id."
  [svc req]
  (send! svc req)
  (loop [reply (take! (:out svc))]
    ;; Replies with other ids are skipped, including the initial :ready, whose :id lookup is nil.
    (if (or (nil? reply) (= (:id req) (:id reply))) reply (recur (take! (:out svc))))))

(defn- event [svc pred]
  (loop [e (take! (:err svc))]
    (if (or (nil? e) (pred e)) e (recur (take! (:err svc))))))

;; Only :person/address is a component, which is why the entities test expects the address expanded
;; but the friends left as bare entids.
(def schema
  [{:db/ident :person/name :db/valueType :db.type/string :db/cardinality :db.cardinality/one}
   {:db/ident :person/age :db/valueType :db.type/long :db/cardinality :db.cardinality/one}
   {:db/ident :person/friend :db/valueType :db.type/ref :db/cardinality :db.cardinality/many}
   {:db/ident :person/address :db/valueType :db.type/ref :db/cardinality :db.cardinality/one
    :db/isComponent true}
   {:db/ident :address/city :db/valueType :db.type/string :db/cardinality :db.cardinality/one}])

(def people
  [{:db/id "ann" :person/name "Ann" :person/age 30 :person/friend ["bob" "cid"] :person/address "home"}
   {:db/id "home" :address/city "Oslo"}
   {:db/id "bob" :person/name "Bob" :person/age 25}
   {:db/id "cid" :person/name "Cid" :person/age 41}])

(defn- with-people
  "A started service with a database holding people; returns [svc cxid db-after tempids]."
  [uri & args]
  ;; The service must announce :ready before it is sent any request.
  (let [svc (apply start args)
        _ (is (= :ready (take! (:out svc))))
        cxid (get-in (ask svc {:op :create-db :id 1 :uri uri}) [:result :cxid])
        _ (ask svc {:op :transact :id 2 :cxid cxid :tx-data schema})
        {{:keys [db-after tempids]} :result} (ask svc {:op :transact :id 3 :cxid cxid :tx-data people})]
    [svc cxid db-after tempids]))

;; Runs in a separate JVM on the test classpath, so System/exit in the service ends only that
;; process. Its exit code, stdout and stderr come back in the map from sh.
(defn- service [& args]
  (apply sh/sh "java" "-cp" (System/getProperty "java.class.path") "datomic.peer_service" args))

(deftest options
  (testing "an unknown option prints the usage and exits non-zero"
    (let [{:keys [exit err]} (service "--bogus")]
      (is (= 1 exit))
      (is (re-find #"Unknown option: --bogus" err))
      (is (re-find #"Usage: .*--format" err))))
  (doseq [args [["-f" "edn"] ["--format" "edn"]]]
    (is (= :ready (take! (:out (apply start args)))))))

(deftest create-and-connect
  (let [svc (start)]
    (take! (:out svc))
    (let [{created :result} (ask svc {:op :create-db :id 1 :uri "mem://connect"})]
      ;; A fresh database reports t 0 and next-t 1000. The cxid is left out here and checked
      ;; against connect on the next line.
      (is (= {:t 0 :next-t 1000 :created true} (dissoc created :cxid)))
      ;; The op may also be a string, and connecting to the same URI yields the cxid that create-db
      ;; returned.
      (is (= (:cxid created) (get-in (ask svc {:op "connect" :id 2 :uri "mem://connect"}) [:result :cxid]))))
    (is (re-find #"No method in multimethod" (:error (ask svc {:op :bogus :id 4}))))
    ;; A failed request still echoes its :op and :id, with the message under :error.
    (is (= {:op :connect :id 3 :error "Could not find database: mem://never"}
           (ask svc {:op :connect :id 3 :uri "mem://never"})))))

(deftest transact
  (let [[svc cxid db-after tempids] (with-people "mem://transact")]
    (is (= #{"ann" "bob" "cid" "home"} (set (keys tempids))))
    (is (= {:cxid cxid :t (:t db-after) :next-t (:next-t db-after)}
           ;; Each transaction also appears as a stderr event whose :db-after describes the new db
           ;; by cxid, t and next-t.
           (:db-after (event svc #(= db-after (:db-after %))))))
    (let [{{:keys [tx-data]} :result} (ask svc {:op :transact :id 4 :cxid cxid
                                               :tx-data [[:db/add (tempids "bob") :person/age 26]]})]
      ;; Age is cardinality one, so asserting 26 also retracts 25 in the same transaction. Rows are
      ;; [e a v tx added], and the entity filter drops the transaction's own datum.
      (is (= #{[25 false] [26 true]}
             (set (for [[e _ v _ added] tx-data :when (= e (tempids "bob"))] [v added])))))
    (is (= "Unknown attribute: :person/shoe"
           (:error (ask svc {:op :transact :id 5 :cxid cxid :tx-data [[:db/add "x" :person/shoe 1]]}))))))

(deftest query-and-next
  (let [[svc cxid {t :t}] (with-people "mem://query")
        q '[:find ?n ?a :in $ ?min :where [?e :person/name ?n] [?e :person/age ?a] [(< ?min ?a)]]
        first-page (:result (ask svc {:op :q :id 4 :query q :args [{:cxid cxid :t t} 20] :chunk 2}))
        iterid (:iterid first-page)]
    ;; All three ages exceed 20, so with a chunk of 2 the first page holds 2 of the 3 rows and the
    ;; next offset is 2.
    (is (= [3 2 2] ((juxt :count :nextOffset (comp count :data)) first-page)))
    (is (= "offset cannot precede current position"
           ;; The iterator only moves forward, so asking for offset 1 after reaching 2 is refused.
           (:error (ask svc {:op :next :id 5 :iterid iterid :offset 1}))))
    (let [last-page (:result (ask svc {:op :next :id 6 :iterid iterid}))]
      (is (= #{["Ann" 30] ["Bob" 25] ["Cid" 41]} (set (concat (:data first-page) (:data last-page)))))
      (is (nil? (:iterid last-page))))
    ;; Once its rows are exhausted the iterator is gone, and a further :next only reports it as
    ;; dropped.
    (is (= {:dropped true} (:result (ask svc {:op :next :id 7 :iterid iterid}))))
    (testing "the db description's filters"
      (let [names (fn [db] (set (:data (:result (ask svc {:op :q :id 8 :args [db]
                                                          :query '[:find ?n :where [_ :person/name ?n]]})))))]
        ;; The people were transacted at t, so as of t - 1 no names exist yet.
        (is (= #{} (names {:cxid cxid :t t :asof (dec t)})))
        ;; No name was ever retracted, so the history view still shows exactly the three names.
        (is (= #{["Ann"] ["Bob"] ["Cid"]} (names {:cxid cxid :t t :history true})))
        (is (= #{["Ann"] ["Bob"] ["Cid"] ["Dan"]}
               ;; withlist applies its transactions to the queried db alone, adding Dan for this
               ;; query only.
               (names {:cxid cxid :t t :withlist [[{:person/name "Dan"}]]})))))))

(deftest datoms
  (let [[svc cxid {t :t} tempids] (with-people "mem://datoms")
        ann (tempids "ann")
        data (fn [req] (get-in (ask svc (merge {:op :datoms :id 4 :cxid cxid :t t} req)) [:result :data]))]
    (is (= ["Ann"] (map #(nth % 2) (data {:index :eavt :e ann :a :person/name}))))
    ;; Ann has five datoms: name, age, address and one per friend.
    (is (= 5 (count (data {:index :eavt :e ann}))))
    (is (= ["Ann" "Bob" "Cid"] (map #(nth % 2) (data {:index :aevt :a :person/name}))))
    ;; With both attribute and value given, avet narrows to the one person aged 41.
    (is (= [(tempids "cid")] (map first (data {:index :avet :a :person/age :v 41}))))
    ;; vaet by Bob's id finds the entities that reference Bob, here only Ann through
    ;; :person/friend.
    (is (= [ann] (map first (data {:index :vaet :v (tempids "bob")}))))
    (is (re-find #"No matching clause" (:error (ask svc {:op :datoms :id 5 :cxid cxid :t t :index :zzz}))))
    (is (= "You must supply at least cxid and t to specify a db"
           ;; Leaving out t is rejected even though cxid alone names a connection.
           (:error (ask svc {:op :datoms :id 6 :cxid cxid :index :eavt}))))))

(deftest entities
  (let [[svc cxid {t :t} tempids] (with-people "mem://entities")
        [ident ann] (get-in (ask svc {:op :entities :id 4 :cxid cxid :t t
                                      :eids [:person/name (tempids "ann")]})
                            [:result :data])]
    (is (= :person/name ident))
    ;; The component address is expanded into its attributes while friends stay bare {:entid ...}
    ;; maps. An ident among the eids comes back as itself.
    (is (= {:entid (tempids "ann")
            :attrs {:person/name "Ann" :person/age 30
                    :person/address {:entid (tempids "home") :attrs {:address/city "Oslo"}}
                    :person/friend [{:entid (tempids "bob")} {:entid (tempids "cid")}]}}
           ann))))

(deftest heartbeat
  (let [svc (start)]
    ;; Heartbeats arrive on stderr with no request sent. Each form read may wait up to 15 seconds.
    (is (= {:event :heartbeat} (event svc #(= :heartbeat (:event %)))))))

(deftest end-of-input
  ;; The three requests form the process's whole stdin, so the service must answer them all and
  ;; then exit with status 0 at end of input.
  (let [{:keys [exit out err]} (service :in (str "{:op :create-db :id 1 :uri \"mem://eof\"}"
                                                 "{:op :transact :id 2 :cxid 1 :tx-data [{:db/ident :x}]}"
                                                 "{:op :q :id 3 :query [:find ?e :where [?e :db/ident :x]] :args [{:cxid 1 :t 0}]}\n"))]
    (is (= 0 exit))
    ;; (:id % %) keeps :ready itself, since looking up a keyword in a keyword yields the default.
    ;; Sorting by str puts "1", "2" and "3" before ":ready" because digits sort before the colon.
    (is (= [1 2 3 :ready] (sort-by str (map #(:id % %) (edn/read-string (str "[" out "]"))))))
    (is (re-find #"EOF while reading" err)))
  (let [{:keys [in main]} (start)]
    ;; Closing the writer ends the thread's stdin, and main must then return within 5 seconds.
    (.close ^PipedWriter in)
    (.join ^Thread main 5000)
    (is (not (.isAlive ^Thread main)))))
