package com.softwareag.is.circuitbreaker;

/**
 * Stand-in for webMethods' circuit-breaker thread (not deployed): init in the caller,
 * invokeService on another thread, with the caller's session.
 */
public class CircuitBreakerThread {

	private Object session;

	public CircuitBreakerThread(Object session) {
		this.session = session;
	}
}
