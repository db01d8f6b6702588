;; Helpers for query values: turning string and symbol map keys into keywords, and a comparator
;; over mixed values that never throws.
(ns datomic.common
  (:refer-clojure :exclude [compare]))

(defn force-map-keywords
  "m with its string and symbol keys turned into keywords."
  [m]
  (into {} (map (fn [[k v]] [(if (or (string? k) (symbol? k)) (keyword k) k) v])) m))

(defn compare
  "A total order over query values: numbers by value whatever their type, values of one type in
  their natural order, and values of different types by type name, so that no pair throws."
  [a b]
  ;; Numbers compare across types, so (compare 1 1.5) is -1 although Long and Double differ.
  (cond (and (number? a) (number? b)) (clojure.core/compare a b)
        (and (= (class a) (class b)) (instance? Comparable a)) (clojure.core/compare a b)
        :else (let [c (clojure.core/compare (str (some-> a class .getName))
                                            (str (some-> b class .getName)))]
                (if (zero? c) (clojure.core/compare (hash a) (hash b)) c))))
