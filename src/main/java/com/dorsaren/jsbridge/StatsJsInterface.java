package com.dorsaren.jsbridge;

import android.webkit.JavascriptInterface;

import com.dorsaren.model.PlayerStats;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.a.webview.StatsParser;

import org.json.JSONException;

/**
 * Receives player statistics from the web script as JSON, parses them with StatsParser and hands
 * the result to a StatsListener.
 */
public class StatsJsInterface {

	public interface StatsListener {
		void onStats(PlayerStats stats);
	}

	private StatsListener listener;

	public StatsJsInterface(StatsListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void onStatsReady(String jsonStats) {
		PlayerStats stats;
		try {
			stats = StatsParser.parseStats(jsonStats);
			listener.onStats(stats);
		} catch (JSONException e) {
			TeleportLog.logError(getClass().getSimpleName(), "Stats parsing exception", e);
		}
	}

}
