package com.wm.app.b2b.server;

/**
 * Stand-in for webMethods' thread of a threaded service invoke (not deployed): init in
 * the caller, run on another thread, with the caller's session.
 */
public class ServiceThread {

	private Object session;

	public ServiceThread(Object session) {
		this.session = session;
	}
}
