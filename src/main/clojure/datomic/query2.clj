;; Runs datalog queries over a database and shapes the result tuples. query normalizes the query
;; map and turns any :with bindings into a HashSet of tuples. It passes rules, extension functions
;; and the :from goal to datalog/qsqr. It then maps each selected variable to its tuple position to
;; return a seq of values, a set of vectors, or entity maps built by select. select reads attribute
;; values through ea->v and recurses into map specs for references; default-ext supplies
;; arithmetic, fulltext and comparison functions when the query gives none.
(ns datomic.query2
  (:refer-clojure :exclude [compare])
  (:use [datomic.common :only [compare]])
  (:require [datomic.db :as db]
            [datomic.index :as index]
            [datomic.iter :as iter]
            [datomic.fulltext :as ft]
            [datomic.config :as config]
            [datomic.common :as common]
            [datomic.olddatalog :as datalog])
  (:import (datomic.db IDbImpl IDb Attribute)
           (datomic.impl.db IDatum)
           (datomic.btset IDataSet)
           (java.util Map List Set HashSet)
           (datomic.iter Iter)))

(set! *warn-on-reflection* true)

;; Resolves e and a to ids and windows an EAVT seek from (eid, attrid), so iteration stops at the
;; first datum whose E or A differs. Returns nil when windowed yields nothing; otherwise the first
;; datum's value, or a set of every value.
(defn- ea->v [db e a]
  (let [attrid (db/resolve-id db a)
        eid (db/resolve-id db e)
        iter (db/windowed db (fn [^IDatum p]
                               (and (= eid (.getE p))
                                    (= attrid (.getA p))))
                          (.seekEAVT ^IDb db (db/datum db :e eid :a attrid)))
        ^Attribute attr (and attrid (.elementAt #^IDbImpl db attrid))]
    (when iter
      ;; 36 marks a cardinality-many attribute: collect every value
      (if (and attr (= 36 (.cardinality attr)))
        (iter/reduce (fn [v #^IDatum p] (conj v (.getV p))) #{} iter)
        (.getV #^IDatum (.get #^Iter iter))))))

;; Non-map attrs are scalar attributes, and map entries are merged into one map from attribute to
;; nested spec. For example, [:name {:friend [:name]}] gives {:name v :friend {:name w}}. A
;; collection of entities is handled by mapping sel lazily over it.
(defn select
  [db attrs e]
  (if (or (= :* attrs) (= '* attrs))
    (if (instance? java.util.Collection e)
      (map #(db/get-entity db %) e)
      (db/get-entity db e))
    (let [scalars (remove #(instance? Map %) attrs)
          refs (apply merge (filter #(instance? Map %) attrs))
          sel (fn [e]
                (let [eid (db/resolve-id db e)
                      ret (reduce (fn [v a]
                                    (let [value (if (= a :db/id)
                                                  eid
                                                  (ea->v db eid a))]
                                      (assoc v a value)))
                            {} scalars)]
                  (reduce (fn [m [a spec]]
                            (let [attrid (db/resolve-id db a)
                                  ^Attribute attr (and attrid (.elementAt #^IDbImpl db attrid))]
                              (if (and attr (= 36 (.cardinality attr)))
                                ;; ea->v returns a set here, so each referenced entity is selected
                                ;; and the results are gathered into a vector in set order.
                                (assoc m a (into [] (map #(select db spec %) (ea->v db eid a))))
                                (assoc m a (select db spec (ea->v db eid a))))))
                    ret refs)))]
      (if (instance? java.util.Collection e)
        (map sel e)
        (sel e)))))

(defn select-all [db es attrs]
  (map (fn [e] (select db attrs e)) es))

;; Ignores the db argument and returns a single tuple of the args followed by f's result, so (+ 2
;; 3) gives [[2 3 5]].
(defn rel-fn [f]
  (fn [_ & args]
    (let [ret (apply f args)]
      [(conj (into [] args) ret)])))

(defn rel-pred [f]
  (fn [_ & args]
    (apply f args)))

;; Groups rules by head predicate symbol and asserts that every rule for one predicate has the same
;; head length.
(defn rule-map [rules]
  (let [ret (group-by ffirst rules)]
    (doseq [[k v] ret]
      (assert (apply = (map (comp count first) v))
              (str "Arity mismatch for predicate: " k)))
    ret))

(defn- ft-search [db qmap attr]
  (ft/search db attr qmap))

(def default-ext
  {:functions {'+ {:fn (rel-fn +) :arity 2}
              '- {:fn (rel-fn -) :arity 2}
              '* {:fn (rel-fn *) :arity 2}
              '/ {:fn (rel-fn quot) :arity 2}
              'fulltext {:fn ft-search :arity 2}}
   :predicates {'= {:fn (fn [db a b] (zero? (compare a b))) :arity 2}
                '!= {:fn (fn [db a b] (not (zero? (compare a b)))) :arity 2}
                '< {:fn (fn [db a b] (neg? (compare a b))) :arity 2}
                '<= {:fn (fn [db a b] (not (pos? (compare a b)))) :arity 2}
                '>= {:fn (fn [db a b] (not (neg? (compare a b)))) :arity 2}
                '> {:fn (fn [db a b] (pos? (compare a b))) :arity 2}}})

(defn query
  [db m]
  (let [{selform :select :keys [from with rules ext]} (common/force-map-keywords m)
        ext (or ext default-ext)
        kw (fn [x] (keyword (subs (config/sym-name x) 1)))
        with (cond
              (instance? Map (first with))
              ;; Each map becomes a tuple ordered by the placeholders in from; a missing key fails
              ;; the assertion.
              (let [phks (vec (map kw (filter datalog/placeholder? from)))
                    ret (HashSet.)]
                (doseq [w with]
                  (let [arr (object-array (count phks))]
                    (dotimes [i (count phks)]
                      (let [x (get w (phks i))]
                        (assert (not (nil? x)) (str "Missing entry for: " (phks i)))
                        (aset arr i x)))
                    (.add ret (datalog/tuple arr))))
                ret)

              with
              ;; Copying into a HashSet collapses duplicate tuples.
              (let [tuples (HashSet.)]
                (.addAll tuples with)
                tuples))
        rel (if with
              (datalog/qsqr db rules ext from with)
              (datalog/qsqr db rules ext from))
        pargs (if (datalog/extensional? db (first from))
                from
                (rest from))
        idxs (into {} (keep-indexed
                       (fn [i x]
                         (if (or (datalog/variable? x) (datalog/placeholder? x))
                           [(kw x) i]))
                       pargs))]
    (cond
     (config/sym-name selform)
     ;; Lazy seq of one column; duplicate values are kept.
     (let [i (idxs (keyword (config/sym-name selform)))]
       (map #(nth % i) rel))

     (instance? List selform)
     (let [imap (vec (map #(idxs (keyword %)) selform))
           ret (HashSet.)]
       (doseq [t rel]
         (.add ret (into [] (map #(nth t %) imap))))
       ret)

     (instance? Map selform)
     (let [result-rel
           (for [t rel]
             (into {}
                   (for [[k sel] selform]
                     [k
                      (select db sel (nth t (idxs (keyword k))))])))]
       ;; With a single key, each row is unwrapped to just that selection.
       (if (= 1 (count (keys selform)))
         (map (comp first vals) result-rel)
         result-rel))

     :else
     rel)))

(defn with
  {:arglists '([q substitutions])}
  [q substitutions]
  ;; fnil starts :with as a vector when it is absent.
  (update-in q [:with] (fnil conj []) substitutions))
