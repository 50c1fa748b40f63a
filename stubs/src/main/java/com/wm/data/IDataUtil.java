package com.wm.data;

/**
 * Stand-in for webMethods' IData utilities (not deployed): reads and writes a named value
 * of the document a cursor walks.
 */
public class IDataUtil {

	public static Object get(IDataCursor cursor, String key) {
		return cursor._data._values.get(key);
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		cursor._data._values.put(key, value);
	}
}
