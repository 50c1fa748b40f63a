package com.wm.app.b2b.server;

/**
 * Stand-in for webMethods' audit log manager (not deployed): the plug-in only intercepts
 * its process(chain, service, pipeline, status) call, around every service invoke.
 */
public class AuditLogManager {
}
