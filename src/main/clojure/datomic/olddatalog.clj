;; A datalog engine that answers one goal top-down. A goal is a list (pred arg ...) whose
;; arguments are constants, variables (?x) or placeholders (%x, bound from input tuples). pred is
;; an attribute of the database (its facts are the datoms of that attribute), a rule head, or a
;; function or predicate of ext. Each call of a rule is tabled by its bound arguments, and the
;; whole goal is solved again until no table grows, so recursive rules reach their fixpoint.
(ns datomic.olddatalog
  (:require [datomic.api :as d]
            [datomic.db :as db])
  (:import (datomic.db IDbImpl)
           (datomic.impl.db IDatum)))

(defn- sym-starting? [^String sign x]
  (and (symbol? x) (.startsWith (name x) sign)))

(defn variable? [x] (sym-starting? "?" x))
(defn placeholder? [x] (sym-starting? "%" x))

(defn tuple
  "An object array as a tuple that compares and hashes by value."
  [^objects arr]
  (vec arr))

(defn extensional? [db pred]
  (boolean (and (keyword? pred)
                (some->> (db/resolve-id db pred) (.elementAt ^IDbImpl db)))))

(defn- free? [x] (or (variable? x) (placeholder? x)))

(defn- unify
  "binding extended so that args match the values of tuple, or nil when they cannot."
  [binding args tuple]
  (reduce (fn [b [arg v]]
            (let [x (get b arg arg)]
              (cond (free? x) (assoc b arg v)
                    (= x v) b
                    :else (reduced nil))))
          binding (map vector args tuple)))

(declare solve)

(defn- rule-answers
  "The tuples known so far for pred called with args; evaluates its rules once per round."
  [{:keys [rules tables seen changed] :as ctx} pred args]
  (let [call [pred (map #(if (free? %) ::free %) args)]]
    (when-not (@seen call)
      (swap! seen conj call)
      (doseq [[head & body] (rules pred)
              :let [start (reduce (fn [b [h c]] (if (= ::free c) b (or (unify b [h] [c]) (reduced nil))))
                                  {} (map vector (rest head) (second call)))]
              :when start
              b (reduce #(solve ctx %1 %2) [start] body)
              :let [t (mapv #(get b % %) (rest head))]
              :when (and (not-any? free? t) (not (contains? (@tables call) t)))]
        (swap! tables update call (fnil conj #{}) t)
        (reset! changed true)))
    (get @tables call #{})))

(defn- call-goal
  "The tuples of a goal whose bound arguments are already substituted, aligned with its args."
  [{:keys [db rules ext] :as ctx} pred args]
  (cond
   (extensional? db pred)
   (for [^IDatum dat (if (free? (first args))
                       (d/datoms db :aevt pred)
                       (d/datoms db :aevt pred (first args)))]
     [(.getE dat) (.getV dat)])

   (contains? rules pred) (rule-answers ctx pred args)

   (get-in ext [:predicates pred])
   (when (apply (get-in ext [:predicates pred :fn]) db args) [args])

   (get-in ext [:functions pred])
   (let [{f :fn n :arity} (get-in ext [:functions pred])]
     (apply f db (take n args)))))

(defn- solve
  "The bindings that extend each of bindings with a solution of goal."
  [ctx bindings [pred & args]]
  (mapcat (fn [b]
            (keep #(unify b args %) (call-goal ctx pred (map #(get b % %) args))))
          bindings))

(defn qsqr
  "The relation of goal: a set of tuples, [pred e v] for an attribute of db, else the goal's
  arguments. inputs, when given, are tuples of values for the goal's placeholders in order."
  ([db rules ext goal] (qsqr db rules ext goal nil))
  ([db rules ext goal inputs]
     (let [bindings (if inputs (map #(zipmap (filter placeholder? goal) %) inputs) [{}])
           row (if (extensional? db (first goal)) goal (rest goal))
           tables (atom {})]
       (loop []
         (let [ctx {:db db :rules rules :ext ext :tables tables
                    :seen (atom #{}) :changed (atom false)}
               answers (doall (solve ctx bindings goal))]
           (if @(:changed ctx)
             (recur)
             (set (for [b answers] (mapv #(get b % %) row)))))))))
