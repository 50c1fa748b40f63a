package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

import java.util.regex.Matcher;

/**
 * Stand-in for the AppDynamics agent's logger factory (not deployed): its loggers
 * print every message, with its level and the logger's name, to standard error.
 */
public class LoggerFactory {

	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(String name) {
		return new PrintingLogger(name);
	}

	private static class PrintingLogger implements ISDKLogger {

		private String _name;

		PrintingLogger(String name) {
			_name = name;
		}

		private void print(String level, String message, Throwable t) {
			System.err.println(level + " " + _name + " - " + message);
			if (t != null) {
				t.printStackTrace();
			}
		}

		private String format(String message, Object... params) {
			for (Object param : params) {
				message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(param)));
			}
			return message;
		}

		public void debug(String message) { print("DEBUG", message, null); }
		public void debug(String message, Throwable t) { print("DEBUG", message, t); }
		public void debugParams(String message, Object... params) { print("DEBUG", format(message, params), null); }
		public void error(String message) { print("ERROR", message, null); }
		public void error(String message, Throwable t) { print("ERROR", message, t); }
		public void fatal(String message) { print("FATAL", message, null); }
		public void fatal(String message, Throwable t) { print("FATAL", message, t); }
		public void info(String message) { print("INFO", message, null); }
		public void info(String message, Throwable t) { print("INFO", message, t); }
		public void trace(String message) { print("TRACE", message, null); }
		public void trace(String message, Throwable t) { print("TRACE", message, t); }
		public void traceParams(String message, Object... params) { print("TRACE", format(message, params), null); }
		public void warn(String message) { print("WARN", message, null); }
		public void warn(String message, Throwable t) { print("WARN", message, t); }
		public boolean isDebugEnabled() { return true; }
		public boolean isInfoEnabled() { return true; }
		public boolean isTraceEnabled() { return true; }
	}
}
