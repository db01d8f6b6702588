;; Checks datomic.query2's map queries against a fresh in-memory db of four people. :from takes one
;; goal, :select shapes the answer, :with supplies placeholder values and :rules adds rules built
;; by rule-map. select and select-all pull entity maps by pattern.
(ns datomic.query2-test
  (:require [clojure.test :refer [deftest is testing]]
            [datomic.api :as d]
            [datomic.query2 :as q2]))

(defn- family-db
  "A db of four people; returns [db ids] where ids maps names to entity ids."
  []
  ;; A random URI gives each test its own database. The derefs wait for each transaction and
  ;; surface any failure.
  (let [uri (str "mem://family-" (java.util.UUID/randomUUID))
        _ (d/create-database uri)
        conn (d/connect uri)]
    @(d/transact-async conn [{:db/ident :name :db/valueType :db.type/string :db/cardinality :db.cardinality/one}
                             {:db/ident :age :db/valueType :db.type/long :db/cardinality :db.cardinality/one}
                             {:db/ident :parent :db/valueType :db.type/ref :db/cardinality :db.cardinality/many}
                             {:db/ident :friend :db/valueType :db.type/ref :db/cardinality :db.cardinality/one}])
    ;; Ann and Dot share the name "Ann", Cid has two parents, and Ben's friend Cid is the only
    ;; :friend datom.
    (let [{:keys [tempids]}
          @(d/transact-async conn [{:db/id "ann" :name "Ann" :age 70}
                                   {:db/id "ben" :name "Ben Stone" :age 40 :parent "ann" :friend "cid"}
                                   {:db/id "cid" :name "Cid Stone" :age 12 :parent ["ben" "ann"]}
                                   {:db/id "dot" :name "Ann" :age 3 :parent "ann"}])]
      [(d/db conn) tempids])))

(deftest query-select-forms
  (let [[db {:strs [ann ben cid dot]}] (family-db)]
    ;; A single symbol as :select gives bare values with duplicates kept, so "Ann" appears twice.
    (is (= ["Ann" "Ann" "Ben Stone" "Cid Stone"] (sort (q2/query db '{:from (:name ?e ?n) :select n}))))
    ;; %e takes its value from each :with tuple, giving one answer per tuple.
    (is (= #{[ben 40] [cid 12]} (q2/query db {:from '(:age %e ?a) :select '[e a] :with [[ben] [cid]]})))
    (is (= #{{:name "Ben Stone" :friend {:name "Cid Stone"}}}
           (set (q2/query db '{:from (:friend ?e ?f) :select {e [:name {:friend [:name]}]}}))))
    (is (= [{'e {:name "Ben Stone"} 'f {:db/id cid}}]
           (q2/query db '{:from (:friend ?e ?f) :select {e [:name] f [:db/id]}})))
    ;; Without :select the answer is the set of goal tuples, attribute included.
    (is (= #{[:friend ben cid]} (q2/query db '{:from (:friend ?e ?f)})))))

(deftest with-substitutions
  (let [[db {:strs [ann dot]}] (family-db)
        q '{:from (:name ?e %name) :select e}]
    (is (= #{ann dot} (set (q2/query db (assoc q :with [{:name "Ann"}])))))
    ;; A :with map is keyed by the placeholder name without %, and q2/with supplies the same values
    ;; by position.
    (is (= #{ann dot} (set (q2/query db (q2/with q ["Ann"])))))
    (is (thrown-with-msg? AssertionError #"Missing entry for: :name"
                          (q2/query db (assoc q :with [{:nom "Ann"}]))))))

(deftest recursive-rules
  (let [[db {:strs [ann ben cid]}] (family-db)
        rules (q2/rule-map '[[(anc ?x ?y) (:parent ?x ?y)]
                             [(anc ?x ?y) (:parent ?x ?z) (anc ?z ?y)]])]
    ;; Cid's parents are Ben and Ann, and Ben's parent is Ann, so the recursive rule yields {ann
    ;; ben}.
    (is (= #{ann ben} (set (q2/query db {:from (list 'anc cid '?y) :rules rules :select 'y}))))
    (is (thrown-with-msg? AssertionError #"Arity mismatch for predicate: p"
                          ;; Two clauses of one predicate whose heads differ in arity are refused.
                          (q2/rule-map '[[(p ?x) (:name ?x ?y)] [(p ?x ?y) (:name ?x ?y)]])))))

(deftest default-ext
  (let [[db {:strs [ben cid]}] (family-db)
        rules (q2/rule-map '[[(older ?e ?n) (:age ?e ?a) (>= ?a 40) (:name ?e ?n)]
                             [(later ?e ?b) (:age ?e ?a) (- 2026 ?a ?b)]])]
    ;; Only Ann (70) and Ben (40) reach 40. Dot is also named Ann but is 3, and the answer is a set
    ;; of names.
    (is (= #{"Ann" "Ben Stone"} (set (q2/query db {:from '(older ?e ?n) :rules rules :select 'n}))))
    ;; The subtraction binds its last argument: 2026 - 40 = 1986 for Ben and 2026 - 12 = 2014 for
    ;; Cid.
    (is (= #{[ben 1986] [cid 2014]}
           (q2/query db {:from '(later %e ?b) :rules rules :with [[ben] [cid]] :select '[e b]})))
    ;; The test expects 3 for 7 divided by 2, not Clojure's ratio 7/2.
    (is (= [3] (q2/query db '{:from (/ 7 2 ?q) :select q})))
    ;; A predicate goal with no variables answers with its arguments as one tuple when it holds,
    ;; and with an empty set when it fails.
    (is (= #{[1 2.5]} (q2/query db '{:from (< 1 2.5)})))
    (is (= #{} (q2/query db '{:from (!= "a" "a")})))
    (is (= #{["stone cid" :name cid "Cid Stone"]}
           ;; Both words of the text occur in "Cid Stone", but "cid" does not occur in "Ben Stone".
           (q2/query db '{:from (fulltext "stone cid" :name ?e ?v)})))))

(deftest select-entities
  (let [[db {:strs [ann ben cid]}] (family-db)]
    (is (= {:name "Cid Stone" :db/id cid :parent [{:name "Ann"} {:name "Ben Stone"}]}
           ;; The many-valued parents are sorted by name so that the comparison does not depend on
           ;; their order.
           (update (q2/select db [:name :db/id {:parent [:name]}] cid) :parent #(vec (sort-by :name %)))))
    ;; :* returns every attribute, with refs as ids and the many-valued :parent as a set.
    (is (= {:name "Ben Stone" :age 40 :parent #{ann} :friend cid} (q2/select db :* ben)))
    (is (= [{:name "Ann"} {:name "Ben Stone"}] (q2/select db [:name] [ann ben])))
    ;; select-all takes the ids first and the pattern last.
    (is (= [{:age 70} {:age 40}] (q2/select-all db [ann ben] [:age])))))
