package com.dorsaren.jscall;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.util.Arrays;

public class JsCall {

	/**
	 * Constructor
	 *
	 * @param type     {@link CallType} of call passed to this object
	 * @param method   name of the script function to call
	 * @param callback {@link ValueCallback} to set to script on this call exec
	 * @param args     passed additional parameters
	 */
	public JsCall(String method, Object[] args, ValueCallback<String> callback, CallType type) {
		this.method = method;
		this.args = args;
		this.callback = callback;
		this.type = type;
	}

	/**
	 * Escapes and quotes string values passed to function call
	 *
	 * @param args Object which elements need to be quoted
	 */
	private Object[] quoteStrings(Object[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String) {
				// The backslash is escaped first so that the backslashes added for quotes and
				// newlines are not escaped twice.
				String value = ((String) args[i])
					.replace("\\", "\\\\")
					.replace("\"", "\\\"")
					.replace("\n", "\\n")
					.replace("\r", "\\r");
				args[i] = "\"" + value + "\"";
			}
		}
		return args;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Function became JS-script string for executing over evaluate JavaScript
	 *
	 * @return Script to execute on webview
	 */
	public String toScript() {
		// A null args array gives a call with no arguments, such as "play();".
		if (args == null) {
			return String.format("%s();", method);
		}

		// Strings become quoted literals; other values are written through their toString, joined
		// by commas.
		Object[] escapedArgs = quoteStrings(args);
		return String.format("%s(%s);", method, TextUtils.join(",", escapedArgs));
	}

	/**
	 * Get callback of this call
	 *
	 * @return callback passed in constructor
	 */
	public ValueCallback<String> getCallback() {
		return callback;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(
			"JSCall{" +
				"type=" + type +
				", method='" + method
		);
		if (args != null && args.length > 0) {
			sb.append(", args=" + Arrays.toString(args));
		}
		sb.append("'}");
		return sb.toString();
	}

	public final CallType type;
	private ValueCallback<String> callback;
	private String method;
	private Object[] args;
}
