package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.APIContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interceptor class that implements starting transactions from the API Platform
 * ApiGateway service class.
 *
 */
public class ApiGatewayInterceptor extends WmInterceptor {
	private static final String API_INTERCEPT_CLASS = "com.softwareag.pg.http.MediatorHttpHandler";
	private static final String API_CALL_METHOD = "processContext";

	private APIContextExtractor _apiContextExtractor;

	/**
	 * Default implementation.
	 */
	public ApiGatewayInterceptor() {
		super();
		getLogger().debug("ApiGatewayInterceptor interceptor initiated");
		_apiContextExtractor = new APIContextExtractor(this);
	}

	/**
	 * Initialize the rules for this interceptor.
	 * 
	 * @see WmInterceptor#initializeRules()
	 */
	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<>();
		// Only processContext on the mediator handler is intercepted, and both callbacks read its
		// second argument as the message context.
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_CALL_METHOD));
		return rules;
	}

	/**
	 * Implemented to check if there is already a transaction running, and if
	 * needed, add a new one.
	 * 
	 * @see WmInterceptor#onMethodBegin(Object, String, String, Object[])
	 */
	@Override
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params) {
		// Extract the context to get the API name and contextual information
		Object messageContext = params[1];
		// Get the API name
		String apiName = _apiContextExtractor.getAPIName(messageContext);
		// Check if the transaction ongoing was started before - trying to use
		// only the latest caller
		Transaction t = AppdynamicsAgent.getTransaction();
		// A transaction starts only when none is active on this thread, either null or a no-op, so
		// a nested call joins the outer transaction instead of opening its own.
		if (t == null || t instanceof NoOpTransaction) {
			// A non-null singularityheader value makes the new transaction continue the upstream
			// caller's; null starts a fresh one.
			String correlationId = fetchCorrelationId(messageContext);
			t = AppdynamicsAgent.startTransaction(apiName, correlationId, "POJO", true);
			// Debug with correlation ID
			if (correlationId != null) {
				getLogger().debug("**JC** - continuing transaction for " + apiName + ", " + t.getUniqueIdentifier()
						+ ", in thread " + Thread.currentThread().getId() + ", correlation " + correlationId);
			} else {
				getLogger().debug("**JC** - Started new transaction for " + apiName + ", " + t.getUniqueIdentifier()
						+ ", in thread " + Thread.currentThread().getId());
			}
		} else {
			getLogger().debug("**JC** - Ignored new transaction for " + apiName + ", " + t.getUniqueIdentifier()
					+ ", in thread " + Thread.currentThread().getId());
			// Returning null marks this call as not owning the transaction, so onMethodEnd leaves
			// it for the entry that started it.
			t = null;
		}

		// Return the transaction started here (null when ignored) so that it
		// can be terminated/disconnected in the end
		return t;
	}

	/**
	 * End the transaction
	 * 
	 * @see WmInterceptor#onMethodEnd(Object,Object,String,String,Object[],Throwable,Object)
	 */
	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
			Throwable exception, Object returnVal) {
		Transaction t = (Transaction) state;
		// If the state object coming in was null then I really should do
		// nothing.
		// If it's noop I should get out as well
		if (t != null && !(t instanceof NoOpTransaction)) {
			// The API name is read again only for the log line; ending does not depend on it.
			Object messageContext = params[1];
			// Get the API name
			String apiName = _apiContextExtractor.getAPIName(messageContext);
			getLogger().debug("**JC** - Ended transaction for " + apiName + ", " + t.getUniqueIdentifier()
					+ " in thread " + Thread.currentThread().getId());
			// Only the call that received its own transaction from onMethodBegin reaches this end.
			t.end();
		}
	}

	/**
	 * Fetches the AppDynamics correlation ID from the request headers.
	 */
	private String fetchCorrelationId(Object context) {
		// Missing headers or a missing header entry both yield null, which onMethodBegin treats as
		// no upstream correlation.
		Map<String, String> headers = _apiContextExtractor.getRequestHeaders(context);
		if (headers != null) {
			return headers.get("singularityheader");
		}
		return null;
	}

}
