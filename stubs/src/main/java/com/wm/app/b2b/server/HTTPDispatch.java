package com.wm.app.b2b.server;

/**
 * Stand-in for webMethods' inbound HTTP dispatch (not deployed): handleRequest serves the
 * request of its protocol state.
 */
public class HTTPDispatch {

	private ProtocolState gState;

	public HTTPDispatch(ProtocolState state) {
		gState = state;
	}
}
