;; Returns the name of a symbol, and nil for any other value.
(ns datomic.config)

(defn sym-name
  "The name of x when it is a symbol, else nil."
  [x]
  (when (symbol? x) (name x)))
