package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the AppDynamics agent's transaction delegate (not deployed): keeps
 * each thread's current transaction, the hand-offs waiting for a segment and the
 * stashed exit calls. What the plug-in does not reach stays a no-op.
 */
public class TransactionDelegate extends NoOpTransactionDelegate {

	final Map<Thread, ApiTransaction> _current = new ConcurrentHashMap<>();
	final Map<Object, ApiTransaction> _handoffs = new ConcurrentHashMap<>();
	final Map<Object, ApiExitCall> _stashed = new ConcurrentHashMap<>();
	private AtomicInteger _lastId = new AtomicInteger();

	@Override
	public Transaction getTransaction() {
		Transaction t = _current.get(Thread.currentThread());
		return t != null ? t : super.getTransaction();
	}

	@Override
	public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean isAsync) {
		ApiTransaction t = new ApiTransaction(this, "txn-" + _lastId.incrementAndGet(), name, correlationHeader,
				entryType, isAsync);
		_current.put(Thread.currentThread(), t);
		return t;
	}

	@Override
	public Transaction startSegment(Object handoff) {
		ApiTransaction t = _handoffs.remove(handoff);
		if (t == null) {
			return super.startSegment(handoff);
		}
		t.startSegment();
		return t;
	}

	@Override
	public ExitCall fetchExitCall(Object stash) {
		return _stashed.get(stash);
	}
}
