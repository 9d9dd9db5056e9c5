package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.a.webview.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatJsInterface {

	private PlaybackListener connection;

	public DownloadStatJsInterface(PlaybackListener connection) {
		this.connection = connection;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void segmentDownloaded(String jsonSegment) {
		TeleportLog.debug(getClass().getSimpleName(), "DownloadStatSegment downloaded:" + jsonSegment);
		try {
			JSONObject jObject = new JSONObject(jsonSegment);
			connection.onSegment(JsonParser.parseSegment(jObject));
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
			connection.onData(JsonParser.parseResponse(jObject));
		} catch (JSONException e) {
			TeleportLog.logError(getClass().getSimpleName(), "DownloadStatSegment Json parsing exception", e);
		}
	}
}
