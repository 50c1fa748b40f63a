package com.wm.data;

import java.util.ArrayList;

/**
 * Stand-in for webMethods' IData cursor (not deployed): walks a document's values in
 * order, from before the first one.
 */
public class IDataCursor {

	IData _data;
	private int _position = -1;

	IDataCursor(IData data) {
		_data = data;
	}

	/** Moves to the next value; false when there is none. */
	public boolean next() {
		if (!hasMoreData()) {
			return false;
		}
		_position++;
		return true;
	}

	public Object getValue() {
		return new ArrayList<>(_data._values.values()).get(_position);
	}

	/** Whether a value follows the cursor's position. */
	public boolean hasMoreData() {
		return _position + 1 < _data._values.size();
	}

	public void destroy() {
		_data = null;
	}
}
