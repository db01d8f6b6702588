;; Stand-in for the database engine: query2 requires this namespace but calls nothing in it.
;; Requiring btset here loads the IDataSet interface before query2 imports it.
(ns datomic.index
  (:require datomic.btset))
