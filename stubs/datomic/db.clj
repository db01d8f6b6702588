;; Stand-in for the database engine: an in-memory database value. A Db holds the log of every
;; datum transacted into it (assertions and retractions in order) and the schema read from it;
;; indexes are sorted views of the datums visible through its since and history filters.
(ns datomic.db
  (:require [datomic.impl.db]
            [datomic.iter :as iter])
  (:import (datomic.impl.db IDatum)))

(definterface IDbImpl
  (elementAt [attrid]))

(definterface IDb
  (seekEAVT [probe]))

(deftype Attribute [kw vtypeid isComponent cardinality])

(deftype Datum [e a v tx added]
  IDatum
  (getE [_] e)
  (getA [_] a)
  (getV [_] v))

;; Datums travel in replies, so they print as plain EDN vectors.
(defmethod print-method Datum [^Datum d ^java.io.Writer w]
  (print-method [(.e d) (.a d) (.v d) (.tx d) (.added d)] w))

(defn- cmp
  "A total order over index components: nil first, then values of one class in their natural
  order; values of different classes by class name."
  [x y]
  (cond (= x y) 0
        (nil? x) -1
        (nil? y) 1
        (= (class x) (class y)) (compare x y)
        :else (compare (.getName (class x)) (.getName (class y)))))

(def index-keys
  {:eavt (juxt #(.e ^Datum %) #(.a ^Datum %) #(.v ^Datum %) #(.tx ^Datum %))
   :aevt (juxt #(.a ^Datum %) #(.e ^Datum %) #(.v ^Datum %) #(.tx ^Datum %))
   :avet (juxt #(.a ^Datum %) #(.v ^Datum %) #(.e ^Datum %) #(.tx ^Datum %))
   :vaet (juxt #(.v ^Datum %) #(.a ^Datum %) #(.e ^Datum %) #(.tx ^Datum %))})

(defn compare-keys [xs ys]
  (or (first (remove zero? (map cmp xs ys))) 0))

(defn visible
  "The datums this db shows: with history every datum of its log, else the current assertions."
  [{:keys [log since history]}]
  (let [log (if since (filter #(> (.tx ^Datum %) since) log) log)]
    (if history
      log
      (vals (reduce (fn [m ^Datum d]
                      (let [k [(.e d) (.a d) (.v d)]]
                        (if (.added d) (assoc m k d) (dissoc m k))))
                    {} log)))))

(declare index)

(defrecord Db [log basis-t next-id idents attrs since history]
  IDbImpl
  (elementAt [_ attrid] (get attrs attrid))
  IDb
  (seekEAVT [this probe]
    (let [k (:eavt index-keys)]
      (iter/from-seq (drop-while #(neg? (compare-keys (k %) (k probe))) (index this :eavt))))))

(defn index
  "The visible datums in the order of index idx; :vaet holds reference attributes only."
  [db idx]
  (let [k (or (index-keys idx) (throw (Exception. (str "Unknown index: " idx))))
        ds (if (= :vaet idx)
             (filter #(= 20 (some-> ^Attribute (get (:attrs db) (.a ^Datum %)) .vtypeid)) (visible db))
             (visible db))]
    (sort-by k compare-keys ds)))

(defn resolve-id [db x]
  (if (keyword? x) (get (:idents db) x) x))

(defn datum [db & {:keys [e a v tx added]}]
  (Datum. e a v tx added))

(defn windowed
  "An Iter over the leading datums of it that satisfy pred, or nil when there are none."
  [db pred it]
  (iter/from-seq (take-while pred (iter/to-seq it))))

(defn get-entity [db e]
  (let [eid (resolve-id db e)]
    (reduce (fn [m ^Datum d]
              (let [^Attribute attr (get (:attrs db) (.a d))]
                (if (= 36 (.cardinality attr))
                  (update m (.kw attr) (fnil conj #{}) (.v d))
                  (assoc m (.kw attr) (.v d)))))
            {} (filter #(= eid (.e ^Datum %)) (index db :eavt)))))

(defn with-schema
  "db with its idents and attributes read from its current datums."
  [db]
  (let [ents (reduce (fn [m ^Datum d] (assoc-in m [(.e d) (.a d)] (.v d)))
                     {} (visible (assoc db :since nil :history nil)))]
    (assoc db
      :idents (into {} (for [[e m] ents :when (m 10)] [(m 10) e]))
      :attrs (into {} (for [[e m] ents :when (m 40)] [e (Attribute. (m 10) (m 40) (m 43) (m 41))])))))

;; The built-in idents: attributes as [ident valueType cardinality], the rest as [ident]. The
;; callers rely on :db.type/ref being 20 and :db.cardinality/many being 36.
(def ^:private bootstrap
  {10 [:db/ident 21 35] 40 [:db/valueType 20 35] 41 [:db/cardinality 20 35]
   43 [:db/isComponent 24 35] 44 [:db/doc 23 35] 50 [:db/txInstant 25 35]
   20 [:db.type/ref] 21 [:db.type/keyword] 22 [:db.type/long] 23 [:db.type/string]
   24 [:db.type/boolean] 25 [:db.type/instant] 26 [:db.type/double]
   35 [:db.cardinality/one] 36 [:db.cardinality/many]})

(defn empty-db []
  (with-schema
    (map->Db {:log (vec (for [[e [kw vtype card]] bootstrap
                              [a v] [[10 kw] [40 vtype] [41 card]] :when v]
                          (Datum. e a v 0 true)))
              :basis-t 0
              :next-id 1000})))
