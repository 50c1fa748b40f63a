package com.softwareag.pg.rest;

/**
 * Stand-in for an API Gateway API (not deployed): its definition.
 */
public class GatewayAPI {

	private ApiDefinition _apiDefinition;

	public GatewayAPI(ApiDefinition apiDefinition) {
		_apiDefinition = apiDefinition;
	}

	public ApiDefinition getApiDefinition() {
		return _apiDefinition;
	}
}
