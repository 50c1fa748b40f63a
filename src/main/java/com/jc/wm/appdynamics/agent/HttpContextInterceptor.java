package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.HttpContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Interceptor class implementing starting Http exit calls from the HttpContext
 * classes.
 * 
 * The interceptor is only activated if there is an ongoing transaction.
 *
 */
public class HttpContextInterceptor extends WmInterceptor {
	private static final String HTTP_INTERCEPT_CLASS = "com.wm.net.HttpContext";
	private static final String HTTP_GET_METHOD = "get";
	private static final String HTTP_POST_METHOD = "post";
	private static final String HTTP_PUT_METHOD = "put";
	private static final String HTTP_DELETE_METHOD = "delete";
	private static final String HTTP_PATCH_METHOD = "patch";

	private HttpContextExtractor _httpExtractor;

	/**
	 * Default implementation.
	 */
	public HttpContextInterceptor() {
		super();
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_httpExtractor = new HttpContextExtractor(this);
	}

	/**
	 * Initialize the rules for this interceptor.
	 * 
	 * @see WmInterceptor#initializeRules()
	 */
	@Override
	public List<Rule> initializeRules() {
		// Each rule is one method name on HttpContext, and all five share the same begin and end
		// handling.
		List<Rule> rules = new ArrayList<>();
		// Get
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_GET_METHOD));
		// Post
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_POST_METHOD));
		// Put
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PUT_METHOD));
		// Delete
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_DELETE_METHOD));
		// Patch
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PATCH_METHOD));
		return rules;
	}

	/**
	 * If there is already a transaction ongoing, start an exit call.
	 * 
	 * The method returns the object that will be passed for clean-up. If no
	 * exit call is needed, for instance if not within a transaction, the returning
	 * object will be null. Otherwise the exit call object.
	 * 
	 * @see WmInterceptor#onMethodBegin(Object, String, String, Object[])
	 */
	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		// Outside a real transaction nothing is tracked and null is returned, so HTTP calls made
		// without one create no exit call.
		Transaction t = AppdynamicsAgent.getTransaction();
		// Start the exit call, unless there is no transaction going on
		if (t != null && !(t instanceof NoOpTransaction)) {
			// We create an exitcall only if there is no one already stashed.
			ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
			// A stashed exit call means an outer intercepted call on this thread already owns one,
			// so nested calls add no second exit call.
			if (exitCall == null) {
				getLogger().debug("**JC** - starting exit call from HttpContext " + t.getUniqueIdentifier()
						+ " in thread " + Thread.currentThread().getId());
				// Extract the data from the context, which is also the
				// delegates object of the method call.
				exitCall = t.startExitCall(_httpExtractor.getUrl(objectIntercepted),
						_httpExtractor.getBaseUrl(objectIntercepted), "HTTP", false);
				// I assume the correlation header must be present for such call,
				// otherwise the above would have returned a no op exit call.
				_httpExtractor.setRequestHeader(objectIntercepted, "singularityheader",
						exitCall.getCorrelationHeader());
				// Do not end it, as we need to manage the state in the end method.
				// Stash it so that it can be found and properly disconnected
				exitCall.stash(Thread.currentThread());
				// onMethodEnd does not use this returned value; it finds the exit call again
				// through the thread stash.
				return exitCall;
			} else {
				getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated " + t.getUniqueIdentifier()
						+ " in thread " + Thread.currentThread().getId());
			}
		}
		// Default returning value is null
		return null;
	}

	/**
	 * Tries to find the exit call stashed on the current thread, and if
	 * found, ends it.
	 * 
	 * @see WmInterceptor#onMethodEnd(Object,Object,String,String,Object[],Throwable,Object)
	 */
	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
			Throwable exception, Object returnVal) {
		// The state argument is ignored, so a nested call's end also finds and ends the exit call
		// stashed by the outer call.
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		// No-op exit calls are skipped, matching the no-op transaction check in onMethodBegin.
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from HttpContext for transaction " + t.getUniqueIdentifier()
					+ ", " + Thread.currentThread().getId());
			// End it
			exitCall.end();
		}
	}

}
