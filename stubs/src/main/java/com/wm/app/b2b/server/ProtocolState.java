package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

/**
 * Stand-in for webMethods' protocol state of an inbound HTTP request (not deployed).
 */
public class ProtocolState {

	private String gReqUrl;
	private HttpHeader _reqHdr;

	public ProtocolState(String reqUrl, HttpHeader reqHdr) {
		gReqUrl = reqUrl;
		_reqHdr = reqHdr;
	}

	public HttpHeader getReqHdr() {
		return _reqHdr;
	}
}
