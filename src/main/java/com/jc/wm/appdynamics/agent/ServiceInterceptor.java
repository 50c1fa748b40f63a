/*
 * Traces Integration Server work as AppDynamics transactions by registering agent rules on
 * audit-log service processing, circuit-breaker and service threads, native and JMS triggers, and
 * HTTP dispatch. onMethodBegin picks a begin handler by intercepted class, and in some cases by
 * method, and returns a Transaction. onMethodEnd receives that Transaction back as state and
 * passes it to the matching end handler. Top-level services reuse or start a transaction. Outbound
 * HTTP, publish and JMS send calls start exit calls that carry a correlation header and are
 * stashed on the current thread until the service end fetches them. Thread init marks a handoff
 * keyed by a session object, and the thread's run step continues it as a segment.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.IDataExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.TriggerTools;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both extractors are built with this interceptor, so they can share its logger and helpers. Every
 * begin/end handler below reads service names, pipelines and sessions only through them.
 */
public class ServiceInterceptor extends WmInterceptor {
	
    /**
     * process is hooked for every service invocation, top-level or nested; processServiceBegin
     * uses isTopLevelService to tell a business entry point from an outbound call.
     */
    private static final String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";
    private static final String SVC_CALL_METHOD = "process";

	
    /**
     * init runs on the thread that creates the circuit-breaker thread and invokeService runs
     * inside it; together they carry one transaction across the thread boundary.
     */
    private static final String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
    private static final String CBREAKER_INIT_METHOD = "init";
    private static final String CBREAKER_RUN_METHOD = "invokeService";
	
    private static final String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";
    private static final String THREAD_INIT_METHOD = "init";
    private static final String THREAD_RUN_METHOD = "run";
	
    private static final String NATIVE_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
    private static final String NATIVE_TRIGGER_INTERCEPT_METHOD = "invokeService";
	
    private static final String JMS_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.jms.consumer.JMSTrigger";
    private static final String JMS_TRIGGER_INTERCEPT_METHOD = "invokeService";

    private static final String HTTP_INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPDispatch";
    private static final String HTTP_INTERCEPT_METHOD = "handleRequest";


    /**
     * Created once per interceptor in the constructor and then reused by every intercepted call.
     */
    ServiceDataExtractor extractor = null;
    IDataExtractor idataExtractor = null;

    public ServiceInterceptor() {
		super();
		getLogger().debug("ServiceInterceptor interceptor initiated");
		extractor = new ServiceDataExtractor(this);
		idataExtractor = new IDataExtractor(this);
    }


    public void stashCorrelationId(String correlationId){
    	return;
    }

    /**
     * Always returns null, so transactions started by processServiceBegin get no incoming
     * correlation.
     */
    public String fetchCorrelationId(){
    	return null;
    }
	

    /**
     * Registers eight class/method pairs. The two classes with two hooked methods are told apart
     * by method name in onMethodBegin and onMethodEnd; the rest are told apart by class name only.
     */
    @Override
    public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();
		rules.add( ruleForClassAndMethod(SVC_INTERCEPT_CLASS,SVC_CALL_METHOD));
		
		rules.add( ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS,CBREAKER_INIT_METHOD));
		rules.add( ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS,CBREAKER_RUN_METHOD));

		rules.add( ruleForClassAndMethod(THREAD_INTERCEPT_CLASS,THREAD_INIT_METHOD));
		rules.add( ruleForClassAndMethod(THREAD_INTERCEPT_CLASS,THREAD_RUN_METHOD));
		
		rules.add( ruleForClassAndMethod( NATIVE_TRIGGER_INTERCEPT_CLASS,NATIVE_TRIGGER_INTERCEPT_METHOD));
		rules.add( ruleForClassAndMethod( JMS_TRIGGER_INTERCEPT_CLASS,JMS_TRIGGER_INTERCEPT_METHOD));
		
		rules.add( ruleForClassAndMethod( HTTP_INTERCEPT_CLASS,HTTP_INTERCEPT_METHOD));

		return rules;
    }


	/**
	 * The returned Transaction, possibly null for an unmatched class, is what the agent later
	 * hands to onMethodEnd as state.
	 */
	@Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues) {
    	
    	Transaction t = null;
		switch (className){
		case SVC_INTERCEPT_CLASS:
			t = processServiceBegin(paramValues);
			break;
		case CBREAKER_INTERCEPT_CLASS:
			// init hands the caller's transaction off; any other hooked method of this class, here
			// invokeService, starts the segment on the new thread.
			if (methodName.equals(CBREAKER_INIT_METHOD)){
				t = handOffTransaction(null, paramValues);
			}else{
				t = processAsyncServiceBegin(invokedObject);
			}
			break;
		case THREAD_INTERCEPT_CLASS:
			if (methodName.equals(THREAD_INIT_METHOD)){
				t = handOffTransaction(null, paramValues);
			}else{
				t = processAsyncServiceBegin(invokedObject);	
			}
			break;
		case NATIVE_TRIGGER_INTERCEPT_CLASS:
			t = processTriggerBegin(paramValues);
			break;
		case JMS_TRIGGER_INTERCEPT_CLASS:
			t = processJMSTriggerBegin(paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			t = processHttpRequestBegin( invokedObject);
			break;			
		}
    	return t;
    }


    
	@Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue){
		// Each case casts state back to Transaction, which relies on onMethodBegin having returned
		// one for the same class.
		switch (className){
		case SVC_INTERCEPT_CLASS:
			processServiceEnd((Transaction) state, paramValues);
			break;
		case CBREAKER_INTERCEPT_CLASS:
			// Only the run-side method ends a segment; the end of init needs no work because
			// markHandoff already ran at its begin.
			if (methodName.equals(CBREAKER_RUN_METHOD)){
				processAsyncServiceEnd( (Transaction) state, paramValues);
			}
			break;
		case THREAD_INTERCEPT_CLASS:
			if (methodName.equals(THREAD_RUN_METHOD)){
				processAsyncServiceEnd( (Transaction) state, paramValues);
			}
			break;
		case NATIVE_TRIGGER_INTERCEPT_CLASS:
			processTriggerEnd( (Transaction) state, paramValues);
			break;
		case JMS_TRIGGER_INTERCEPT_CLASS:
			processJMSTriggerEnd( (Transaction) state, paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			processHttpRequestEnd( (Transaction) state , invokedObject );
			break;			
		}
    }


    /**
     * Returns the current or newly started transaction so processServiceEnd receives it as state.
     * Top-level services get business-transaction data. Nested outbound calls start an exit call,
     * put its correlation header into the outgoing request or document, and stash it on this
     * thread.
     */
    private Transaction processServiceBegin(Object[] allArguments){

		String serviceName = extractor.getServiceName(allArguments);
		Transaction t = AppdynamicsAgent.getTransaction();

		getLogger().debug("**JC** - BEGIN service " + serviceName + ", current id " + t.getUniqueIdentifier() 
				+ " in thread " + Thread.currentThread().getId());

		if (extractor.isTopLevelService(allArguments)){

			//grab the package and service name from the proper input parameters
	    	String packageName = extractor.getPackageName(allArguments);
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();

	    	
			String briefName =  omitPath(serviceName);
			t = AppdynamicsAgent.getTransaction();
		    
		    // A real transaction already on this thread, such as one started by
		    // processHttpRequestBegin, is kept instead of starting a second one.
		    if (t != null && !(t instanceof NoOpTransaction)) {
		    	getLogger().debug("**JC** - transaction id before setTransactionName: " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		    	getLogger().debug("**JC** - transaction id after setTransactionName " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		    }
		    else{
		    	// fetchCorrelationId supplies the correlation value; with null, the service starts
		    	// a fresh transaction under its full name.
		    	t = AppdynamicsAgent.startTransaction(serviceName ,fetchCorrelationId(), "POJO", true);
		    	getLogger().debug("**JC** - Started new transaction for " + serviceName + ", " + t.getUniqueIdentifier() +", in thread " + Thread.currentThread().getId());
		    }
			
		    populateTransactionData(t, briefName, serviceName, customContextId, packageName, stageId, tenantId);
		}
		// lets begin exit calls 
		else if (serviceName.equals("pub.client:http")){
			if (t != null){
				
				// The third argument is the service pipeline, from which url and headers are read
				// and into which headers are written back.
				String url = (String) idataExtractor.getAttribute(allArguments[2], "url");
				Object headers = idataExtractor.getAttribute (allArguments[2], "headers");
				int start = url.indexOf("://");
				int end = url.substring(start+3).indexOf("/");
				// a url without a path has no slash after the host
				String hostname = end >= 0 ? url.substring(start+3, start+3+end ) : url.substring(start+3);
				// A headers record is created and stored in the pipeline when absent, so the
				// correlation header always has a place to go.
				if(headers == null){
					headers = idataExtractor.create();
					idataExtractor.putAttribute(allArguments[2], "headers", headers);
				}
				getLogger().debug("**JC** - starting exit call from " + Thread.currentThread().getId() +"to " + hostname + ", "+ url );
				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(hostname, url, "HTTP", false);				  
				idataExtractor.putAttribute(headers, "singularityheader", exitCall.getCorrelationHeader());

				// Stashing by thread is how processServiceEnd finds this exit call, so begin and
				// end must run on the same thread.
				exitCall.stash(Thread.currentThread());				 
			}
			
		}
		else if (serviceName.equals("pub.publish:publish") 
				|| serviceName.equals("pub.publish:publishAndWait") ){
			if (t != null && !(t instanceof NoOpTransaction)) {
				String docType =  (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");
				Object doc = idataExtractor.getAttribute(allArguments[2], "document");

				// The exit call is named after the document type. The header written into the
				// document is read back on the receiving side by
				// TriggerTools.getCorrelationIdFromPipeline in processTriggerBegin.
				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(docType, docType, "CUSTOM_ASYNC", true);				  
				TriggerTools.updatePublishDocWithCorrelationId(idataExtractor, doc, exitCall.getCorrelationHeader());

				getLogger().debug("**JC** - stashing exit call for " + Thread.currentThread().getId());
				exitCall.stash(Thread.currentThread());				 
			}
			
		}else if (serviceName.equals("pub.jms:send") 
				|| serviceName.equals("pub.jms:sendAndWait") ){
			if (t != null && !(t instanceof NoOpTransaction)) {
				// JMS exit calls are named after the connection alias, and the correlation header
				// goes into the JMS message instead of a document.
				String conn =  (String) idataExtractor.getAttribute(allArguments[2], "connectionAliasName");
				Object message = idataExtractor.getAttribute(allArguments[2], "JMSMessage");

				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(conn, conn, "CUSTOM_ASYNC", true);				  
				TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor, message, exitCall.getCorrelationHeader());

				getLogger().debug("**JC** - BEGIN exit call for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
				exitCall.stash(Thread.currentThread());				 
			}
			
		}
		return t;

    }

    
    
    /**
     * Mirrors processServiceBegin's classification. Top-level services end their transaction after
     * recording data and errors, and outbound calls end the exit call stashed on this thread.
     */
    private void processServiceEnd(Transaction t, Object[] allArguments){

		String serviceName = extractor.getServiceName(allArguments);
		getLogger().debug("**JC** - END service " + serviceName + ", current id " + AppdynamicsAgent.getTransaction().getUniqueIdentifier() 
				+ " in thread " + Thread.currentThread().getId());

		if (extractor.isTopLevelService(allArguments)){

		    if (t != null  && !(t instanceof NoOpTransaction)) {

				String customContextId = extractor.getCustomContextId();
			    if (customContextId != null) {
			    	t.collectData("CUSTOM_TRANSACTION_ID", customContextId, this.dataScopes);
			    }
		    	
		    	// A status of 1 counts as success. Any other status marks the transaction as an
		    	// error only when the extractor can also supply the thrown exception.
		    	int status = extractor.getStatus(allArguments);
		    	if (status != 1){
		    		Throwable e = extractor.getThrownException(allArguments);
		    		if (e != null) {
		    			t.markAsError(e.getMessage());
		    			String stackTrace = "";
		    			// Joins every frame into one string, one frame per line, so the whole
		    			// trace fits in a single collected data value.
		    			for( StackTraceElement element : e.getStackTrace() ){
		    				stackTrace += element.toString() + "\n";
		    			}

		    			t.collectData( "ERROR_STACK_TRACE", stackTrace, this.dataScopes); 
		    		}
		    	}

		    	// end comes after all collectData and markAsError calls, so that data is attached
		    	// to the transaction before it closes.
		    	t.end();
		    	getLogger().debug("**JC** - ended transaction for service " + serviceName + ", " + t.getUniqueIdentifier() +", in thread " + Thread.currentThread().getId());
		    }		
		}
		//end exit calls
		else if (serviceName.equals("pub.client:http") 
				|| serviceName.equals("pub.publish:publish") 
				|| serviceName.equals("pub.publish:publishAndWait") 
				|| serviceName.equals("pub.jms:send") 
				|| serviceName.equals("pub.jms:sendAndWait")){	
			// Returns the exit call stashed by processServiceBegin on this same thread, if any.
			ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());

			if ( exitCall != null  && !(exitCall instanceof NoOpExitCall)) {
				getLogger().debug("**JC** - END exit call for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
				exitCall.end();
			}
		}
    }
    
    /**
     * The first argument supplies the service name and the second is the pipeline, which holds the
     * correlation id written by a publish exit call. Passing it to startTransaction links the
     * triggered run to the publishing transaction.
     */
    private Transaction processTriggerBegin(Object[] allArguments){

		String serviceName = extractor.getServiceNameForTrigger( allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);
		
		getLogger().debug("**JC** - correlation id is " + correlationId );
		
		Transaction t = AppdynamicsAgent.startTransaction(serviceName ,correlationId, "POJO", false);

    	getLogger().debug("**JC** - Started new transaction for trigger to " + serviceName + ", " + t.getUniqueIdentifier() +", in thread " + Thread.currentThread().getId());

		return t;
    }
    
    private void processTriggerEnd(Transaction t, Object[] allArguments){

		if (t != null && !(t instanceof NoOpTransaction)) {

			t.end();
		   	getLogger().debug("**JC** - ended trigger for " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());

		}
    }	

    /**
     * Same flow as processTriggerBegin, but fed by JMSTrigger, whose correlation id comes from a
     * JMS send exit call.
     */
    private Transaction processJMSTriggerBegin(Object[] allArguments){

		String serviceName = extractor.getServiceNameForTrigger( allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);

		Transaction t = AppdynamicsAgent.startTransaction(serviceName ,correlationId, "POJO", false);

    	getLogger().debug("**JC** - Started new transaction for trigger to " + serviceName + ", " + t.getUniqueIdentifier() +", in thread " + Thread.currentThread().getId());
			
		return t;
    }
    
    private void processJMSTriggerEnd(Transaction t, Object[] allArguments){

		if (t != null && !(t instanceof NoOpTransaction)) {

			t.end();
		   	getLogger().debug("**JC** - ended trigger for " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());

		}
    }	
    
    
    /**
     * Reads the singularityheader request header, the same name the pub.client:http branch
     * injects, so a call between two instrumented servers continues one transaction. A missing
     * header gives a null correlation id.
     */
    private Transaction processHttpRequestBegin(Object httpDispatch){

    	String url = extractor.getRequestUrl( httpDispatch);
    	Map<String, String> reqHeaders = extractor.getRequestHeaders(httpDispatch);
    	String correlationId = reqHeaders.get("singularityheader");
			
		Transaction t = AppdynamicsAgent.startTransaction(url ,correlationId, "SERVLET", true);
    	getLogger().debug("**JC** - BEGIN new transaction for http to " + url + ", " + t.getUniqueIdentifier() +", in thread " + Thread.currentThread().getId());

		return t;
    }
    
    private void processHttpRequestEnd(Transaction t, Object httpDispatch){

    	// The URL is read again only for the debug log; the transaction itself comes from state.
    	String url = extractor.getRequestUrl( httpDispatch);
		if (t != null && !(t instanceof NoOpTransaction)) {

			t.end();
		   	getLogger().debug("**JC** - END transaction for http to " + url + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());

		}
    }
    
    /**
     * Marks the current real transaction for handoff, keyed by a session object taken from the
     * arguments: the second argument when there are two or more, otherwise the first. With three
     * arguments, index 1 is used; with one, index 0.
     */
    private Transaction handOffTransaction(Thread thread, Object[] allArguments){
		Transaction t = AppdynamicsAgent.getTransaction();

		if (t != null && !(t instanceof NoOpTransaction)) {
			Object session = null;
			if (allArguments.length > 1)
				session = allArguments[1]; 
			else
				session	= allArguments[0]; 
			getLogger().debug("**JC** - handing of transaction " + t.getUniqueIdentifier() + " / " + session.hashCode() + ", in thread " + Thread.currentThread().getId());

			// processAsyncServiceBegin must find this same session object through the extractor,
			// or startSegment will not join this transaction.
			t.markHandoff( session );
		}
		
		return t;
    }
    
    
    /**
     * Serves both circuit-breaker threads and service threads. It reads the session from the
     * invoked thread object and starts a segment of the transaction handed off in init.
     */
    private Transaction processAsyncServiceBegin(Object circuitBreakThread){

    	Object session = extractor.getSessionFromCircuitBreakerThread( circuitBreakThread);
    	
		Transaction t = AppdynamicsAgent.startSegment( session);
		
    	getLogger().debug("**JC** - BEGIN segment for transaction " + t.getUniqueIdentifier() + " / "+ session.hashCode() + ", in thread " + Thread.currentThread().getId());
    	return t;
    }
    
    private void processAsyncServiceEnd(Transaction t, Object[] allArguments){
		
		if (t != null && !(t instanceof NoOpTransaction)) {
			// Closes only the segment opened in processAsyncServiceBegin, leaving the parent
			// transaction to its own end handler.
			t.endSegment();
	    	getLogger().debug("**JC** - END segment for transaction " + t.getUniqueIdentifier());
		}

    }
    
    
}
