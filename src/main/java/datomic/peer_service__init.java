/*
 * Loads the peer-service Clojure namespace when this class is initialized. The static block builds
 * every constant through __init0, pushes namespace and loader bindings, and runs load. It then
 * pops those bindings, even if load fails. load switches to the namespace and gives each function
 * var its metadata before binding its root. It also defines the ConnectionProvider protocol with
 * methods get-conn-id and get-conn, and registers handlers on the dispatch multimethod for :next,
 * :q, :create-db, :transact, :datoms and :entities. The static fields are written by __init0 and
 * only read by load, so __init0 must run first.
 */
package datomic;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.MultiFn;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class peer_service__init {
  /**
   * Each static field holds a var, symbol, keyword, class or metadata map that __init0 fills in
   * once; load reads them, so a field that is still null when load uses it throws a
   * NullPointerException during class initialization.
   */
  public static Var inNs;
  public static AFn peerServiceNs;
  public static AFn coreNs;
  public static Var warnOnReflection;
  public static Var frun;
  /**
   * Each function var has a metadata map of argument lists and source column like this one, which
   * load applies before binding the var's root.
   */
  public static AFn frunMeta;
  public static Object connectionProviderClass;
  public static Var alterMeta;
  public static Var connectionProviderVar;
  public static Var assoc;
  public static Keyword docKeyword;
  public static Var assertSameProtocol;
  /**
   * Signature list passed to assert-same-protocol: get-conn-id with arglist [cp uri] and get-conn
   * with arglist [cp id], each as a symbol carrying its :arglists metadata.
   */
  public static ISeq protocolSigs;
  public static Var alterVarRoot;
  public static Var merge;
  public static AFn protocolMeta;
  public static Keyword sigsKeyword;
  public static AFn sigs;
  public static Keyword varKeyword;
  public static Keyword methodMapKeyword;
  public static AFn methodMap;
  public static Keyword methodBuildersKeyword;
  public static Var intern;
  public static Var nsVar;
  public static Var withMeta;
  public static AFn getConnIdSymbolWithMeta;
  public static AFn getConnIdMethodSpec;
  public static Keyword protocolKeyword;
  public static AFn getConnSymbolWithMeta;
  public static AFn getConnMethodSpec;
  public static Var resetMethods;
  public static AFn connectionProviderSymbol;
  public static Var dbDesc;
  public static AFn dbDescMeta;
  public static Var putTxReport;
  public static AFn putTxReportMeta;
  public static Var connections;
  public static AFn connectionsMeta;
  public static Var ednMarshal;
  public static AFn ednMarshalMeta;
  public static Var returnError;
  public static AFn returnErrorMeta;
  public static Var result;
  public static AFn resultMeta;
  public static Var session;
  public static AFn sessionMeta;
  public static Var takeIter;
  public static AFn takeIterMeta;
  public static Var dropIter;
  public static AFn dropIterMeta;
  public static Var resolveDb;
  public static AFn resolveDbMeta;
  public static Var maybeResolveDb;
  public static AFn maybeResolveDbMeta;
  public static Var chunk;
  public static AFn chunkMeta;
  /**
   * A plain boxed value, not a function object; load binds it directly as the root of the CHUNK
   * var.
   */
  public static Object chunkValue;
  public static Var nextIterId;
  public static AFn nextIterIdMeta;
  public static Var iteration;
  public static AFn iterationMeta;
  /**
   * load casts this var's root straight to MultiFn before adding methods, so the root must already
   * be a multimethod at that point or class initialization fails with a ClassCastException.
   */
  public static Var dispatch;
  public static Keyword nextKeyword;
  public static Keyword qKeyword;
  public static Keyword createDbKeyword;
  public static Keyword transactKeyword;
  public static Keyword datomsKeyword;
  public static Var entity;
  public static AFn entityMeta;
  public static Keyword entitiesKeyword;
  public static Var main;
  public static AFn mainMeta;
  
  static{
  // Must come before load, since load reads every field that __init0 sets.
  __init0();
  // Pushes thread bindings for the current namespace, the reflection-warning flag and the loader,
  // using this class's own class loader, so code loaded while load runs resolves through it.
  clojure.lang.Compiler.pushNSandLoader(RT.classForName("datomic.peer_service__init").getClassLoader());
  try{
  load();
  }finally{
	  // Restores the bindings pushed above even when load throws, so the initializing thread does
	  // not keep this namespace as *ns* or keep the reflection flag set.
	  Var.popThreadBindings();
  }
  }
	/**
	 * Runs the namespace body top to bottom. Later steps read vars bound by earlier ones, such as
	 * the protocol methods and the dispatch multimethod, so moving a step up can leave a var
	 * unbound or the wrong type when it is used.
	 */
	public static void load() {
  ((IFn)inNs.getRawRoot()).invoke(peerServiceNs);
  ((IFn)(new peer_service$loading__5569__auto____15568())).invoke();
  // Runs the function inside a ref transaction only when this namespace differs from clojure.core;
  // the two symbols here are different, so the transaction always runs.
  if(!((Symbol)peerServiceNs).equals(coreNs)) {
    LockingTransaction.runInTransaction(((Callable)(new peer_service$fn__18435())));}
  // Var.set changes only the thread binding, which exists because pushNSandLoader bound this var.
  // Without that binding, set throws IllegalStateException. The change lasts until
  // popThreadBindings.
  warnOnReflection.set(Boolean.TRUE);
  ((IFn)(new peer_service$fn__18437())).invoke();
  // Pattern repeated for each function var: metadata is set first, then the root is bound to a new
  // function instance; callers that deref the var at call time pick up whatever root is current.
  Var frunVar = frun;
  frunVar.setMeta((IPersistentMap)frunMeta);
  frunVar.bindRoot(new peer_service$frun());
  ((IFn)(new peer_service$fn__18448())).invoke();
  ((IFn)alterMeta.getRawRoot()).invoke(connectionProviderVar, assoc.getRawRoot(), docKeyword, null);
  ((IFn)assertSameProtocol).invoke(connectionProviderVar, protocolSigs);
  ((IFn)alterVarRoot.getRawRoot()).invoke(connectionProviderVar, merge.getRawRoot(), ((IFn)assoc.getRawRoot()).invoke(protocolMeta, sigsKeyword, sigs, varKeyword, connectionProviderVar, methodMapKeyword, methodMap, methodBuildersKeyword, RT.map(new Object[]{((IFn)intern.getRawRoot()).invoke(nsVar.get(), ((IFn)withMeta.getRawRoot()).invoke(getConnIdSymbolWithMeta, ((IFn)merge.getRawRoot()).invoke(getConnIdMethodSpec, RT.mapUniqueKeys(new Object[]{protocolKeyword, connectionProviderVar})))), new peer_service$fn__18451(), ((IFn)intern.getRawRoot()).invoke(nsVar.get(), ((IFn)withMeta.getRawRoot()).invoke(getConnSymbolWithMeta, ((IFn)merge.getRawRoot()).invoke(getConnMethodSpec, RT.mapUniqueKeys(new Object[]{protocolKeyword, connectionProviderVar})))), new peer_service$fn__18464()})));
  ((IFn)resetMethods.getRawRoot()).invoke(connectionProviderVar.getRawRoot());
  // By this point the protocol block above has merged the protocol description into the
  // ConnectionProvider var and run -reset-methods, so get-conn-id and get-conn are bound.
  Var dbDescVar = dbDesc;
  dbDescVar.setMeta((IPersistentMap)dbDescMeta);
  dbDescVar.bindRoot(new peer_service$db_desc());
  Var putTxReportVar = putTxReport;
  putTxReportVar.setMeta((IPersistentMap)putTxReportMeta);
  putTxReportVar.bindRoot(new peer_service$put_tx_report());
  Var connectionsVar = connections;
  connectionsVar.setMeta((IPersistentMap)connectionsMeta);
  connectionsVar.bindRoot(new peer_service$connections());
  Var ednMarshalVar = ednMarshal;
  ednMarshalVar.setMeta((IPersistentMap)ednMarshalMeta);
  ednMarshalVar.bindRoot(new peer_service$edn_marshal());
  ((IFn)(new peer_service$fn__18499())).invoke();
  Var returnErrorVar = returnError;
  returnErrorVar.setMeta((IPersistentMap)returnErrorMeta);
  returnErrorVar.bindRoot(new peer_service$return_error());
  Var resultVar = result;
  resultVar.setMeta((IPersistentMap)resultMeta);
  resultVar.bindRoot(new peer_service$result());
  Var sessionVar = session;
  sessionVar.setMeta((IPersistentMap)sessionMeta);
  sessionVar.bindRoot(new peer_service$session());
  Var takeIterVar = takeIter;
  takeIterVar.setMeta((IPersistentMap)takeIterMeta);
  takeIterVar.bindRoot(new peer_service$take_iter());
  Var dropIterVar = dropIter;
  dropIterVar.setMeta((IPersistentMap)dropIterMeta);
  dropIterVar.bindRoot(new peer_service$drop_iter());
  Var resolveDbVar = resolveDb;
  resolveDbVar.setMeta((IPersistentMap)resolveDbMeta);
  resolveDbVar.bindRoot(new peer_service$resolve_db());
  Var maybeResolveDbVar = maybeResolveDb;
  maybeResolveDbVar.setMeta((IPersistentMap)maybeResolveDbMeta);
  maybeResolveDbVar.bindRoot(new peer_service$maybe_resolve_db());
  Var chunkVar = chunk;
  chunkVar.setMeta((IPersistentMap)chunkMeta);
  // CHUNK's root is the Long 100 from __init0 rather than a function; its :const metadata lets
  // code compiled against it embed the value, so rebinding the root later does not reach those
  // uses.
  chunkVar.bindRoot(chunkValue);
  ((IFn)(new peer_service$fn__18535())).invoke();
  Var nextIterIdVar = nextIterId;
  nextIterIdVar.setMeta((IPersistentMap)nextIterIdMeta);
  nextIterIdVar.bindRoot(new peer_service$next_iter_id());
  ((IFn)(new peer_service$fn__18539())).invoke();
  // After iteration is bound, handlers for :next, :q, :create-db, :transact and :datoms are added
  // to the dispatch multimethod; each addMethod with an existing key replaces the earlier handler
  // for that key.
  Var iterationVar = iteration;
  iterationVar.setMeta((IPersistentMap)iterationMeta);
  iterationVar.bindRoot(new peer_service$iteration());
  ((MultiFn)dispatch.getRawRoot()).addMethod(nextKeyword, (IFn)(new peer_service$fn__18548()));
  ((MultiFn)dispatch.getRawRoot()).addMethod(qKeyword, (IFn)(new peer_service$fn__18558()));
  ((MultiFn)dispatch.getRawRoot()).addMethod(createDbKeyword, (IFn)(new peer_service$fn__18566()));
  ((MultiFn)dispatch.getRawRoot()).addMethod(transactKeyword, (IFn)(new peer_service$fn__18572()));
  ((MultiFn)dispatch.getRawRoot()).addMethod(datomsKeyword, (IFn)(new peer_service$fn__18580()));
  // entity's metadata gives one arity, a db hinted as datomic.db.IDbImpl, a touch? flag and an
  // eid; the :entities handler is registered on dispatch right after it.
  Var entityVar = entity;
  entityVar.setMeta((IPersistentMap)entityMeta);
  entityVar.bindRoot(new peer_service$entity());
  ((MultiFn)dispatch.getRawRoot()).addMethod(entitiesKeyword, (IFn)(new peer_service$fn__18596()));
  // main, with a single args parameter, is bound last, which ends loading of the namespace.
  Var mainVar = main;
  mainVar.setMeta((IPersistentMap)mainMeta);
  mainVar.bindRoot(new peer_service$main());}
	
	/**
	 * RT.var finds or creates the namespace and interns the named var, so every var here exists
	 * after __init0 but has no root until load binds one; interned keywords and symbols with equal
	 * names are the same objects.
	 */
	public static void __init0() {
  inNs = ((Var)RT.var("clojure.core", "in-ns"));
  peerServiceNs = ((AFn)Symbol.intern(null, "datomic.peer-service"));
  // Compared with peerServiceNs in load to decide whether the ref-transaction step runs.
  coreNs = ((AFn)Symbol.intern(null, "clojure.core"));
  warnOnReflection = ((Var)RT.var("clojure.core", "*warn-on-reflection*"));
  frun = ((Var)RT.var("datomic.peer-service", "frun"));
  // Example of the metadata shape: :arglists is a list holding one vector [f], whose f carries
  // :tag Callable as a type hint, and :column is 1.
  frunMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "f")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "Callable")})))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  connectionProviderClass = ((Object)RT.classForName("datomic.peer_service.ConnectionProvider"));
  alterMeta = ((Var)RT.var("clojure.core", "alter-meta!"));
  // Var holding the protocol map: load sets its :doc to nil, checks it with assert-same-protocol,
  // then merges in the protocol description through alter-var-root.
  connectionProviderVar = ((Var)RT.var("datomic.peer-service", "ConnectionProvider"));
  assoc = ((Var)RT.var("clojure.core", "assoc"));
  docKeyword = ((Keyword)RT.keyword(null, "doc"));
  // Given the protocol var and protocolSigs, prints a warning when a method name already names a
  // var that belongs to a different protocol.
  assertSameProtocol = ((Var)RT.var("clojure.core", "assert-same-protocol"));
  protocolSigs = ((ISeq)PersistentList.create(Arrays.asList(new Object[]{((IObj)Symbol.intern(null, "get-conn-id")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))}))})), ((IObj)Symbol.intern(null, "get-conn")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))}))}))})));
  alterVarRoot = ((Var)RT.var("clojure.core", "alter-var-root"));
  merge = ((Var)RT.var("clojure.core", "merge"));
  // Base of the protocol map: :on names the interface by symbol and :on-interface holds the loaded
  // class; load assocs :sigs, :var, :method-map and :method-builders onto it before merging into
  // the var's root.
  protocolMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "on"), Symbol.intern(null, "datomic.peer_service.ConnectionProvider"), RT.keyword(null, "on-interface"), RT.classForName("datomic.peer_service.ConnectionProvider")}));
  sigsKeyword = ((Keyword)RT.keyword(null, "sigs"));
  // Keyed by method keyword; each entry holds the method's name symbol with its arglists metadata,
  // the arglists themselves and a nil :doc, giving [cp uri] for get-conn-id and [cp id] for
  // get-conn.
  sigs = ((AFn)RT.map(new Object[]{RT.keyword(null, "get-conn-id"), RT.map(new Object[]{RT.keyword(null, "name"), ((IObj)Symbol.intern(null, "get-conn-id")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))}))})), RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))})), RT.keyword(null, "doc"), null}), RT.keyword(null, "get-conn"), RT.map(new Object[]{RT.keyword(null, "name"), ((IObj)Symbol.intern(null, "get-conn")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))}))})), RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))})), RT.keyword(null, "doc"), null})}));
  varKeyword = ((Keyword)RT.keyword(null, "var"));
  methodMapKeyword = ((Keyword)RT.keyword(null, "method-map"));
  // Maps each protocol method keyword to the interface method keyword; keys and values are the
  // same names here.
  methodMap = ((AFn)RT.map(new Object[]{RT.keyword(null, "get-conn-id"), RT.keyword(null, "get-conn-id"), RT.keyword(null, "get-conn"), RT.keyword(null, "get-conn")}));
  methodBuildersKeyword = ((Keyword)RT.keyword(null, "method-builders"));
  // load calls intern with the current *ns*, which in-ns has made the peer-service namespace, so
  // get-conn-id and get-conn are created there as the protocol's method vars.
  intern = ((Var)RT.var("clojure.core", "intern"));
  nsVar = ((Var)RT.var("clojure.core", "*ns*"));
  withMeta = ((Var)RT.var("clojure.core", "with-meta"));
  getConnIdSymbolWithMeta = ((AFn)((IObj)Symbol.intern(null, "get-conn-id")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))}))})));
  // Merged with {:protocol ConnectionProvider} to become the interned get-conn-id var's metadata,
  // tying the method var back to its protocol.
  getConnIdMethodSpec = ((AFn)RT.map(new Object[]{RT.keyword(null, "name"), ((IObj)Symbol.intern(null, "get-conn-id")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))}))})), RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "uri"))})), RT.keyword(null, "doc"), null}));
  protocolKeyword = ((Keyword)RT.keyword(null, "protocol"));
  getConnSymbolWithMeta = ((AFn)((IObj)Symbol.intern(null, "get-conn")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))}))})));
  getConnMethodSpec = ((AFn)RT.map(new Object[]{RT.keyword(null, "name"), ((IObj)Symbol.intern(null, "get-conn")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))}))})), RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "id"))})), RT.keyword(null, "doc"), null}));
  // -reset-methods calls each builder in :method-builders and binds the result as the root of the
  // matching method var, so it has to run after alter-var-root has added those builders.
  resetMethods = ((Var)RT.var("clojure.core", "-reset-methods"));
  connectionProviderSymbol = ((AFn)Symbol.intern(null, "ConnectionProvider"));
  dbDesc = ((Var)RT.var("datomic.peer-service", "db-desc"));
  dbDescMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cxid"), Symbol.intern(null, "db"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  putTxReport = ((Var)RT.var("datomic.peer-service", "put-tx-report"));
  putTxReportMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cxid"), Symbol.intern(null, "tx-report"), Symbol.intern(null, "ch"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  connections = ((Var)RT.var("datomic.peer-service", "connections"));
  connectionsMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "asyncch"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  ednMarshal = ((Var)RT.var("datomic.peer-service", "edn-marshal"));
  // Single arity with six parameters: instream, outstream, pushstream, inch, outch and pushch.
  ednMarshalMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "instream"), Symbol.intern(null, "outstream"), Symbol.intern(null, "pushstream"), Symbol.intern(null, "inch"), Symbol.intern(null, "outch"), Symbol.intern(null, "pushch"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  returnError = ((Var)RT.var("datomic.peer-service", "return-error"));
  // The e parameter is hinted as Throwable, so calls on it in the function body need no
  // reflection.
  returnErrorMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "req"), ((IObj)Symbol.intern(null, "e")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "Throwable")})), Symbol.intern(null, "retch"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  result = ((Var)RT.var("datomic.peer-service", "result"));
  resultMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "req"), Symbol.intern(null, "ret"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  session = ((Var)RT.var("datomic.peer-service", "session"));
  // Single arity with six parameters: reqch, retch, pushch, asyncpub, donech and cp.
  sessionMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "reqch"), Symbol.intern(null, "retch"), Symbol.intern(null, "pushch"), Symbol.intern(null, "asyncpub"), Symbol.intern(null, "donech"), Symbol.intern(null, "cp"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  takeIter = ((Var)RT.var("datomic.peer-service", "take-iter"));
  // take-iter and drop-iter share this shape, [n iter] with iter hinted as java.util.Iterator.
  takeIterMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "n"), ((IObj)Symbol.intern(null, "iter")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "java.util.Iterator")})))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  dropIter = ((Var)RT.var("datomic.peer-service", "drop-iter"));
  dropIterMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "n"), ((IObj)Symbol.intern(null, "iter")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "java.util.Iterator")})))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  resolveDb = ((Var)RT.var("datomic.peer-service", "resolve-db"));
  // Destructuring arglist: the second argument is a map whose :cxid, :t, :asof, :since, :history
  // and :withlist keys are bound to same-named locals, with the whole map bound as x.
  resolveDbMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), RT.map(new Object[]{RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "cxid"), Symbol.intern(null, "t"), Symbol.intern(null, "asof"), Symbol.intern(null, "since"), Symbol.intern(null, "history"), Symbol.intern(null, "withlist")), RT.keyword(null, "as"), Symbol.intern(null, "x")}))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  maybeResolveDb = ((Var)RT.var("datomic.peer-service", "maybe-resolve-db"));
  maybeResolveDbMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cp"), Symbol.intern(null, "x"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  chunk = ((Var)RT.var("datomic.peer-service", "CHUNK"));
  chunkMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "const"), Boolean.TRUE, RT.keyword(null, "column"), Integer.valueOf(1)}));
  // Boxed Long 100, used as the root value of CHUNK.
  chunkValue = (Object)100L;
  nextIterId = ((Var)RT.var("datomic.peer-service", "next-iter-id"));
  // Zero-argument arglist: the list holds a single empty vector.
  nextIterIdMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  iteration = ((Var)RT.var("datomic.peer-service", "iteration"));
  // Two arities, [iterable chunk] and [iterable chunk cache?]; only the second hints iterable as
  // Iterable.
  iterationMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "iterable"), Symbol.intern(null, "chunk")), Tuple.create(((IObj)Symbol.intern(null, "iterable")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "Iterable")})), Symbol.intern(null, "chunk"), Symbol.intern(null, "cache?"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  dispatch = ((Var)RT.var("datomic.peer-service", "dispatch"));
  // Dispatch values under which load registers handlers; the :entities key is created further
  // down, after entity.
  nextKeyword = ((Keyword)RT.keyword(null, "next"));
  qKeyword = ((Keyword)RT.keyword(null, "q"));
  createDbKeyword = ((Keyword)RT.keyword(null, "create-db"));
  transactKeyword = ((Keyword)RT.keyword(null, "transact"));
  datomsKeyword = ((Keyword)RT.keyword(null, "datoms"));
  entity = ((Var)RT.var("datomic.peer-service", "entity"));
  entityMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "db")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "datomic.db.IDbImpl")})), Symbol.intern(null, "touch?"), Symbol.intern(null, "eid"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));
  entitiesKeyword = ((Keyword)RT.keyword(null, "entities"));
  main = ((Var)RT.var("datomic.peer-service", "main"));
  mainMeta = ((AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "args"))})), RT.keyword(null, "column"), Integer.valueOf(1)}));}
}
