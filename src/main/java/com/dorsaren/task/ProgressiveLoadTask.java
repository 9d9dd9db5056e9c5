/*
 * Streams one progressive HTTP resource to the player: it sends a GET to the request URI with the
 * params as headers and copies the body in 1 KB chunks into the request's output stream. Bytes are
 * counted as they are written. After the stream is closed, a SegmentLoadStat with that count and
 * the elapsed milliseconds goes to the StatAggregator.
 */
package com.dorsaren.task;

import com.dorsaren.a.segment.UriStreamRequest;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.core.StatAggregator;
import com.dorsaren.core.http.HttpClients;
import com.dorsaren.model.SegmentLoadStat;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public class ProgressiveLoadTask extends LoadTask {

    private UriStreamRequest request;
    private StatAggregator statAggregator;

    /**
     * Constructs a progressive load task.
     *
     * @param request the request whose response is streamed to the player.
     * @param statAggregator the aggregator used to report data loaded statistics.
     */
    public ProgressiveLoadTask(UriStreamRequest request, StatAggregator statAggregator) {
        this.request = request;
        this.statAggregator = statAggregator;
    }

    /**
     * builder.headers replaces every header already on the builder with the entries of the params
     * map.
     */
    private Request.Builder withHeaders(  Request.Builder builder) {
        Headers headers = Headers.of(request.getParams());
        return builder.headers(headers);
    }

    @Override
    public void run() {
        Request.Builder builder = withHeaders(new Request.Builder());
        builder
                .get()
                .url(request.getUri().toString());
        long loadStartTime = System.currentTimeMillis();
        long loadedBytesSize = 0;
        // try-with-resources closes the body on every exit. A null body leaves loadedBytesSize at
        // 0, and the stream is still closed in finally.
        try (ResponseBody responseBody = HttpClients.getClient().newCall(builder.build()).execute().body()) {
            if (responseBody != null ) {
                BufferedSource source = responseBody.source();
                byte[] buffer = new byte[1024];
                int readSize;
                while ((readSize = source.read(buffer)) != -1) {
                    request.getStream().write(buffer, 0, readSize);
                    loadedBytesSize += readSize;
                }
            }

        } catch (IOException e) {
            TeleportLog.logError(this.getClass().getSimpleName(), "Loading task exception", e);
        } finally {
            // The stat is reported on failure too, with the bytes written so far; three full
            // chunks plus 200 bytes gives 3272. It is skipped only if closing the stream throws,
            // because addStat follows close in the same try.
            try {
                TeleportLog.info(this.getClass().getSimpleName(), "Close player request. " + request.getUri().toString());
                request.getStream().close();
                statAggregator.addStat(new SegmentLoadStat(request.getUri().toString(), loadedBytesSize, System.currentTimeMillis() - loadStartTime));
            } catch (IOException e) {
                TeleportLog.error(this.getClass().getSimpleName(), "Can`t close player outputStream");
            }
        }
    }
}
