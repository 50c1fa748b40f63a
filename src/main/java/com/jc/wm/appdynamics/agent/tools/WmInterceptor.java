package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.SDKClassMatchType;
import com.appdynamics.instrumentation.sdk.SDKStringMatchType;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base of the webMethods interceptors: their rules and the data they collect
 * on a transaction.
 */
public abstract class WmInterceptor extends AGenericInterceptor {

	/**
	 * Where collected data goes: snapshots and analytics.
	 */
	protected Set<DataScope> dataScopes = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	/**
	 * A rule matching exactly the given class and method.
	 */
	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className)
				.classMatchType(SDKClassMatchType.MATCHES_CLASS)
				.classStringMatchType(SDKStringMatchType.EQUALS)
				.methodMatchString(methodName)
				.methodStringMatchType(SDKStringMatchType.EQUALS)
				.build();
	}

	/**
	 * The service's own name, without its folder path (what follows the last ':').
	 */
	protected String omitPath(String serviceName) {
		return serviceName.substring(serviceName.lastIndexOf(':') + 1);
	}

	/**
	 * Collects each of the service's values that is not null on the transaction.
	 */
	protected void populateTransactionData(Transaction t, String briefName, String serviceName, String customContextId,
			String packageName, String stageId, String tenantId) {
		collectData(t, "SERVICE_NAME", briefName);
		collectData(t, "SERVICE_FULL_NAME", serviceName);
		collectData(t, "CUSTOM_TRANSACTION_ID", customContextId);
		collectData(t, "PACKAGE_NAME", packageName);
		collectData(t, "STAGE_ID", stageId);
		collectData(t, "TENANT_ID", tenantId);
	}

	private void collectData(Transaction t, String key, String value) {
		if (value != null) {
			t.collectData(key, value, dataScopes);
		}
	}
}
