;; Stand-in for the database engine: a cursor over datums in index order.
(ns datomic.iter
  (:refer-clojure :exclude [reduce]))

(definterface Iter
  (get [])
  (next []))

(deftype SeqIter [s]
  Iter
  (get [_] (first s))
  (next [_] (when-let [more (next s)] (SeqIter. more))))

(defn from-seq
  "An Iter over the items of s, or nil when s is empty."
  [s]
  (when (seq s) (SeqIter. s)))

(defn to-seq [^Iter it]
  (lazy-seq (when it (cons (.get it) (to-seq (.next it))))))

(defn reduce [f init ^Iter it]
  (loop [acc init it it]
    (if it
      (recur (f acc (.get it)) (.next it))
      acc)))
