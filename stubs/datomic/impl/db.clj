;; Stand-in for the database engine: the datum interface that the engine's datoms implement.
(ns datomic.impl.db)

(definterface IDatum
  (getE [])
  (getA [])
  (getV []))
