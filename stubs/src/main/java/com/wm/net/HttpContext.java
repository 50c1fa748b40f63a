package com.wm.net;

/**
 * Stand-in for webMethods' outbound HTTP context (not deployed): the URLs and the
 * request headers that the plug-in reads and writes by reflection. Its get, post,
 * put, delete and patch calls are played by the stand-in agent.
 */
public class HttpContext {

	private String _url;
	private String _baseUrl;
	public HttpHeader tempHeaderInfo = new HttpHeader();

	public HttpContext(String url, String baseUrl) {
		_url = url;
		_baseUrl = baseUrl;
	}

	public String getURL() {
		return _url;
	}

	public String getBaseURL() {
		return _baseUrl;
	}
}
