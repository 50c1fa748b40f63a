package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.lang.ns.NSName;

/**
 * Stand-in for a webMethods trigger condition (not deployed): the service it invokes.
 */
public class SimpleCondition {

	private NSName _serviceName;

	public SimpleCondition(String serviceName) {
		_serviceName = new NSName(serviceName);
	}

	public NSName getServiceName() {
		return _serviceName;
	}
}
