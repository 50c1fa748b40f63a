package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a business transaction of the AppDynamics agent (not deployed): what it
 * was started with, the data and error collected on it, its exit calls and the segments
 * that continued it on other threads.
 */
public class ApiTransaction implements Transaction {

	private TransactionDelegate _delegate;
	private String _id;
	private String _name;
	private String _correlationHeader;
	private String _entryType;
	private boolean _async;
	private Map<String, String> _data = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private String _error;
	private List<ApiExitCall> _exitCalls = new CopyOnWriteArrayList<>();
	private List<Segment> _segments = new CopyOnWriteArrayList<>();
	private volatile boolean _ended;

	ApiTransaction(TransactionDelegate delegate, String id, String name, String correlationHeader, String entryType,
			boolean async) {
		_delegate = delegate;
		_id = id;
		_name = name;
		_correlationHeader = correlationHeader;
		_entryType = entryType;
		_async = async;
	}

	public String getUniqueIdentifier() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/** The correlation header this transaction continued, null when it started anew. */
	public String getCorrelationHeader() {
		return _correlationHeader;
	}

	public String getEntryType() {
		return _entryType;
	}

	public boolean isAsyncTransaction() {
		return _async;
	}

	public Map<String, String> getData() {
		return _data;
	}

	public String getError() {
		return _error;
	}

	public List<ApiExitCall> getExitCalls() {
		return _exitCalls;
	}

	public List<Segment> getSegments() {
		return _segments;
	}

	public boolean isEnded() {
		return _ended;
	}

	/** Ends the transaction once and clears it from every thread it is current on. */
	public void end() {
		if (!_ended) {
			_ended = true;
			_delegate._current.values().removeIf(t -> t == this);
		}
	}

	public void close() {
		end();
	}

	public synchronized ExitCall startExitCall(String identifyingProperty, String displayName, String exitType, boolean isAsync) {
		ApiExitCall exitCall = new ApiExitCall(_delegate, _id + "*" + (_exitCalls.size() + 1), identifyingProperty,
				displayName, exitType, isAsync);
		_exitCalls.add(exitCall);
		return exitCall;
	}

	public ExitCall startExitCall(Map<String, String> identifyingProperties, String displayName, String exitType,
			boolean isAsync) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	public ExitCall startHttpExitCall(Map<String, String> identifyingProperties, URL url, boolean isAsync) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	/** Lets one startSegment(handoff), on any thread, continue this transaction. */
	public void markHandoff(Object handoff) {
		_delegate._handoffs.put(handoff, this);
	}

	void startSegment() {
		_segments.add(new Segment(Thread.currentThread().getName()));
		_delegate._current.put(Thread.currentThread(), this);
	}

	/** Ends the segment running on the current thread. */
	public void endSegment() {
		String thread = Thread.currentThread().getName();
		for (Segment segment : _segments) {
			if (segment._thread.equals(thread) && !segment._ended) {
				segment._ended = true;
				_delegate._current.remove(Thread.currentThread(), this);
				return;
			}
		}
	}

	public void markAsError(String message) {
		_error = message;
	}

	public void collectData(String key, String value, Set<DataScope> scopes) {
		_data.put(key, value);
	}

	public Map<String, String> getEumMetadata() {
		return Collections.emptyMap();
	}

	/** A part of the transaction that ran on another thread. */
	public static class Segment {

		private String _thread;
		private volatile boolean _ended;

		Segment(String thread) {
			_thread = thread;
		}

		public String getThread() {
			return _thread;
		}

		public boolean isEnded() {
			return _ended;
		}
	}
}
