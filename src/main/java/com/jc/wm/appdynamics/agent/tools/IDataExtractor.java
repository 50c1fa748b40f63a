/*
 * Reflective helpers over IData pipeline documents: creating an empty document, walking one with a
 * cursor, and reading or writing one key through the static get and put helpers on the loaded util
 * class. getAttribute and putAttribute each open their own cursor on the document and destroy it
 * afterwards, so callers handle no cursor. For a manual walk, callers get a cursor with getCursor,
 * call next and hasMoreData, and end with destroyCursor, as TriggerTools does. A failed reflective
 * step prints its stack trace and returns null, or false for hasMoreData.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

public class IDataExtractor {
	private static String IDATA_UTIL_CLASS = "com.wm.data.IDataUtil";
	private static String IDATA_CURSOR_CLASS = "com.wm.data.IDataCursor";
	private static String IDATA_FACTORY_CLASS = "com.wm.data.IDataFactory";
	
	private static String STRING_CLASS = "java.lang.String";
	private static String OBJECT_CLASS = "java.lang.Object";
	
	private static String IDATA_GET = "get";
	private static String IDATA_PUT = "put";
	private static String IDATA_CURSOR_GET_VALUE = "getValue";
	private static String IDATA_GET_CURSOR = "getCursor";
	private static String IDATA_DESTROY_CURSOR = "destroy";
	private static String IDATA_NEXT_CURSOR =  "next";
	private static String IDATA_CURSOR_HASMORE =  "hasMoreData";
	
	private static String CREATE_IDATA = "create";
	
	private IReflector _getAttributeReflector;
	private IReflector _putAttributeReflector;
	

	private IReflector _getCursorReflector;
	private IReflector _destroyCursorReflector;
	private IReflector _nextCursorReflector;
	private IReflector _nextDataReflector;
	private IReflector _hasMoreDataReflector;
	
	
	private IReflector _createIDataReflector;
	
	public IDataExtractor(AGenericInterceptor template){
		// Static reflectors load their class by name and pick the method by parameter-type names,
		// so get takes a cursor and a String key, and put also takes an Object value; instance
		// reflectors take their target at execute time.
		_getAttributeReflector = template.getNewReflectionBuilder()
				.loadClass(IDATA_UTIL_CLASS)
				.invokeStaticMethod(IDATA_GET, true, new String[] {IDATA_CURSOR_CLASS, STRING_CLASS})
				.build();
		
		
		_putAttributeReflector = template.getNewReflectionBuilder()
				.loadClass(IDATA_UTIL_CLASS)
				.invokeStaticMethod(IDATA_PUT, true, new String[] {IDATA_CURSOR_CLASS, STRING_CLASS, OBJECT_CLASS})
				.build();
		
		
		_getCursorReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(IDATA_GET_CURSOR, true)
				.build();
		
		
		_destroyCursorReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(IDATA_DESTROY_CURSOR, true)
				.build();
		
		
		_nextCursorReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(IDATA_NEXT_CURSOR, true)
				.build();
		
		
		_hasMoreDataReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(IDATA_CURSOR_HASMORE, true)
				.build();
		
		_nextDataReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(IDATA_CURSOR_GET_VALUE, true)
				.build();
		
		
		_createIDataReflector = template.getNewReflectionBuilder()
				.loadClass(IDATA_FACTORY_CLASS)
				.invokeStaticMethod(CREATE_IDATA, true)
				.build();
		
	}
	
	
	public Object create(){
		try {
			// The target is null because this step is a static factory call.
			return _createIDataReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	

	public Object getCursor(Object pipeline){
		try {
			return _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), pipeline, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}

	
	public Object next(Object cursor){
		try {
			// The cursor's next call both advances and reports whether a position exists, and the
			// value is read only when it returns true. An exhausted cursor therefore gives null,
			// which callers cannot tell apart from a stored null or a failure.
			boolean haveNext = (boolean)_nextCursorReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
			if (haveNext == false){
				return null;
			}
			
			return _nextDataReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public boolean hasMoreData(Object cursor){
		try {
			// A false here also results from a reflective failure, which ends any loop driven by
			// this check.
			return (Boolean)_hasMoreDataReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public Object destroyCursor(Object cursor){
		try {
			return _destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public Object getAttribute(Object pipeline, String key){
		try {
			// Opens a fresh cursor for each call, then calls the static get with {cursor, key};
			// the leading null in the outer array fills the loadClass step.
			Object cursor = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), pipeline, new Object[][] {});
			Object[] params = new Object[] {cursor, key};
			Object val = _getAttributeReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {null, params});
			// Releases the cursor opened above before the value read through it is returned.
			_destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
			return val;
		} catch (ReflectorException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public void putAttribute(Object pipeline, String key, Object value){
		try {
			Object cursor = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), pipeline, new Object[][] {});
			// Same pattern as getAttribute: fresh cursor, static put with cursor, key and value,
			// then destroy; put's return value is ignored.
			Object[] params = new Object[] {cursor, key, value};
			_putAttributeReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] {null, params});
			_destroyCursorReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[][] {});
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
	}

}
