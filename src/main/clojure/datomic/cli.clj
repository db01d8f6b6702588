;; Turns an argument vector into one map: each option's :long-name maps to its value or its
;; :default, and each positional name maps to its argument in order. On any error it prints a
;; message and the usage line to stderr, then exits with status 1.
(ns datomic.cli)

(defn- usage [program option-specs positional-names]
  (apply str "Usage: " program
         (concat (for [{:keys [long-name short-name]} option-specs]
                   ;; With {:long-name :format :short-name :f} and positional [:port], usage gives
                   ;; "Usage: prog [-f|--format format] port".
                   (str " [-" (name short-name) "|--" (name long-name) " " (name long-name) "]"))
                 (for [p positional-names] (str " " (name p))))))

(defn parse-or-exit!
  "Parses args against option specs {:long-name :short-name :default} and the names of the
  positional arguments. Returns a map of option and positional values; on an unknown option or a
  missing value, prints the usage to stderr and exits with status 1."
  [program args option-specs positional-names]
  (let [by-flag (into {} (for [{:keys [long-name short-name] :as spec} option-specs
                               flag [(str "--" (name long-name)) (str "-" (name short-name))]]
                           [flag spec]))
        fail! (fn [msg]
                (binding [*out* *err*]
                  (println msg)
                  (println (usage program option-specs positional-names)))
                (System/exit 1))]
    (loop [opts (into {} (for [spec option-specs] [(:long-name spec) (:default spec)]))
           [arg & more :as args] (seq args)
           positional []]
      (cond
       (empty? args) (if (= (count positional) (count positional-names))
                       (merge opts (zipmap positional-names positional))
                       (fail! "Wrong number of arguments"))
       ;; A known flag takes the next argument as its value even if that starts with a dash. A
       ;; repeated flag overwrites the earlier value.
       (by-flag arg) (if more
                       (recur (assoc opts (:long-name (by-flag arg)) (first more)) (next more) positional)
                       (fail! (str "Missing value for " arg)))
       ;; Only dashed arguments that are not known flags reach this test, so a lone "-" fails too.
       (.startsWith ^String arg "-") (fail! (str "Unknown option: " arg))
       :else (recur opts more (conj positional arg))))))
