;; Stand-in for the database engine: the set interface that query2 imports; nothing calls it.
(ns datomic.btset)

(definterface IDataSet)
