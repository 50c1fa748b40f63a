package com.wm.app.b2b.server.jms.consumer;

/**
 * Stand-in for a webMethods JMS trigger (not deployed): the plug-in only intercepts its
 * invokeService(condition, pipeline) call.
 */
public class JMSTrigger {
}
