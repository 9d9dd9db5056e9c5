/*
 * Routes each segment load by comparing a buffer level from the stats provider with a configured
 * threshold. The level is refreshed either by a direct read or through a handler on the provider's
 * looper, which stores it when message 0 arrives. Loads run on the inherited executor, and open
 * blocks until a redirect-following fetch returns a stream.
 */
package com.dorsaren.a.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dorsaren.core.ResourceLoader;
import com.dorsaren.core.StatAggregator;
import com.dorsaren.core.WebBridge;
import com.dorsaren.callback.LooperBoundSource;
import com.dorsaren.a.segment.SegmentStreamRequest;
import com.dorsaren.a.segment.UriRequest;
import com.dorsaren.a.segment.UriStreamRequest;
import com.dorsaren.setting.FloatSetting;
import com.dorsaren.task.CdnLoadTask;
import com.dorsaren.task.ProgressiveLoadTask;
import com.dorsaren.task.RedirectingFetcher;
import com.dorsaren.a.util.TeleportLog;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/**
 * Picks, per segment, between a ProgressiveLoadTask from the CDN and a CdnLoadTask on the
 * WebView bridge, based on the buffer level.
 */
public class SegmentLoader extends ResourceLoader {

    private WebBridge webViewSource;
    private LooperBoundSource statsProvider;
    private FloatSetting bufferSize;
    private StatAggregator statAggregator;
    /**
     * Stays -1 until a provider reports, so early requests take the CDN path for any
     * setting of -1 or more.
     */
    private float bufferLevel = -1;
    private Handler handler;

    public SegmentLoader(WebBridge webViewSource, FloatSetting bufferSize, StatAggregator statAggregator) {
        this.webViewSource = webViewSource;
        this.bufferSize = bufferSize;
        this.statAggregator = statAggregator;
    }

    private void refreshBufferLevel() {
        if (statsProvider != null) {
            // Without a looper the rate is read on the calling thread and takes effect at once.
            if (handler == null ) {
                bufferLevel = statsProvider.getRate();
            } else {
                // With a handler the read is posted, so the loadSegment call that triggered it
                // still decides on the level stored earlier.
                handler.post(() -> sendBufferLevel());
            }
        }
    }

    private void sendBufferLevel() {
        float level = statsProvider.getRate();
        // Sending at the front of the queue puts this update ahead of other pending messages, and
        // what 0 is the code that handleMessage checks for.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(0, level));
    }

    @Override
    public InputStream open(UriRequest request) throws InterruptedException, ExecutionException {
       RedirectingFetcher fetcher = new RedirectingFetcher(
               request,
               requestSource,
               redirectListener);
       // Blocks the caller until the fetch ends. A failure inside the fetch surfaces as
       // ExecutionException, and an interrupt while waiting surfaces as InterruptedException.
       return (InputStream) executor.submit(fetcher).get();
    }

    @Override
    public void stop() {
        // After shutdown, tasks already submitted still run, but new execute calls are rejected.
        executor.shutdown();
    }

    @Override
    public void setLoaderListener(LooperBoundSource statsProvider) {
        this.statsProvider = statsProvider;
        if (statsProvider.getLooper() != null) {
            // Without a looper no handler is made, and refreshBufferLevel then falls back to
            // direct reads.
            this.handler = new Handler(statsProvider.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        bufferLevel = (Float) msg.obj;
                    }
                }
            };
        }
    }

    /**
     * Loads from CDN while the buffer level is not above the configured size,
     * otherwise through the WebView.
     */
    @Override
    public void loadSegment(SegmentStreamRequest req) {
        float buffer = bufferSize.getValue();
       refreshBufferLevel();
        // A level equal to the setting takes the CDN path.
        if (bufferLevel <= buffer) {
            TeleportLog.info(getClass().getSimpleName(), "Buffer size " + bufferLevel + " smaller than " + buffer + "   "
                    + req.getSegment().getUrl()+" load from CDN");
            // The CDN path builds a new request from the segment URL and the caller's stream, so
            // the inherited parameter map is not carried over.
            UriStreamRequest streamRequest = new UriStreamRequest(Uri.parse(req.getSegment().getUrl()), req.getStream());
            executor.execute(new ProgressiveLoadTask(streamRequest, statAggregator));
        } else {
            TeleportLog.info(getClass().getSimpleName(), "Buffer size " + bufferLevel + " greater than " + buffer+"  "
                    + req.getSegment().getUrl()+" load from WebView" );
            // For example, with a setting of 10 and a level of 12 the segment goes here, and the
            // level is passed on to the task.
            executor.execute(new CdnLoadTask(webViewSource, req, bufferLevel));
        }

    }

    @Override
    public void loadDefault(UriStreamRequest request) {
        // The request goes straight to the origin.
        executor.execute(new ProgressiveLoadTask(request, statAggregator));
    }
}
