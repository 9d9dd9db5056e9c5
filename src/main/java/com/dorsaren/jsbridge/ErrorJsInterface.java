package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.a.util.TeleportLog;

/**
 * Logs error strings reported by the web core script, with a fixed prefix.
 */
public class ErrorJsInterface {

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void onError(String error) {
		TeleportLog.error(getClass().getSimpleName(), "Core Error: " + error);
	}

}
