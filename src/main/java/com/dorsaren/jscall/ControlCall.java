/*
 * A JsCall whose type is always CONTROL_CALL; the other behavior comes from JsCall.
 */
package com.dorsaren.jscall;

import android.webkit.ValueCallback;

public class ControlCall extends JsCall {

	public ControlCall(String method, Object[] args, ValueCallback<String> callback) {
		super(method, args, callback, CALL_TYPE);
	}

	/**
	 * Static fields are set when the class is initialized, before any constructor runs, so
	 * declaring this after the constructor is fine.
	 */
	private static final CallType CALL_TYPE = CallType.CONTROL_CALL;
}
