/*
 * Base for the web engine that loads segments through a page. sessions maps a segment URL to its
 * pending request. onResult and onError hand the outcome to that request's callback and drop the
 * entry. loadPage reads the bundled HTML template and fills in a URL. The Handler is bound to the
 * Looper of the thread that constructs the bridge.
 */
package com.dorsaren.core;

import android.content.Context;
import android.os.Handler;

import com.dorsaren.callback.QualityResolver;
import com.dorsaren.callback.UrlCleaner;
import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.a.webview.ResultListener;
import com.dorsaren.error.TeleportException;
import com.dorsaren.error.TeleportIOException;
import com.dorsaren.model.P2pMode;
import com.dorsaren.model.SegmentData;
import com.dorsaren.model.SegmentRequest;
import com.dorsaren.setting.FloatSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WebBridge implements ResultListener {
    protected ConcurrentHashMap<String, SegmentRequest> sessions;
    protected Handler handler;
    protected String html;
    protected FloatSetting config;
    private Context context;

    public WebBridge(Context context, FloatSetting config) {
        this.context = context;
        handler = new Handler();
        sessions = new ConcurrentHashMap<>();
        this.config = config;
    }

    public abstract void evaluate(String url)
            throws TeleportException, IOException;

    public abstract void stop();

    public abstract void setQualityResolver(QualityResolver callback);

    public abstract void setUrlCleaner(UrlCleaner callback);

    @Override
    public void onResult(SegmentData data) {
        // Results for URLs with no pending session are ignored. The callback runs before the entry
        // is removed.
        final SegmentRequest request = sessions.get(data.getUrl());
        if (request != null) {
            request.callback.onSegmentLoaded(data);
            sessions.remove(data.getUrl());
        }
    }

    @Override
    public void onError(String url) {
        // The error is delivered as a TeleportIOException carrying the URL.
        final SegmentRequest request = sessions.get(url);
        if (request != null) {
            request.callback.onSegmentError(new TeleportIOException(url));
            sessions.remove(url);
        }
    }

    protected void loadPage(String url) throws IOException {
        InputStream is = null;
        try {
            is = context.getAssets().open("page_to_android.html");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len;
            while ((len = is.read(buff)) != -1) {
                out.write(buff, 0, len);
            }

            // Decoded with the platform default charset.
            html = new String(out.toByteArray());
            // The template is a format string, so its placeholders take the URL and any literal
            // percent sign in it must be written as %%.
            html = String.format(html, url);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public abstract void loadSegment(final SegmentRequest session, final float bufferSize);

    public abstract void registerManifest(String url);

    public abstract void setPlaybackListener(PlaybackListener playbackListener);

    public abstract void setP2pMode(P2pMode mode);
}
