/*
 * Reads API metadata from a REST message context by chaining reflective calls. The context yields
 * a service, the service a gateway object, and that object an API definition, whose URI and tag
 * list are read last. The constructor builds one reflector per method name, and each getter reuses
 * them with the calling thread's context class loader. When a reflective step throws
 * ReflectorException, the getter prints the stack trace and returns null; other exceptions, such
 * as a failed cast, pass to the caller.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class APIContextExtractor {

	private static String  REST_MESSAGE_CONTEXT_CLASS = "com.softwareag.pg.rest.RestMessageContext";
	private static String  REST_MESSAGE_GET_SERVICE = "getService";
	private static String  REST_MESSAGE_GET_HEADERS = "getRequestHeaders";
	
	private static String  SERVICE_GET_APIGATEWAY = "getGatewayAPI";
	private static String  SERVICE_GET_APINAME = "getApiName";
	
	private static String  APIGATEWAY_GET_DEFINITION = "getApiDefinition";
	
	private static String  API_GET_URI = "getUri";
	private static String  API_GET_TAGS = "getApiTags";
	
	private IReflector _getRequestHeadersReflector;
	private IReflector _getServiceReflector;
	
	private IReflector _getAPIName;
	private IReflector _getAPIGateway;
	private IReflector _getApiDefinitionReflector;
	
	private IReflector _getApiUri;
	private IReflector _getApiTags;

	
	/**
	 * Builds each reflector once from the interceptor's reflection builder; each wraps a single
	 * no-argument instance call, so the target object is supplied only at execute time.
	 */
	public APIContextExtractor(AGenericInterceptor template){
		_getRequestHeadersReflector = template.getNewReflectionBuilder()
			.invokeInstanceMethod(REST_MESSAGE_GET_HEADERS, true)
			.build();
		
		_getServiceReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(REST_MESSAGE_GET_SERVICE, true)
				.build();
		
		_getAPIName = template.getNewReflectionBuilder()
				.invokeInstanceMethod(SERVICE_GET_APINAME, true)
				.build();
		
		_getAPIGateway = template.getNewReflectionBuilder()
				.invokeInstanceMethod(SERVICE_GET_APIGATEWAY, true)
				.build();
		
		_getApiDefinitionReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(APIGATEWAY_GET_DEFINITION, true)
				.build();
		
		_getApiUri  =  template.getNewReflectionBuilder()
				.invokeInstanceMethod(API_GET_URI, true)
				.build();
		
		_getApiTags  =  template.getNewReflectionBuilder()
				.invokeInstanceMethod(API_GET_TAGS, true)
				.build();

	}
	
	public Map<String, String> getRequestHeaders(Object context){
		try {
			// The empty argument array matches the single no-argument step; the cast checks only
			// that the result is a Map, and key and value types are not checked until entries are
			// read.
			return (Map<String, String>)_getRequestHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), context, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}

	}
	
	public Object getAPIDefinition(Object context){
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			
			// Three hops in order, each using the previous result as its target: context to
			// service, service to gateway, gateway to definition; getAPIName reuses only the first
			// hop.
			Object service = _getServiceReflector.execute(cl, context, new Object[][]{});
			Object apiGateway = _getAPIGateway.execute(cl, service, new Object[][]{});
			return _getApiDefinitionReflector.execute(cl, apiGateway, new Object[][]{});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getAPIName(Object context){
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			
			Object service = _getServiceReflector.execute(cl, context, new Object[][]{});
			return (String)_getAPIName.execute(cl, service, new Object[][]{});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public URI getNativeUrlFromContext(Object context){
		
		// Reuses getAPIDefinition, so a failure there yields a null definition, which is then used
		// as the target of getUri.
		Object apiDef = this.getAPIDefinition(context);
	
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return (URI)_getApiUri.execute(cl, apiDef, new Object[][]{});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Same path as getNativeUrlFromContext, reading the tag list from the definition instead of
	 * its URI.
	 */
	public List<String> tags(Object context){
		Object apiDef = this.getAPIDefinition(context);
		
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return (List<String>)_getApiTags.execute(cl, apiDef, new Object[][]{});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
