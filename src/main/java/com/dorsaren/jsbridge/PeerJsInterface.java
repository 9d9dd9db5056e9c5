/*
 * Passes peer connection events and peering mode changes from the web script to a
 * PlaybackListener. A closed connection goes to onDebug and an opened one to onWarning, each with
 * the peer id.
 */
package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.model.P2pMode;
import com.dorsaren.a.util.TeleportLog;

public class PeerJsInterface {

	private PlaybackListener listener;

	public PeerJsInterface(PlaybackListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peerCloseConnection(String peerId) {
		listener.onDebug(peerId);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peerOpenConnection(String peerId) {
		listener.onWarning(peerId);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peeringModeChanged(int modeCode) {
		TeleportLog.debug(getClass().getSimpleName(), "Peering mode changed" + modeCode);
		// The code is used as a P2pMode ordinal: 0 gives the first constant, and a code outside
		// the range throws ArrayIndexOutOfBoundsException.
		listener.onState(P2pMode.values()[modeCode]);
	}
}
