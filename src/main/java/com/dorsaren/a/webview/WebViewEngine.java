/*
 * Drives a WebView that hosts the relay script and exchanges segment loads, stats and control
 * commands with it. Java objects reach the page as JavaScript interfaces, while outgoing commands
 * go through CoreBridge, which holds control calls until the script reports ready. The constructor
 * sets up the WebView and its interfaces, evaluate loads the base page, and the page-finished hook
 * sends initialization with the config. Each segment load is recorded in the inherited sessions
 * map under its URL, and the duration and segment-type interfaces are given that same map.
 */
package com.dorsaren.a.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsaren.core.WebBridge;
import com.dorsaren.callback.QualityResolver;
import com.dorsaren.callback.StatsCallback;
import com.dorsaren.callback.UrlCleaner;
import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.P2pMode;
import com.dorsaren.model.PlayerStats;
import com.dorsaren.model.SegmentRequest;
import com.dorsaren.model.VideoQuality;
import com.dorsaren.setting.FloatSetting;
import com.dorsaren.a.util.ChromeVersionCheck;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.error.TeleportException;
import com.dorsaren.error.TeleportRuntimeException;
import com.dorsaren.jsbridge.ConfigJsInterface;
import com.dorsaren.jsbridge.DownloadStatJsInterface;
import com.dorsaren.jsbridge.DurationJsInterface;
import com.dorsaren.jsbridge.ErrorJsInterface;
import com.dorsaren.jsbridge.PeerJsInterface;
import com.dorsaren.jsbridge.SegmentJsInterface;
import com.dorsaren.jsbridge.SegmentTypeJsInterface;
import com.dorsaren.jsbridge.ServerJsInterface;
import com.dorsaren.jsbridge.StatsJsInterface;
import com.dorsaren.jsbridge.UrlJsInterface;
import com.dorsaren.jscall.ControlCall;
import com.dorsaren.jscall.SegmentCall;

import java.io.IOException;

public class WebViewEngine extends WebBridge implements StatsJsInterface.StatsListener {

    private WebView webView;
    private QualityResolver qualityResolver;
    /**
     * Origin under which the base HTML is loaded; it serves only as the page's base URL and is not
     * fetched.
     */
    private String baseUrl = "http://2.4.1.android.sdk.relay.example";
    private StatsCallback listener;
    private CoreBridge bridge;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewEngine(Context context, String config, FloatSetting bufferSetting) {
        super(context, bufferSetting);
        if (webView == null) {
            webView = new WebView(context);
        }

        // The bridge shares the inherited handler, so its scripts and the posted base-page load
        // run on the same thread.
        bridge = new CoreBridge(webView, handler, config);
        WebSettings webSettings = webView.getSettings();
        // Content and file access stay on, but pages loaded from file URLs may not read other
        // files or other origins.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // The interfaces are added before JavaScript is enabled and before any page is loaded, so
        // the first page already sees them.
        registerInterfaces();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page load sends initialization, which CoreBridge dispatches at
                // once and also queues.
                bridge.sendCall(new ControlCall("initializeTeleport", new String[]{config}, null));
            }
        });

    }

    private VideoQuality resolveQuality(MediaTrack segment) {
        if (qualityResolver != null) {
            return qualityResolver.toQuality(segment);
        } else {
            // Without a resolver every segment is sent with quality Unknown.
            return VideoQuality.Unknown;
        }
    }


    @SuppressLint("AddJavascriptInterface")
    private void registerInterfaces() {
        webView.addJavascriptInterface(new SegmentJsInterface(this), "SegmentLoadedInterface");
        webView.addJavascriptInterface(new ErrorJsInterface(), "ErrorsInterface");
        // Both of these interfaces get the live sessions map that loadSegment fills.
        webView.addJavascriptInterface(new DurationJsInterface(sessions), "DurationInterface");
        webView.addJavascriptInterface(new SegmentTypeJsInterface(sessions), "SegmentTypeGetterInterface");
        webView.addJavascriptInterface(new StatsJsInterface(this), "StatsInterface");
        webView.addJavascriptInterface(new ConfigJsInterface(config), "ConfigUpdateInterface");
    }

    @SuppressLint("AddJavascriptInterface")
    private void registerPeeringInterfaces(PlaybackListener eventListener) {
        webView.addJavascriptInterface(new DownloadStatJsInterface(eventListener), "StatSegmentInterface");
        webView.addJavascriptInterface(new PeerJsInterface(eventListener), "PeeringInterface");
        webView.addJavascriptInterface(new ServerJsInterface(eventListener), "ServerConnectedInterface");
    }

    private void registerEvents() {
        ControlCall controlCall = new ControlCall("setTeleportEvents", null, null);
        bridge.sendCall(controlCall);
    }

    private void loadBaseHtml() {
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void stop() {
        if (webView != null) {
            ControlCall controlCall = new ControlCall("disposeTeleport", null, null);
            bridge.sendCall(controlCall);
            // The dispose call goes through the bridge and is held in its queue if the script
            // never reported ready, and the WebView is destroyed right after.
            webView.destroy();
        }
    }

    @Override
    public void setPlaybackListener(PlaybackListener eventListener) {
        if (eventListener != null) {
            // The peering interfaces are added before the events call, which waits in CoreBridge's
            // queue until the script is ready; a null listener changes nothing.
            registerPeeringInterfaces(eventListener);
            registerEvents();
        }
    }

    @Override
    public void setQualityResolver(QualityResolver qualityResolver) {
        // A null resolver is ignored, so an earlier resolver stays in place.
        if (qualityResolver != null) {
            this.qualityResolver = qualityResolver;
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void setUrlCleaner(UrlCleaner urlCleaner) {
        if (urlCleaner != null) {
            // This interface is added after construction, so the page sees it only from its next
            // load on.
            webView.addJavascriptInterface(new UrlJsInterface(urlCleaner), "UrlCleanerInterface");
        }
    }

    @Override
    public void loadSegment(SegmentRequest segmentRequest, float bufferSize) {
        MediaTrack segment = segmentRequest.source.getSegment();
        // A second load of the same URL replaces the earlier session entry.
        sessions.put(segment.getUrl(), segmentRequest);
        SegmentCall segmentCall = new SegmentCall("loadSegment", new Object[]{
                segment.getUrl(),
                segment.getBitrate(),
                segment.getTrackType().code,
                resolveQuality(segment).ordinal(),
                bufferSize
        }
                , null
        );
        try {
            bridge.sendCall(segmentCall);
        } catch (TeleportRuntimeException e) {
            // The exception means the script is not initialized yet, so the request fails through
            // its own callback and its session entry is removed.
            SegmentRequest request = sessions.get(segment.getUrl());
            if (request != null) {
                request.callback.onSegmentError(e);
            }
            sessions.remove(segment.getUrl());
        }
    }

    @Override
    public void setP2pMode(P2pMode mode) {
        // The mode goes to the page as its ordinal in string form; for example, the first constant
        // is sent as "0".
        ControlCall controlCall = new ControlCall("setPeeringMode",
                new String[]{Integer.toString(mode.ordinal())}, null);
        bridge.sendCall(controlCall);
    }

    @Override
    public void onStats(PlayerStats stats) {
        // Delivery is one-shot: the listener is cleared after the first stats, and later stats are
        // dropped while it is null.
        if (listener != null) {
            listener.onStats(stats);
            listener = null;
        }
    }

    @Override
    public void evaluate(String scriptUrl) throws TeleportException, IOException {

        // Checks this WebView's own user agent. Below version 56, or when no version is found,
        // evaluation stops with TeleportException.
        String userAgent = webView.getSettings().getUserAgentString();
        if (!ChromeVersionCheck.isSupportedUserAgent(userAgent)) {
            throw  new TeleportException("Please, update Android WebView");
        }


        // The script page is loaded, and the base HTML load is posted to the handler, only once
        // the version check has passed.
        super.loadPage(scriptUrl);
        handler.post(() -> loadBaseHtml());

    }

    @Override
    public void registerManifest(String nodeUri) {
        TeleportLog.info(getClass().getSimpleName(), "Register manifest: " + nodeUri);
        // The node URI is the single argument of the registManifest call, and like other control
        // calls it waits until the script is ready.
        ControlCall controlCall = new ControlCall("registManifest", new Object[]{nodeUri}, null);
        bridge.sendCall(controlCall);
    }
}
