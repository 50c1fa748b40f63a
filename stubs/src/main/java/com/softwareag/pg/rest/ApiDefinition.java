package com.softwareag.pg.rest;

import java.net.URI;
import java.util.List;

/**
 * Stand-in for an API Gateway API definition (not deployed): the native URI and the tags.
 */
public class ApiDefinition {

	private URI _uri;
	private List<String> _apiTags;

	public ApiDefinition(URI uri, List<String> apiTags) {
		_uri = uri;
		_apiTags = apiTags;
	}

	public URI getUri() {
		return _uri;
	}

	public List<String> getApiTags() {
		return _apiTags;
	}
}
