package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for webMethods' IData document (not deployed): named values in order, read
 * and written through a cursor.
 */
public class IData {

	Map<String, Object> _values = new LinkedHashMap<>();

	/** A document holding the given keys and values, in turn. */
	public IData(Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			_values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}

	@Override
	public String toString() {
		return _values.toString();
	}
}
