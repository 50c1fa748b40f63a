package com.wm.app.b2b.server;

/**
 * Stand-in for webMethods' invoke state (not deployed): each thread's audit context.
 */
public class InvokeState {

	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>() {
		@Override
		protected InvokeState initialValue() {
			return new InvokeState(null, null, null);
		}
	};

	private String _customAuditContextId;
	private String _stageId;
	private String _tenantId;

	public InvokeState(String customAuditContextId, String stageId, String tenantId) {
		_customAuditContextId = customAuditContextId;
		_stageId = stageId;
		_tenantId = tenantId;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getCustomAuditContextID() {
		return _customAuditContextId;
	}

	public String getStageID() {
		return _stageId;
	}

	public String getTenantID() {
		return _tenantId;
	}
}
