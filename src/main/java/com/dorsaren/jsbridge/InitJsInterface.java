package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.a.webview.CoreListener;

/**
 * Lets the web script report how its initialization ended. Success calls the listener's onReady
 * and failure passes the error text to onError, and both paths are logged at info level.
 */
public class InitJsInterface {

	private CoreListener listener;

	public InitJsInterface(CoreListener listener) {
		this.listener = listener;
	}


	@SuppressWarnings("unused")
	@JavascriptInterface
	public void onInitializationComplete() {
		TeleportLog.info(getClass().getSimpleName(), "On script initialize complete");
		listener.onReady();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void onInitializationError(String error) {
		TeleportLog.info(getClass().getSimpleName(), "On script initialization error");
		listener.onError(error);
	}

}
