/*
 * Loads one segment into a request's output stream. It first goes through WebBridge.loadSegment
 * with the given buffer level. If that reports an error, it makes a direct HTTP request to the
 * segment URL instead. On success the delivered bytes are written to the stream in one call; on
 * the error path the HTTP response is copied in 1 KB chunks. Both paths close the request's stream
 * in a finally block once writing has begun.
 */
package com.dorsaren.task;

import com.dorsaren.a.segment.SegmentStreamRequest;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.core.WebBridge;
import com.dorsaren.core.http.HttpClients;
import com.dorsaren.model.SegmentData;
import com.dorsaren.model.SegmentRequest;
import com.dorsaren.task.callback.SegmentCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public class CdnLoadTask extends LoadTask {

    private static final String TAG = "d";
    private WebBridge webBridge;
    private SegmentStreamRequest request;
    private float bufferLevel;
    /**
     * Counts the bytes written by the WebBridge path. It stays 0 unless a write in onSegmentLoaded
     * completed, and it serves as the start offset for the HTTP fallback.
     */
    private int loadedBytes = 0;

    public CdnLoadTask(WebBridge webBridge, SegmentStreamRequest request, float bufferLevel) {
        this.webBridge = webBridge;
        this.request = request;
        this.bufferLevel = bufferLevel;
    }

    /**
     * Runs on the thread that delivers onSegmentError. An IOException from the call or the copy
     * propagates to that handler, which logs it. The finally block closes both the response and
     * the stream even when reading fails midway.
     */
    private void loadFromCdn(int fromByte) throws IOException {
        TeleportLog.info(TAG, "Try CDN load. Url: " + request.getSegment().getUrl() + "  Offset: " + fromByte);
        Request playerRequest = buildRequest( fromByte);
        Response playerResponse = HttpClients.getClient().newCall(playerRequest).execute();
        ResponseBody responseBody = playerResponse.body();
        if (responseBody == null) return;
        try {
            BufferedSource source = responseBody.source();
            source.skip(fromByte);
            byte[] buffer = new byte[1024];
            int readSize;
            while ((readSize = source.read(buffer)) != -1) {
                request.getStream().write(buffer, 0, readSize);
            }
        } finally {
            playerResponse.close();
            request.closeStream();
        }
    }

    /**
     * Copies every request param as a header. A Range header is added only for a positive offset,
     * so 0 asks for the whole resource and 1500 gives "bytes=1500-".
     */
    private Request buildRequest( int position) {
        Request.Builder builder = new Request.Builder().url(request.getSegment().getUrl());
        for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        if (position > 0) {
            builder.addHeader("Range", "bytes=" + position + "-");
        }
        return builder.build();
    }


    @Override
    public void run() {
        webBridge.loadSegment(new SegmentRequest(request, new SegmentCallback() {
            @Override
            public void onSegmentLoaded(SegmentData segmentData) {
                try {
                    // The inner finally closes the stream whether or not the write succeeded. The
                    // outer catch keeps exceptions from closing the stream or from logging from
                    // escaping the callback.
                    try {
                        request.getStream().write(segmentData.getData());
                        loadedBytes = segmentData.getData().length;
                    } catch (Exception e) {
                        TeleportLog.logError(TAG, "Segment WebView task write exception " + request.getSegment().getUrl(), e);
                    } finally {
                        request.closeStream();
                    }
                } catch (Exception e) {
                    TeleportLog.logError(TAG, "Error on segment loaded callback", e);
                }
            }

            @Override
            public void onSegmentError(Exception e) {
                try {
                    // Failures of this fallback are logged without the exception itself and are
                    // not reported further.
                    loadFromCdn(loadedBytes);
                } catch (Exception ex) {
                    TeleportLog.error(TAG, "Try cdn load exception");
                }
            }
        }), bufferLevel);
    }
}
