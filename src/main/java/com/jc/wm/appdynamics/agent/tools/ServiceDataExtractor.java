/*
 * Pulls service-invocation details out of the runtime through reflection: status, thrown
 * exception, top-level flag, service and package names, per-thread IDs from the current invoke
 * state, and the URL and headers of an HTTP dispatch. Most getters chain reflective steps, feeding
 * each result into the next step as its target. Methods taking allArguments expect the intercepted
 * method's argument array and read fixed positions: index 1 for names, index 3 for status,
 * exception and top-level flag. Each getter prints and swallows ReflectorException and returns a
 * fallback: null, false, or 1 for getStatus.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;

public class ServiceDataExtractor {
	
	private static String  IS_TOP_SERVICE = "_topLevelService";
	private static String  GET_STATUS = "getStatus";
	private static String  GET_THROWN_EXCEPTION = "getThrownException";
	
	private static String GET_NS_NAME = "getNSName"; 
	private static String GET_FULL_NAME = "getFullName"; 
	
	private static String GET_INVOKE_STATE = "getCurrentState";
	
	
	private static String GET_CUSTOM_AUDIT_ID = "getCustomAuditContextID";
	
	private static String PACKAGE_NAME_ATTRIBUTE = "gPackageName";
	private static String GET_STAGE_ID = "getStageID";
	private static String GET_TENANT_ID = "getTenantID";
	
	private static String GSTATE_ATTRIBUTE = "gState";
	private static String GET_REQ_HEADERS = "getReqHdr";
	private static String REQ_URL_ATTRIBUTE = "gReqUrl";
	private static String GET_HTTP_HEADERS =  "getFieldsMap";
	
	private static String GET_SERVICE_NAME = "getServiceName";
	
	private static String INVOKE_STATE = "com.wm.app.b2b.server.InvokeState";
	
	private static String SESSION_ATTRIBUTE = "session";
	
	
	private IReflector _isTopLevelReflector;
	private IReflector _getStatusReflector;
	private IReflector _getThrownExceptionReflector;
	
	private IReflector _baseServiceReflector;
	private IReflector _nsNameReflector;
	
	private IReflector _invokeStateReflector;
	private IReflector _customAuditIdReflector;
	private IReflector _packageNameReflector;
	private IReflector _stageIdReflector;
	private IReflector _tenantIdReflector;
	
	private IReflector _gStateReflector;
	private IReflector _reqHeadersReflector;
	private IReflector _httpHeadersReflector;
	private IReflector _requestUrlReflector;
	
	private IReflector _simpleConditionReflector;
	private IReflector _fullNameReflector;
	
	private IReflector _circuitBreakerSessionReflector;
	

	/**
	 * Each reflector is built once: field reads use accessFieldValue, method calls use
	 * invokeInstanceMethod, and the invoke state comes through a static call on a class loaded by
	 * name.
	 */
	public ServiceDataExtractor(AGenericInterceptor template){
		_isTopLevelReflector = template.getNewReflectionBuilder()
				.accessFieldValue(IS_TOP_SERVICE, true)
				.build();
		
		
		_getStatusReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_STATUS, true)
				.build();
		
		_getThrownExceptionReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_THROWN_EXCEPTION, true)
				.build();
		
		// This reflector calls getNSName and _nsNameReflector calls getFullName; getServiceName
		// runs them in that order.
		_baseServiceReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_NS_NAME, true)
				.build();
		
		_nsNameReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_FULL_NAME, true)
				.build();
		
		_invokeStateReflector = template.getNewReflectionBuilder()
				.loadClass(INVOKE_STATE)
				.invokeStaticMethod(GET_INVOKE_STATE, true)
				.build();
		
		_customAuditIdReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_CUSTOM_AUDIT_ID, true)
				.build();
		
		
		_packageNameReflector = template.getNewReflectionBuilder()
				.accessFieldValue(PACKAGE_NAME_ATTRIBUTE, true)
				.build();
		
		_stageIdReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_STAGE_ID, true)
				.build();
		
		_tenantIdReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_TENANT_ID, true)
				.build();
		
		
		_gStateReflector = template.getNewReflectionBuilder()
				.accessFieldValue(GSTATE_ATTRIBUTE, true)
				.build();
		
		_reqHeadersReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_REQ_HEADERS, true)
				.build();
		
		_requestUrlReflector = template.getNewReflectionBuilder()
				.accessFieldValue(REQ_URL_ATTRIBUTE, true)
				.build();
		
		_httpHeadersReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_HTTP_HEADERS, true)
				.build();
		
		
		_simpleConditionReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_SERVICE_NAME, true)
				.build();
		
		// Calls the same method as _nsNameReflector; getServiceNameForTrigger applies it to the
		// result of getServiceName on a condition object.
		_fullNameReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_FULL_NAME, true)
				.build();
		
		
		_circuitBreakerSessionReflector = template.getNewReflectionBuilder()
				.accessFieldValue(SESSION_ATTRIBUTE, true)
				.build();
	}
	
	public boolean isTopLevelService(Object[] allArguments){
		try {
			// Reads the boolean field from argument index 3, so the array must hold at least four
			// entries, or ArrayIndexOutOfBoundsException propagates uncaught.
			return (Boolean)_isTopLevelReflector.execute(Thread.currentThread().getContextClassLoader(), allArguments[3], new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public int getStatus(Object[] allArguments){
		try {
			// Unboxing the Integer throws NullPointerException if the call returns null; only
			// ReflectorException maps to the fallback 1.
			return (Integer)_getStatusReflector.execute(Thread.currentThread().getContextClassLoader(), allArguments[3], new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return 1;
		}
	}


	/**
	 * A result that is not a Throwable fails the cast, and that exception is not caught.
	 */
	public Throwable getThrownException(Object[] allArguments){
		try {
			return (Throwable)_getThrownExceptionReflector.execute(Thread.currentThread().getContextClassLoader(), allArguments[3], new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getServiceName(Object[] allArguments){
		try {
			// Argument index 1 is the target here; getFullName then runs on the first call's
			// result, not on the argument itself.
			Object nsName = _baseServiceReflector.execute(Thread.currentThread().getContextClassLoader(), allArguments[1], new Object[][] {});
			return (String)_nsNameReflector.execute(Thread.currentThread().getContextClassLoader(), nsName, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public String getPackageName(Object[] allArguments){
		try {
			// Reads the field directly rather than through a getter, on the same argument as
			// getServiceName.
			return (String)_packageNameReflector.execute(Thread.currentThread().getContextClassLoader(), allArguments[1], new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public String getTenantId(){
		try {
			// The invoke state is fetched afresh through the static call on every use, with
			// nothing cached between calls; getStageId and getCustomContextId follow the same two
			// steps.
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {});
			return (String)_tenantIdReflector.execute(Thread.currentThread().getContextClassLoader(), invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getStageId(){
		try {
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {});
			return (String)_stageIdReflector.execute(Thread.currentThread().getContextClassLoader(), invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getCustomContextId(){
		try {
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {});
			return (String)_customAuditIdReflector.execute(Thread.currentThread().getContextClassLoader(), invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public String getRequestUrl(Object httpDispatch){
		try {
			// Reads field gState of the dispatch object, then that object's gReqUrl field; both
			// steps are field reads, not method calls.
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(), httpDispatch, new Object[][] {});
			return (String)_requestUrlReflector.execute(Thread.currentThread().getContextClassLoader(), gState, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Map<String, String> getRequestHeaders(Object httpDispatch){
		try {
			// Three steps: the gState field, then getReqHdr on it, then getFieldsMap on the header
			// object, whose result is cast to a map.
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(), httpDispatch, new Object[][] {});
			Object reqHeaders = _reqHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), gState, new Object[][] {});
			return (Map<String, String>)_httpHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), reqHeaders, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same two-step shape as getServiceName, but the first step calls getServiceName on the
	 * condition rather than getNSName.
	 */
	public String getServiceNameForTrigger(Object simpleCondition){
		try {
			Object nsName = _simpleConditionReflector.execute(Thread.currentThread().getContextClassLoader(), simpleCondition, new Object[][] {});
			return (String)_fullNameReflector.execute(Thread.currentThread().getContextClassLoader(), nsName, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A single read of the session field from the given thread object; no cast is applied, so the
	 * caller gets the raw value.
	 */
	public Object getSessionFromCircuitBreakerThread(Object circuitBreakerThread){
		try {
			return _circuitBreakerSessionReflector.execute(Thread.currentThread().getContextClassLoader(), circuitBreakerThread, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
}
