package com.dorsaren.task;

import c.e;

import com.dorsaren.a.segment.UriStreamRequest;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.core.StatAggregator;
import com.dorsaren.core.http.HttpClients;
import com.dorsaren.model.SegmentLoadStat;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.r;
import okhttp3.y;

/**
 * Streams one HTTP response straight into the player stream, then records its size and duration.
 */
public class ProgressiveLoadTask extends LoadTask {

    private UriStreamRequest request;
    private StatAggregator listener;

    /**
     * Constructs a progressive load task.
     *
     * @param request the request whose response is streamed to the player.
     * @param listener the aggregator used to report data loaded statistics.
     */
    public ProgressiveLoadTask(UriStreamRequest request, StatAggregator listener) {
        this.request = request;
        this.listener = listener;
    }

    private y.a_2 withHeaders(  y.a_2 builder) {
        r headers = r.a(request.getParams());
        return builder.a(headers);
    }

    @Override
    public void run() {
        y.a_2 builder = withHeaders(new y.a_2());
        builder
                .a()
                .a(request.getUri().toString());
        long loadStartTime = System.currentTimeMillis();
        long loadedBytesSize = 0;
        try {
            ab playerResponse = HttpClients.getClient().a(builder.c()).a().e();
            if (playerResponse != null ) {
                e source = playerResponse.b();
                byte[] buffer = new byte[1024];
                int readSize;
                // Copies in 1 KB chunks until -1 ends the body. loadedBytesSize counts only bytes
                // already written.
                while ((readSize = source.a(buffer)) != -1) {
                    request.getStream().write(buffer, 0, readSize);
                    loadedBytesSize += readSize;
                }
            }

        } catch (IOException e) {
            TeleportLog.logError(this.getClass().getSimpleName(), "Loading task exception", e);
        } finally {
            // Runs after an error too, so the stream is closed and a partial size is reported. If
            // close throws, no stat is added.
            try {
                TeleportLog.info(this.getClass().getSimpleName(), "Close player request. " + request.getUri().toString());
                request.getStream().close();
                listener.addStat(new SegmentLoadStat(request.getUri().toString(), loadedBytesSize, System.currentTimeMillis() - loadStartTime));
            } catch (IOException e) {
                TeleportLog.error(this.getClass().getSimpleName(), "Can`t close player outputStream");
            }
        }
    }
}
