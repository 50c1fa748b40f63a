package com.wm.data;

/**
 * Stand-in for webMethods' IData factory (not deployed).
 */
public class IDataFactory {

	public static IData create() {
		return new IData();
	}
}
