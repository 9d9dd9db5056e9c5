/*
 * Base for whatever fetches manifests and segments on behalf of the proxy. Subclasses implement
 * opening, segment and fallback loading, listeners and stopping, and can use the shared thread
 * pool. The redirect listener and playlist source are set by the proxy's setSourceUri, so they
 * stay null until a source URI is chosen.
 */
package com.dorsaren.core;

import com.dorsaren.callback.LooperBoundSource;
import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.a.segment.SegmentStreamRequest;
import com.dorsaren.a.segment.UriRequest;
import com.dorsaren.a.segment.UriStreamRequest;
import com.dorsaren.task.callback.RedirectListener;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ResourceLoader {
    protected ExecutorService executor;
    protected RedirectListener redirectListener;
    protected PlaylistSource requestSource;

    public ResourceLoader() {
        // A cached pool creates threads on demand and reuses idle ones, so concurrent segment
        // loads are not queued behind each other.
        executor = Executors.newCachedThreadPool();
    }

    public abstract InputStream open(UriRequest request) throws InterruptedException, ExecutionException;

    public abstract void stop();

    public abstract void setLoaderListener(LooperBoundSource listener);

    void setRedirectListener(RedirectListener listener) {
        this.redirectListener = listener;
    }

    void setRequestSource(PlaylistSource source) {
        this.requestSource = source;
    }

    /**
     * The request carries the output stream that the proxy's chunked response reads from.
     */
    public abstract void loadSegment(SegmentStreamRequest request);

    public abstract void loadDefault(UriStreamRequest request);
}
