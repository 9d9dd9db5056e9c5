package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.delivery.PlaybackListener;

/**
 * Passes the server id reported by the web script to the listener's onMessage.
 */
public class ServerJsInterface {

	private PlaybackListener listener;

	public ServerJsInterface(PlaybackListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void onServerConnected(String serverId) {
		// A null or empty id is dropped silently.
		if (serverId != null && !serverId.isEmpty()) {
			listener.onMessage(serverId);
		}
	}
}
