/*
 * Public entry point that wires the proxy, loader, web bridge and statistics together. Call the
 * static init first: it stores the application context and starts the script refresh, and the
 * constructor reads that context. A non-empty API key builds all components; an empty or null one
 * leaves them null, so start throws and the setters do nothing. start binds the proxy, loads the
 * script and sends the pixel. After that, rewriteManifestUri routes a player's manifest through
 * the proxy until stop tears everything down.
 */
package com.dorsaren.core;

import android.content.Context;
import android.net.Uri;

import com.dorsaren.callback.LooperBoundSource;
import com.dorsaren.callback.UrlCleaner;
import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.a.webview.SegmentLoader;
import com.dorsaren.a.webview.WebViewEngine;
import com.dorsaren.error.TeleportException;
import com.dorsaren.model.P2pMode;
import com.dorsaren.core.http.HttpClients;
import com.dorsaren.quality.QualityMapper;
import com.dorsaren.setting.FloatSetting;
import com.dorsaren.a.util.TeleportLog;

import java.io.IOException;

public class TeleportSdk {

    /**
     * When false, init skips the script download.
     */
    public static boolean enabled = true;

    private static ScriptManager scriptLoader;
    private static Context appContext;

    private FloatSetting config;
    private WebBridge webBridge;
    private HlsDashProxy proxy;
    private ResourceLoader loader;
    private StatAggregator statAggregator;
    private ZeroPixelSender pixelSender;
    private PlaybackListener playerListener;
    private boolean started;
    private boolean running = false;

    public TeleportSdk(String apiKey) {
        if (apiKey != null && !apiKey.isEmpty()) {
            config = new FloatSetting();
            // appContext is the static value set by init, so it is null if init has not run.
            webBridge = new WebViewEngine(appContext, apiKey, config);
            statAggregator = new StatAggregator(webBridge);
            loader = new SegmentLoader(webBridge, config, statAggregator);
            pixelSender = new ZeroPixelSender(
                    HttpClients.getClient(),
                    Uri.parse("https://stats.vendor.example/android/"+apiKey)
            );
            webBridge.setQualityResolver(new QualityMapper());
        }
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        scriptLoader = new ScriptManager(appContext);
        try {
            scriptLoader.updateScript(TeleportSdk.enabled);
        } catch (IOException e) {
            TeleportLog.error("TeleportSDK", "Can`t update core script. Cause:"+e.getMessage());
        }
    }

    private boolean startProxy() {
        boolean result = false;
        // Tries ports 2000 through 49999 in order. An IOException from start, such as a port
        // already in use, moves on to the next port, and the method returns false if none binds.
        int port = 2000;
        // try successive local ports until the proxy binds
        while (port < 50000) {
            try {
                proxy = new HlsDashProxy(port, loader);
                proxy.start();
                if (playerListener != null) {
                    proxy.setListener(playerListener);
                }
                result = true;
                break;
            } catch (IOException ignored) {
                port++;
            }
        }
        return result;
    }

    public Uri rewriteManifestUri(Uri uri) {
        // The URI is returned unchanged unless start succeeded. stop clears started, so calls
        // after stop also pass the URI through.
        if (!running || !started) {
            return uri;
        }
        // The source is chosen first, then the base URI is set, which getProxyUri needs. The
        // proxied URI is what the player should load.
        proxy.setSourceUri(uri);
        proxy.updateBaseUri(uri);
        webBridge.registerManifest(uri.toString());
        uri = proxy.getProxyUri();
        TeleportLog.info(
                this.getClass().getSimpleName(),
                "Changed manifest URI: "+uri.toString()
        );
        return uri;
    }

    public void start() throws SdkException {
        try {
            if (scriptLoader == null) {
                throw new SdkException(
                        "TeleportSDK not initialized." +
                                " Call method TeleportSDK.init()");
            }

            final String scriptUrl = scriptLoader.getScriptUrl();
            if (webBridge == null) {
                throw new SdkException(
                        "Api key not must be null or empty");
            }
            // The proxy must be up before the script runs, so the bridge never loads without a
            // local server behind it.
            started = startProxy();
            if (!started) {
                throw new SdkException(
                        "Can`t start http proxy"
                );
            }
            webBridge.evaluate(scriptUrl);
            if (pixelSender != null) {
                pixelSender.send();
            }
            if (statAggregator != null) {
                statAggregator.setStartTime(System.currentTimeMillis());
            }
            running = true;
        } catch (TeleportException e) {
            throw new SdkException("WebView must have version 58 or newer");
        } catch (IOException e) {
            throw new SdkException(e.getMessage());
        }
    }

    public void setPlayerListener(PlaybackListener listener) {
        if (webBridge != null) {
            this.playerListener = listener;
            webBridge.setPlaybackListener(listener);
        }
    }

    public void setLoaderListener(LooperBoundSource listener) {
        // webBridge is non-null only when the constructor built every component, so the check also
        // guards loader.
        if (webBridge != null) {
            loader.setLoaderListener(listener);
        }
    }

    public void setEventListener(UrlCleaner callback) {
        if (webBridge != null) {
            webBridge.setUrlCleaner(callback);
        }
    }

    public void setP2pMode(P2pMode mode) {
        if (webBridge != null) {
            webBridge.setP2pMode(mode);
        }
    }

    /**
     * Stops the proxy first so no new requests reach the loader, then the loader and the bridge.
     */
    public void stop() {
        if (proxy != null) {
            proxy.stop();
        }
        started = false;
        if (webBridge != null) {
            loader.stop();
            webBridge.stop();
        }
    }
}
