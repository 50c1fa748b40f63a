package com.softwareag.pg.rest;

/**
 * Stand-in for an API Gateway service (not deployed): the API's name and its gateway API.
 */
public class RestService {

	private String _apiName;
	private GatewayAPI _gatewayAPI;

	public RestService(String apiName, GatewayAPI gatewayAPI) {
		_apiName = apiName;
		_gatewayAPI = gatewayAPI;
	}

	public String getApiName() {
		return _apiName;
	}

	public GatewayAPI getGatewayAPI() {
		return _gatewayAPI;
	}
}
