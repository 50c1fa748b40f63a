package com.wm.app.b2b.server.dispatcher.trigger;

/**
 * Stand-in for a webMethods native trigger (not deployed): the plug-in only intercepts its
 * invokeService(condition, pipeline) call.
 */
public class Trigger {
}
