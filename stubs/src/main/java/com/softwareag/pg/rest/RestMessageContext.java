package com.softwareag.pg.rest;

import java.util.Map;

/**
 * Stand-in for API Gateway's message context of a REST call (not deployed): the API
 * service it calls and the request's headers.
 */
public class RestMessageContext {

	private RestService _service;
	private Map<String, String> _requestHeaders;

	public RestMessageContext(RestService service, Map<String, String> requestHeaders) {
		_service = service;
		_requestHeaders = requestHeaders;
	}

	public RestService getService() {
		return _service;
	}

	public Map<String, String> getRequestHeaders() {
		return _requestHeaders;
	}
}
