package com.wm.lang.ns;

/**
 * Stand-in for webMethods' namespace name (not deployed), such as "folder.sub:service".
 */
public class NSName {

	private String _fullName;

	public NSName(String fullName) {
		_fullName = fullName;
	}

	public String getFullName() {
		return _fullName;
	}
}
