package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.model.P2pMode;
import com.dorsaren.a.util.TeleportLog;

public class PeerJsInterface {

	private PlaybackListener peering;

	public PeerJsInterface(PlaybackListener peering) {
		this.peering = peering;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peerCloseConnection(String peerId) {
		// The peer id is forwarded unchanged to onDebug.
		peering.onDebug(peerId);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peerOpenConnection(String peerId) {
		// The peer id is forwarded unchanged to onWarning.
		peering.onWarning(peerId);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void peeringModeChanged(int modeCode) {
		TeleportLog.debug(getClass().getSimpleName(), "Peering mode changed" + modeCode);
		peering.onState(P2pMode.values()[modeCode]);
	}
}
