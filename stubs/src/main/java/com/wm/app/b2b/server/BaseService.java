package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

/**
 * Stand-in for a webMethods service (not deployed): its name and its package.
 */
public class BaseService {

	private NSName _name;
	private String gPackageName;

	public BaseService(String fullName, String packageName) {
		_name = new NSName(fullName);
		gPackageName = packageName;
	}

	public NSName getNSName() {
		return _name;
	}
}
