/*
 * Passes segment statistics reported by the web script to a PlaybackListener. Each JSON string is
 * parsed, downloaded segments go to onSegment and uploaded responses go to onData. WebView calls
 * these methods on a background thread, so the listener runs there too.
 */
package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.a.webview.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatJsInterface {

	private PlaybackListener listener;

	public DownloadStatJsInterface(PlaybackListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void segmentDownloaded(String jsonSegment) {
		TeleportLog.debug(getClass().getSimpleName(), "DownloadStatSegment downloaded:" + jsonSegment);
		try {
			JSONObject jObject = new JSONObject(jsonSegment);
			// If parsing fails the listener is not called; only the error is logged.
			listener.onSegment(JsonParser.parseSegment(jObject));
		} catch (JSONException e) {
			TeleportLog.logError(getClass().getSimpleName(), "DownloadStatSegment Json parsing exception", e);
		}
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void segmentUploaded(String jsonResponse) {
		TeleportLog.debug(getClass().getSimpleName(), "DownloadStatSegment uploaded:z" + jsonResponse);
		try {
			JSONObject jObject = new JSONObject(jsonResponse);
			listener.onData(JsonParser.parseResponse(jObject));
		} catch (JSONException e) {
			TeleportLog.logError(getClass().getSimpleName(), "DownloadStatSegment Json parsing exception", e);
		}
	}
}
