;; Stand-in for the database engine: word search over the string values of an attribute.
(ns datomic.fulltext
  (:require [clojure.string :as str]
            [datomic.db :as db])
  (:import (datomic.impl.db IDatum)))

(defn- words [s]
  (set (re-seq #"\w+" (str/lower-case s))))

(defn search
  "A tuple [text attr e v] for each entity whose string value v of attr holds every word of text."
  [db attr text]
  (let [attrid (db/resolve-id db attr)
        wanted (words text)]
    (for [^IDatum d (db/index db :aevt)
          :let [v (.getV d)]
          :when (and (= attrid (.getA d)) (string? v) (every? (words v) wanted))]
      [text attr (.getE d) v])))
