package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stand-in for the AppDynamics agent's no-op handler (not deployed): AppdynamicsAgent
 * builds its metric and event publishers on it before the agent binds real ones.
 */
public class NoOpInvocationHandler implements InvocationHandler {

	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
