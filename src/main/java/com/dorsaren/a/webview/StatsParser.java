/*
 * Parses a stats JSON string with cdn, pdn and upload objects into PlayerStats, and each object
 * holds size, count, time and speed.
 */
package com.dorsaren.a.webview;

import com.dorsaren.model.PlayerStats;
import com.dorsaren.core.model.stats.Traffic;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsParser {

    private static Traffic parseTransferStats(JSONObject transferStats) throws JSONException {
        int size = transferStats.getInt("size");
        int count = transferStats.getInt("count");
        long time = transferStats.getLong("time");
        // speed is read as a double and narrowed to float.
        float speed = (float) transferStats.getDouble("speed");
        return new Traffic(size, count, time, speed);
    }

    public static PlayerStats parseStats(String stats) throws JSONException {
        JSONObject downloadStats = new JSONObject(stats);
        Traffic server = parseTransferStats(downloadStats.getJSONObject("cdn"));
        Traffic peer = parseTransferStats(downloadStats.getJSONObject("pdn"));
        Traffic upload = parseTransferStats(downloadStats.getJSONObject("upload"));
        // The argument order is cdn, then pdn, then upload, and a missing object throws
        // JSONException.
        return new PlayerStats(server, peer, upload);
    }
}
