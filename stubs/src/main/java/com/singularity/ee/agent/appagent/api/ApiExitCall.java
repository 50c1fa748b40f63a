package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;

/**
 * Stand-in for an exit call of the AppDynamics agent (not deployed): the backend it
 * calls, and the correlation header, made of its transaction's id and its own number,
 * that the called side continues.
 */
public class ApiExitCall implements ExitCall {

	private TransactionDelegate _delegate;
	private String _correlationHeader;
	private String _identifyingProperty;
	private String _displayName;
	private String _exitType;
	private boolean _async;
	private volatile boolean _ended;

	ApiExitCall(TransactionDelegate delegate, String correlationHeader, String identifyingProperty, String displayName,
			String exitType, boolean async) {
		_delegate = delegate;
		_correlationHeader = correlationHeader;
		_identifyingProperty = identifyingProperty;
		_displayName = displayName;
		_exitType = exitType;
		_async = async;
	}

	public String getCorrelationHeader() {
		return _correlationHeader;
	}

	public String getIdentifyingProperty() {
		return _identifyingProperty;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public String getExitType() {
		return _exitType;
	}

	public boolean isAsync() {
		return _async;
	}

	public boolean isEnded() {
		return _ended;
	}

	/** Keeps the exit call on the object, for fetchExitCall, until it ends. */
	public void stash(Object stash) {
		_delegate._stashed.put(stash, this);
	}

	/** Ends the exit call once and takes it off its stash. */
	public void end() {
		if (!_ended) {
			_ended = true;
			_delegate._stashed.values().removeIf(c -> c == this);
		}
	}
}
