package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for webMethods' HTTP header fields (not deployed): the members the
 * plug-in reads by reflection.
 */
public class HttpHeader {

	private Map<String, String> _fields = new LinkedHashMap<>();

	public Map<String, String> getFieldsMap() {
		return _fields;
	}

	public void put(String name, String value) {
		_fields.put(name, value);
	}
}
