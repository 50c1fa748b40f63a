/*
 * Wraps reflective access to an HTTP context object: reading its URL and base URL, and writing a
 * header pair into the object held in its tempHeaderInfo field. Reflectors are built once in the
 * constructor, and each failure prints a stack trace and yields null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

public class HttpContextExtractor {

	private static String GET_URL = "getURL";
	private static String GET_BASE_URL = "getBaseURL";
	
	private static String TEMP_HEADER_INFO = "tempHeaderInfo";
	private static String TEMP_HEADER_INFO_PUT = "put";
	private static String STRING_CLASS = "java.lang.String";
	
	private IReflector _getUrlReflector;
	private IReflector _getBaseUrlReflector;
	
	private IReflector _tempHeaderInfoReflector;
	
	public HttpContextExtractor(AGenericInterceptor template){
		_getUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_URL, true)
				.build();
		
		_getBaseUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_BASE_URL, true)
				.build();
		
		// Two-step chain that reads the field from the target, then calls put(String, String) on
		// the field's value.
		_tempHeaderInfoReflector = template.getNewReflectionBuilder()
				.accessFieldValue(TEMP_HEADER_INFO, true)
				.invokeInstanceMethod(TEMP_HEADER_INFO_PUT, true, new String[] {STRING_CLASS, STRING_CLASS})
				.build();
	}
	
	public String getUrl(Object httpContext){
		try {
			return (String)_getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	

	public String getBaseUrl(Object httpContext){
		try {
			return (String)_getBaseUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public String setRequestHeader(Object httpContext, String key, String value){
		try {
			Object[] params = new Object[] {key, value};
			// The outer array holds one argument array per step: null for the field read, then the
			// key and value for put; whatever put returns is cast directly to String.
			return (String)_tempHeaderInfoReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[][] {null, params});
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
