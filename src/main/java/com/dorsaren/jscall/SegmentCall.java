/*
 * A JsCall whose type is always SEGMENT_CALL; the other behavior comes from JsCall.
 */
package com.dorsaren.jscall;

import android.webkit.ValueCallback;

public class SegmentCall extends JsCall {

	public SegmentCall(String method, Object[] args, ValueCallback<String> callback) {
		super(method, args, callback, CALL_TYPE);
	}

	/**
	 * Static fields are set when the class is initialized, before any constructor runs, so
	 * declaring this after the constructor is fine.
	 */
	private static final CallType CALL_TYPE = CallType.SEGMENT_CALL;
}
