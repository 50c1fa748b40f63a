package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;

/**
 * Stand-in for the AppDynamics agent's API bootstrap (not deployed): AppdynamicsAgent
 * binds to it by name and takes the stand-in's transaction delegate from it.
 */
public class ApiBootstrapFacade implements IApiBootstrapFacade {

	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

	private TransactionDelegate _transactionDelegate = new TransactionDelegate();

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return _transactionDelegate;
	}

	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	/** The plug-in publishes no metrics. */
	public MetricPublisher getMetricPublisher() {
		return null;
	}

	/** The plug-in publishes no events. */
	public EventPublisher getEventPublisher() {
		return null;
	}
}
