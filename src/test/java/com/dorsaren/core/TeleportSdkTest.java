/*
 * End-to-end Robolectric tests of TeleportSdk against a local TlsOrigin that serves the
 * origin.test URLs. setUp routes the playlists and segments and calls init. startSdk builds and
 * starts the SDK with a rate listener. Reflection helpers reach the private web bridge, so the
 * tests can call its JavaScript interfaces as the relay script would and read the JavaScript the
 * SDK last evaluated. get sends real HTTP requests to the proxy. waitFor polls while running
 * main-looper tasks, because much of the work finishes on background threads or posted main-thread
 * tasks.
 */
package com.dorsaren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;


import com.dorsaren.TlsOrigin;
import com.dorsaren.callback.LooperBoundSource;
import com.dorsaren.core.model.stats.DownloadRecord;
import com.dorsaren.core.model.stats.DownloadStatSegment;
import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.jsbridge.ConfigJsInterface;
import com.dorsaren.jsbridge.DownloadStatJsInterface;
import com.dorsaren.jsbridge.DurationJsInterface;
import com.dorsaren.jsbridge.InitJsInterface;
import com.dorsaren.jsbridge.PeerJsInterface;
import com.dorsaren.jsbridge.SegmentJsInterface;
import com.dorsaren.jsbridge.SegmentTypeJsInterface;
import com.dorsaren.jsbridge.ServerJsInterface;
import com.dorsaren.jsbridge.UrlJsInterface;
import com.dorsaren.model.P2pMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TeleportSdkTest {
    /**
     * A user agent reporting Chrome 120, so start passes its WebView version check. setUp installs
     * it before every test, which also undoes the old agent one test sets.
     */
    public static final String CHROME = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * The single variant is an absolute origin URL, so the proxy must rewrite its host.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720\n"
            + "https://origin.test/hls/v720.m3u8\n";
    /**
     * seg1 is absolute and seg2 is relative. The proxy tests expect only the absolute line to
     * change.
     */
    static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:4.5,\n"
            + "https://origin.test/hls/seg1.ts\n#EXTINF:4.0,\nseg2.ts\n";

    private final Context context = org.robolectric.RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private TlsOrigin origin;
    private TeleportSdk sdk;
    /**
     * Returned by the loader listener's getRate. It stays 0 except in the relay test, where 10
     * shows up as the last loadSegment argument.
     */
    private float rate = 0;

    @Before
    public void setUp() throws Exception {
        // The origin binds localhost:443, so tearDown must stop it, or the next test's origin
        // could not bind the same port.
        origin = new TlsOrigin();
        RoboWebSettings.setDefaultUserAgentOverride(CHROME);
        origin.route("/hls/master.m3u8", 200, MASTER);
        origin.route("/hls/v720.m3u8", 200, MEDIA);
        origin.route("/hls/seg1.ts", 200, "cdn-bytes-1");
        origin.route("/hls/seg2.ts", 200, "cdn-bytes-2");
        origin.route("/hls/other.ts", 200, "origin-bytes");
        origin.route("/hls/moved.m3u8", 302, "", "Location", "https://origin.test/hls/master.m3u8");
        // Runs init before each test, so start finds a script loader. With no script route yet,
        // the origin answers 404 here.
        TeleportSdk.init(context);
    }

    @After
    public void tearDown() {
        // A test that has already stopped its SDK sets sdk to null, so stop is not called twice.
        if (sdk != null) sdk.stop();
        origin.stop();
    }

    /**
     * getLooper returns null, and rate is read through getRate on each call. Idling the main
     * looper after start runs the posted work, such as loading the page into the WebView, before
     * the caller asserts.
     */
    private TeleportSdk startSdk() throws Exception {
        sdk = new TeleportSdk("KEY");
        sdk.setLoaderListener(new LooperBoundSource() {
            @Override
            public float getRate() {
                return rate;
            }

            @Override
            public Looper getLooper() {
                return null;
            }
        });
        sdk.start();
        shadowOf(Looper.getMainLooper()).idle();
        return sdk;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so the loop climbs
     * superclasses. It rethrows NoSuchFieldException once Object has been tried.
     */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    private ShadowWebView webView() throws Exception {
        return shadowOf((WebView) field(field(sdk, "webBridge"), "webView"));
    }

    /**
     * The cast is unchecked, so the wrong type parameter fails with ClassCastException where the
     * result is used.
     */
    private <T> T js(String name) throws Exception {
        return (T) webView().getJavascriptInterface(name);
    }

    /** Plays the relay script's start: the page finishes loading and the script reports ready. */
    private void scriptReady() throws Exception {
        // The page-finished callback comes first and the init callback second, as the relay script
        // reports them. The final idle runs whatever the SDK posts in response.
        WebView view = (WebView) field(field(sdk, "webBridge"), "webView");
        webView().getWebViewClient().onPageFinished(view, "http://relay");
        this.<InitJsInterface>js("ScriptInitInterface").onInitializationComplete();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the status and body as one string, e.g. "200 cdn-bytes-1". Status 400 and up reads
     * the error stream, which may be null, hence the null check in the loop. A closed proxy throws
     * ConnectException from getResponseCode.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(20000);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; in != null && (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return c.getResponseCode() + " " + out.toString("UTF-8");
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so posted
     * callbacks can make the condition true. The final assert fails the test if it never does.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initDownloadsTheScriptOnlyWhenItsEtagChanges() throws Exception {
        // The test expects init to send a HEAD for this path and a GET only when the ETag differs
        // from the one stored under "ETag" in "app_prefferences".
        String script = "/stable/script.js";
        origin.route(script, 200, "// v1", "ETag", "v1");
        TeleportSdk.init(context);
        android.content.SharedPreferences prefs = context.getSharedPreferences("app_prefferences", 0);
        waitFor(() -> "v1".equals(prefs.getString("ETag", "")));
        assertTrue(origin.requests.contains("HEAD " + script));
        assertTrue(origin.requests.contains("GET " + script));

        // Same ETag: waits for the HEAD, then gives a GET 300 ms to appear, and expects none.
        origin.requests.clear();
        TeleportSdk.init(context);
        waitFor(() -> origin.requests.contains("HEAD " + script));
        Thread.sleep(300);
        assertFalse(origin.requests.contains("GET " + script));

        // A new ETag triggers a download to teleport.js in the files folder. ScriptManager then
        // reports that file as the script URL.
        origin.route(script, 200, "// v2", "ETag", "v2");
        TeleportSdk.init(context);
        waitFor(() -> "v2".equals(prefs.getString("ETag", "")));
        String downloaded = "file://" + context.getFilesDir().getAbsolutePath() + "/teleport.js";
        waitFor(() -> downloaded.equals(new ScriptManager(context).getScriptUrl()));

        // an error answer to the download keeps the script and ETag already stored
        origin.requests.clear();
        origin.route(script, 500, "broken", "ETag", "v3");
        TeleportSdk.init(context);
        waitFor(() -> origin.requests.contains("GET " + script));
        waitFor(() -> downloaded.equals(new ScriptManager(context).getScriptUrl()));
        // After the 500 answer, the stored ETag and file content must still be v2, not v3 or
        // "broken".
        assertEquals("v2", prefs.getString("ETag", ""));
        assertEquals("// v2", new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), "teleport.js").toPath())));
        startSdk();
        // The page loaded into the WebView must reference the downloaded file, not the bundled
        // asset.
        String page = webView().getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("src=\"file://" + context.getFilesDir().getAbsolutePath() + "/teleport.js\""));
    }

    @Test
    public void startRefusesWithoutInitWithoutKeyAndOnAnOldWebView() throws Exception {
        // Clears the static scriptLoader to act as if init never ran, then restores it. The
        // keyless case can then fail on the key check and not on init.
        Field loader = TeleportSdk.class.getDeclaredField("scriptLoader");
        loader.setAccessible(true);
        Object saved = loader.get(null);
        loader.set(null, null);
        assertStartFails(new TeleportSdk(""), "not initialized");
        loader.set(null, saved);
        TeleportSdk keyless = new TeleportSdk("");
        assertStartFails(keyless, "Api key");
        keyless.stop();
        // An Android 4.4 user agent must make start fail the WebView version check.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 4.4) AppleWebKit/534.30 Version/4.0 Mobile Safari/534.30");
        sdk = new TeleportSdk("KEY");
        assertStartFails(sdk, "WebView must have version 58");
    }

    /**
     * fail() throws AssertionError, not SdkException, so a start that does not throw escapes the
     * catch and fails the test.
     */
    private static void assertStartFails(TeleportSdk sdk, String message) {
        try {
            sdk.start();
            fail();
        } catch (SdkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void rewriteManifestUriPointsHlsAndDashAtTheProxy() throws Exception {
        Uri hls = Uri.parse("https://origin.test/hls/master.m3u8?token=1");
        sdk = new TeleportSdk("KEY");
        // Before start there is no proxy, so the URI comes back unchanged.
        assertEquals(hls, sdk.rewriteManifestUri(hls));
        startSdk();
        String page = webView().getLastLoadDataWithBaseURL().data;
        // With no downloaded script stored in this test, the page loads the one bundled in assets.
        assertTrue(page, page.contains("<script src=\"file:///android_asset/teleport.js\">"));
        // the zero-pixel stat goes out once on start
        waitFor(() -> origin.requests.stream().anyMatch(r -> r.startsWith("GET /android/KEY")));

        // Only the scheme, host and port change, to a local port of 2000 or more. The path and
        // query pass through unchanged.
        Uri proxied = sdk.rewriteManifestUri(hls);
        assertEquals("http", proxied.getScheme());
        assertEquals("localhost", proxied.getHost());
        assertTrue(proxied.getPort() >= 2000);
        assertEquals("/hls/master.m3u8", proxied.getPath());
        assertEquals("token=1", proxied.getQuery());
        scriptReady();
        Uri dash = sdk.rewriteManifestUri(Uri.parse("https://origin.test/dash/manifest.mpd"));
        // The DASH manifest gets the same authority as the HLS one, so one proxy port serves both
        // kinds.
        assertEquals("localhost:" + proxied.getPort(), dash.getEncodedAuthority());
        try {
            // A URI that is neither an HLS nor a DASH manifest is rejected with
            // IllegalArgumentException.
            sdk.rewriteManifestUri(Uri.parse("https://origin.test/video.mp4"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The last evaluated call is still the DASH registration, so the rejected URI added no
        // script call.
        assertEquals("registManifest(\"https://origin.test/dash/manifest.mpd\");", webView().getLastEvaluatedJavascript());
        sdk.setP2pMode(P2pMode.FULL);
        shadowOf(Looper.getMainLooper()).idle();
        // P2pMode.FULL reaches the script as the string "3".
        assertEquals("setPeeringMode(\"3\");", webView().getLastEvaluatedJavascript());
    }

    @Test
    public void proxyServesRewrittenHlsPlaylistsAndSegmentsFromTheCdn() throws Exception {
        startSdk();
        String base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/hls/master.m3u8")).getEncodedAuthority();
        // The absolute variant line in the master now points at the proxy base.
        assertEquals("200 #EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720\n" + base + "/hls/v720.m3u8\n",
                get(base + "/hls/master.m3u8"));
        assertEquals("200 #EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:4.5,\n" + base + "/hls/seg1.ts\n#EXTINF:4.0,\nseg2.ts\n",
                get(base + "/hls/v720.m3u8"));
        // With rate 0, segments come straight from the CDN, and the bytes pass through unchanged.
        assertEquals("200 cdn-bytes-1", get(base + "/hls/seg1.ts"));
        assertEquals("200 cdn-bytes-2", get(base + "/hls/seg2.ts"));
        // a segment no playlist lists goes straight to the origin
        assertEquals("200 origin-bytes", get(base + "/hls/other.ts?a=1&b=2"));
        // The query reaches the origin raw, in the same order.
        assertTrue(origin.requests.toString(), origin.requests.contains("GET /hls/other.ts?a=1&b=2"));
        // an origin error answers the manifest request with an error and its message, and frees the connection
        origin.route("/hls/missing.m3u8", 404, "not here");
        assertTrue(get(base + "/hls/missing.m3u8").startsWith("500 "));
        okhttp3.ConnectionPool pool = com.dorsaren.core.http.HttpClients.getClient().connectionPool();
        // All pooled connections must return to idle, which shows the failed response body was
        // released.
        waitFor(() -> pool.connectionCount() == pool.idleConnectionCount());

        // The proxy follows the 302 and serves the master body, rewritten against its own base.
        base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/hls/moved.m3u8")).getEncodedAuthority();
        assertTrue(get(base + "/hls/moved.m3u8").contains(base + "/hls/v720.m3u8"));
        assertTrue(origin.requests.toString(), origin.requests.contains("GET /hls/master.m3u8"));

        // a relative redirect still leaves an absolute base for segments no playlist lists
        origin.route("/hls/relative.m3u8", 302, "", "Location", "master.m3u8");
        base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/hls/relative.m3u8")).getEncodedAuthority();
        assertTrue(get(base + "/hls/relative.m3u8").contains(base + "/hls/v720.m3u8"));
        assertEquals("200 origin-bytes", get(base + "/hls/other.ts"));
    }

    @Test
    public void proxyServesRewrittenDashManifestAndTemplateSegments() throws Exception {
        String mpd = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\">\n"
                + "<BaseURL>https://origin.test/dash/</BaseURL>\n<Period>\n<AdaptationSet mimeType=\"video/mp4\">\n"
                + "<SegmentTemplate media=\"$RepresentationID$/seg-$Number$.m4s\" initialization=\"$RepresentationID$/init.mp4\" timescale=\"1000\" duration=\"4000\"/>\n"
                + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
                + "</AdaptationSet>\n</Period>\n</MPD>";
        origin.route("/dash/manifest.mpd", 200, mpd);
        origin.route("/dash/v1/seg-7.m4s", 200, "dash-segment");
        startSdk();
        String base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/dash/manifest.mpd")).getEncodedAuthority();
        assertEquals("200 " + mpd.replace("https://origin.test", base) + "\n", get(base + "/dash/manifest.mpd"));
        assertEquals("200 dash-segment", get(base + "/dash/v1/seg-7.m4s"));
    }

    @Test
    public void segmentsAboveTheBufferSettingGoThroughTheRelayScriptAndFallBackToTheCdn() throws Exception {
        // Rate 10 puts segments above the buffer setting, so they are offered to the relay script.
        rate = 10;
        startSdk();
        // Fetching both playlists first makes seg1 and seg2 known segments with their bitrate and
        // duration.
        String base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/hls/master.m3u8")).getEncodedAuthority();
        get(base + "/hls/master.m3u8");
        get(base + "/hls/v720.m3u8");
        // before the script is ready the segment comes from the CDN, and the script is asked to check in
        assertEquals("200 cdn-bytes-1", get(base + "/hls/seg1.ts"));
        shadowOf(Looper.getMainLooper()).idle();
        // The script is not ready yet, so the segment comes from the CDN and the SDK asks the
        // script to report in.
        assertEquals("checkTeleportInitialized();", webView().getLastEvaluatedJavascript());

        scriptReady();
        String url = "https://origin.test/hls/seg1.ts";
        CompletableFuture<String> relayed = requestAndWaitForScript(base + "/hls/seg1.ts", url);
        // The arguments are the segment URL, the variant's 1280000 bandwidth, type code 128,
        // duration 5 and rate 10.0. The 4.5 s EXTINF arrives as 5, matching what DurationInterface
        // returns.
        assertEquals("loadSegment(\"" + url + "\",1280000,128,5,10.0);", webView().getLastEvaluatedJavascript());
        assertEquals(5, this.<DurationJsInterface>js("DurationInterface").getDuration(url));
        assertEquals(128, this.<SegmentTypeJsInterface>js("SegmentTypeGetterInterface").getSegmentType(url));
        // A URL with no pending request gives duration 0.
        assertEquals(0, this.<DurationJsInterface>js("DurationInterface").getDuration("unknown"));
        this.<SegmentJsInterface>js("SegmentLoadedInterface").returnSegment(url, "peer-bytes".getBytes());
        // Bytes returned by the script become the player's response body.
        assertEquals("200 peer-bytes", relayed.get());

        // A script error and an empty returned segment both fall back to the CDN bytes.
        CompletableFuture<String> failed = requestAndWaitForScript(base + "/hls/seg1.ts", url);
        this.<SegmentJsInterface>js("SegmentLoadedInterface").errorRequestSegment(url, "no peers");
        assertEquals("200 cdn-bytes-1", failed.get());
        CompletableFuture<String> empty = requestAndWaitForScript(base + "/hls/seg1.ts", url);
        this.<SegmentJsInterface>js("SegmentLoadedInterface").returnSegment(url, new byte[0]);
        assertEquals("200 cdn-bytes-1", empty.get());

        // a CDN answer cut short still ends the player's response
        String cut = "https://origin.test/hls/seg2.ts";
        // The declared length of 100 exceeds the 11-byte body, so the CDN response ends early. The
        // player's response must still complete, within the 10 s bound.
        origin.route("/hls/seg2.ts", 200, "cdn-bytes-2", "Content-Length", "100");
        CompletableFuture<String> partial = requestAndWaitForScript(base + "/hls/seg2.ts", cut);
        this.<SegmentJsInterface>js("SegmentLoadedInterface").errorRequestSegment(cut, "no peers");
        assertEquals("200 cdn-bytes-2", partial.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** Requests a segment as the player does and waits until the SDK has handed it to the script. */
    private CompletableFuture<String> requestAndWaitForScript(String url, String segment) throws Exception {
        // sessions is keyed by segment URL. The request runs on another thread because get blocks
        // until the script answers.
        java.util.Map<?, ?> sessions = (java.util.Map<?, ?>) field(field(sdk, "webBridge"), "sessions");
        CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> {
            try {
                return get(url);
            } catch (Exception e) {
                return e.toString();
            }
        });
        // Also stops waiting if the request has already finished, e.g. by falling back to the CDN.
        // The idle then evaluates the posted loadSegment call.
        waitFor(() -> sessions.containsKey(segment) || result.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void scriptCallbacksReachTheListenerTheConfigAndTheUrlCleaner() throws Exception {
        // The SDK is never started here. The callbacks are driven straight through the bridge's
        // interfaces.
        sdk = new TeleportSdk("KEY");
        // The event listener is the URL cleaner: host plus path, with the query dropped.
        sdk.setEventListener(uri -> uri.getHost() + uri.getPath());
        sdk.setPlayerListener(new PlaybackListener() {
            public void onSegment(DownloadStatSegment stat) {
                events.add("segment " + stat.getResult().getDeliveryType() + " " + stat.getResult().getPeerId()
                        + " " + stat.getResult().getSize() + " " + stat.getTimings().getTotalTime());
            }

            public void onData(DownloadRecord stat) {
                events.add("upload " + stat.getResult().getDeliveryType() + " " + stat.getTime());
            }

            public void onState(P2pMode state) {
                events.add("state " + state);
            }

            public void onMessage(String message) {
                events.add("server " + message);
            }

            public void onError(Throwable e) {
                events.add("error");
            }

            // Peer open and close are expected to arrive through onWarning and onDebug, so they
            // are recorded as "open" and "close".
            public void onWarning(String message) {
                events.add("open " + message);
            }

            public void onDebug(String message) {
                events.add("close " + message);
            }
        });
        String result = "\"result\":{\"sourceId\":\"PDN\",\"targetId\":\"peer-7\",\"segmentId\":\"s1\",\"size\":3000,"
                + "\"waitTimeout\":1,\"flags\":2,\"downloadTimeout\":3,\"haves\":4,\"connected\":true,\"swarmSize\":5,\"mode\":3}";
        String timings = "\"timings\":{\"req_start\":100,\"ttfinish\":1,\"tthave\":2,\"ttlb\":3,\"ttsent\":4,\"ttfb\":5}";
        String request = "\"request\":{\"url\":\"u\",\"uri\":\"i\",\"quality\":1,\"duration\":4,\"type\":1,\"bufferSize\":7}";
        DownloadStatJsInterface stats = js("StatSegmentInterface");
        // A full stat gives one segment event: PDN, peer-7, size 3000, total time 3.
        stats.segmentDownloaded("{\"timestamp\":42," + result + "," + timings + "," + request + "}");
        // A stat with no request part produces no event; the expected list holds one segment
        // entry.
        stats.segmentDownloaded("{\"timestamp\":42," + result + "," + timings + "}");
        stats.segmentUploaded("{\"timestamp\":43," + result.replace("PDN", "CDN") + "," + timings + "}");
        this.<PeerJsInterface>js("PeeringInterface").peerOpenConnection("peer-7");
        this.<PeerJsInterface>js("PeeringInterface").peerCloseConnection("peer-7");
        this.<PeerJsInterface>js("PeeringInterface").peeringModeChanged(1);
        // An empty server id produces no event; only "srv-1" appears.
        this.<ServerJsInterface>js("ServerConnectedInterface").onServerConnected("");
        this.<ServerJsInterface>js("ServerConnectedInterface").onServerConnected("srv-1");
        assertEquals("[segment PDN peer-7 3000 3, upload CDN 43, open peer-7, close peer-7, state DOWNLOAD, server srv-1]",
                events.toString());
        // an empty segment is an error only, and the next segment is still handed on
        List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A SegmentJsInterface built directly with its own listener, so results can be checked
        // apart from the SDK.
        SegmentJsInterface segments = new SegmentJsInterface(new com.dorsaren.a.webview.ResultListener() {
            public void onResult(com.dorsaren.model.SegmentData data) {
                results.add("result " + data.getUrl());
            }

            public void onError(String id) {
                results.add("error " + id);
            }
        });
        segments.returnSegment("s1", new byte[0]);
        segments.returnSegment("s2", new byte[]{1});
        // Results arrive asynchronously, so the test waits for s2. The expected list shows the
        // empty s1 became an error and did not stop s2.
        waitFor(() -> results.contains("result s2"));
        assertEquals("[error s1, result s2]", results.toString());
        assertEquals("cdn.test/a/b.m3u8",
                this.<UrlJsInterface>js("UrlCleanerInterface").cleanUrl("https://cdn.test/a/b.m3u8?token=9"));

        ConfigJsInterface config = js("ConfigUpdateInterface");
        // A non-numeric value and a config without the key are both ignored, so the setting stays
        // 5.0. A numeric 12.5 is applied.
        config.onConfigUpdated("{\"bypassBufferSize\":\"fast\"}");
        config.onConfigUpdated("{\"other\":1}");
        assertEquals(5.0f, ((com.dorsaren.setting.FloatSetting) field(sdk, "config")).getValue(), 0);
        config.onConfigUpdated("{\"bypassBufferSize\":12.5}");
        assertEquals(12.5f, ((com.dorsaren.setting.FloatSetting) field(sdk, "config")).getValue(), 0);
    }

    @Test
    public void stopClosesTheProxyAndDisposesTheScript() throws Exception {
        startSdk();
        scriptReady();
        String base = "http://" + sdk.rewriteManifestUri(Uri.parse("https://origin.test/hls/master.m3u8")).getEncodedAuthority();
        sdk.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // stop must tell the script to dispose and close the proxy, so a request to the old base
        // is refused.
        assertEquals("disposeTeleport();", webView().getLastEvaluatedJavascript());
        try {
            get(base + "/hls/master.m3u8");
            fail();
        } catch (ConnectException expected) {
        }
        // Clearing sdk keeps tearDown from stopping it a second time.
        sdk = null;
    }
}
