;; clojure-maven-plugin's test script: runs the test namespaces named in the properties file that
;; the plugin passes, prints the totals with the number of tests, and exits with the count of
;; failures and errors.
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith ^String k "ns.")] (symbol v))]
  (apply require namespaces)
  (let [{:keys [test pass fail error]} (apply clojure.test/run-tests namespaces)]
    (println (str "Tests run: " test ", Assertions: " pass ", Failures: " fail ", Errors: " error))
    (shutdown-agents)
    (System/exit (+ fail error))))
