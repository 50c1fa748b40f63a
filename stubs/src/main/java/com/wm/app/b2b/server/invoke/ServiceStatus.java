package com.wm.app.b2b.server.invoke;

/**
 * Stand-in for webMethods' status of a service invoke (not deployed): whether the service
 * is top-level, its status (1 for success) and what it threw.
 */
public class ServiceStatus {

	private boolean _topLevelService;
	private int _status;
	private Throwable _thrownException;

	public ServiceStatus(boolean topLevelService, int status, Throwable thrownException) {
		_topLevelService = topLevelService;
		_status = status;
		_thrownException = thrownException;
	}

	public int getStatus() {
		return _status;
	}

	public Throwable getThrownException() {
		return _thrownException;
	}
}
