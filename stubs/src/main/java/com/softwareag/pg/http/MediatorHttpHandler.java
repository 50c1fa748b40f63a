package com.softwareag.pg.http;

/**
 * Stand-in for API Gateway's HTTP handler (not deployed): the plug-in only intercepts its
 * processContext(request, messageContext) call.
 */
public class MediatorHttpHandler {
}
