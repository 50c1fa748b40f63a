package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stand-in for the AppDynamics agent's part (not deployed): creates the plug-in's
 * interceptors by class name, runs a call of a webMethods object's method through each
 * interceptor whose rules name that object's class and method, and keeps the
 * transactions it saw.
 */
public class StandInAgent {

	private List<AGenericInterceptor> _interceptors = new ArrayList<>();
	private Set<ApiTransaction> _transactions = Collections.synchronizedSet(new LinkedHashSet<ApiTransaction>());

	public StandInAgent(String... interceptorClassNames) throws Exception {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		for (String className : interceptorClassNames) {
			_interceptors.add((AGenericInterceptor) Class.forName(className).getDeclaredConstructor().newInstance());
		}
	}

	/**
	 * Calls the method: onMethodBegin of each interceptor that has a rule for it, the
	 * body (what the method does), then onMethodEnd with what the body returned or threw.
	 */
	public Object call(Object invokedObject, String methodName, Object[] params, Callable<?> body) throws Exception {
		String className = invokedObject.getClass().getName();
		List<AGenericInterceptor> called = new ArrayList<>();
		List<Object> states = new ArrayList<>();
		for (AGenericInterceptor interceptor : _interceptors) {
			for (Rule rule : interceptor.getRules()) {
				if (rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName)) {
					Object state = interceptor.onMethodBegin(invokedObject, className, methodName, params);
					if (state instanceof ApiTransaction) {
						_transactions.add((ApiTransaction) state);
					}
					called.add(interceptor);
					states.add(state);
					break;
				}
			}
		}
		Object returnValue = null;
		Exception thrown = null;
		try {
			returnValue = body.call();
		} catch (Exception e) {
			thrown = e;
		}
		for (int i = called.size() - 1; i >= 0; i--) {
			called.get(i).onMethodEnd(states.get(i), invokedObject, className, methodName, params, thrown, returnValue);
		}
		if (thrown != null) {
			throw thrown;
		}
		return returnValue;
	}

	/** The transactions the interceptors started or continued, in the order first seen. */
	public List<ApiTransaction> getTransactions() {
		synchronized (_transactions) {
			return new ArrayList<>(_transactions);
		}
	}
}
