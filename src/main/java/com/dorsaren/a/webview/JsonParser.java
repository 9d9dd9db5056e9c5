/*
 * Turns JSON download reports into stats objects. A segment report holds result, request and
 * timings objects plus a top-level timestamp, and a response report holds the same without the
 * request. A missing key or a wrong type throws JSONException from org.json, and nothing is
 * defaulted.
 */
package com.dorsaren.a.webview;

import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.model.P2pMode;
import com.dorsaren.model.TrackType;
import com.dorsaren.core.model.stats.DownloadRecord;
import com.dorsaren.core.model.stats.DownloadRequest;
import com.dorsaren.core.model.stats.DownloadResult;
import com.dorsaren.core.model.stats.DownloadStatSegment;
import com.dorsaren.core.model.stats.DownloadTimings;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static DownloadStatSegment parseSegment(JSONObject object)
            throws JSONException {
        long timestamp = object.getLong("timestamp");
        DownloadResult result = parseResult(object);
        DownloadRequest request = parseRequest(object);
        DownloadTimings timings = parseTimings(object);
        return new DownloadStatSegment(timestamp, result, timings, request);
    }

    /**
     * This is parseSegment without the request object, so a report that lacks "request" still
     * parses here.
     */
    public static DownloadRecord parseResponse(JSONObject object)
            throws JSONException {
        long timestamp = object.getLong("timestamp");
        DownloadResult result = parseResult(object);
        DownloadTimings timings = parseTimings(object);
        return new DownloadRecord(timestamp, result, timings);
    }

    private static DownloadResult parseResult(JSONObject object)
            throws JSONException {

        JSONObject result = object.getJSONObject("result");

        String sourceId =result.getString("sourceId");
        String targetId = "";
        // targetId is read only when the source is exactly "PDN", and every other source keeps an
        // empty string.
        if (sourceId.equals("PDN")) {
            targetId = result.getString("targetId");
        }
        // Upper-casing lets "pdn" and "PDN" reach the same constant, and an id that names no
        // DeliveryType makes valueOf throw IllegalArgumentException.
        DeliveryType deliveryType = DeliveryType.valueOf(sourceId.toUpperCase());
        String segmentId = result.getString("segmentId");
        int size = result.getInt("size");
        // The position of each constructor argument, not its name, decides the mapping.
        int waitTimeout = result.getInt("waitTimeout");
        int flags = result.getInt("flags");
        int downloadTimeout = result.getInt("downloadTimeout");
        int haves = result.getInt("haves");
        boolean connected = result.getBoolean("connected");
        int swarmSize = result.getInt("swarmSize");
        int mode = result.getInt("mode");
        // mode is an ordinal: 0 picks the first P2pMode constant, and any value outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        P2pMode p2pMode = P2pMode.values()[mode];
        // The eighth argument is a fixed false, and no JSON field feeds it.
        return new DownloadResult(
                targetId,
                waitTimeout,
                flags,
                downloadTimeout,
                haves,
                segmentId,
                connected,
                false,
                swarmSize,
                p2pMode,
                size,
                deliveryType);
    }

    private static DownloadRequest parseRequest(JSONObject object)
            throws JSONException {
        JSONObject request = object.getJSONObject("request");
        String url = request.getString("url");
        String uri = request.getString("uri");
        // The "quality" field is used as the bitrate.
        int bitrate = request.getInt("quality");
        int duration = request.getInt("duration");
        int track = request.getInt("type");
        int buffer = request.getInt("bufferSize");
        // The numeric "type" code is turned into a TrackType here.
        TrackType trackType = TrackType.fromCode(track);
        // The constructor order differs from the reading order: buffer comes first and url last.
        return new DownloadRequest(
                buffer,
                duration,
                bitrate,
                trackType,
                uri,
                url);
    }

    private static DownloadTimings parseTimings(JSONObject object)
            throws JSONException {
        JSONObject timings = object.getJSONObject("timings");
        // req_start is read as a long, and the other timing fields must fit in an int.
        long start = timings.getLong("req_start");
        int finish = timings.getInt("ttfinish");
        int have = timings.getInt("tthave");
        int lastByte = timings.getInt("ttlb");
        int sent = timings.getInt("ttsent");
        int firstByte = timings.getInt("ttfb");
        return new DownloadTimings(
                start,
                finish,
                have,
                lastByte,
                sent,
                firstByte);
    }
}
