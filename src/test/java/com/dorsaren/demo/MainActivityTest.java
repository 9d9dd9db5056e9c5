/*
 * Tests the main activity end to end under Robolectric, from the application class to the playback
 * URL served by the SDK's local proxy. Each test builds a fresh activity in setUp with the Chrome
 * user agent, and tearDown pauses it so that the player and the proxy stop. Private fields are
 * read through TeleportSdkTest.field. Statistics and peer events enter through the JavaScript
 * interfaces registered on the SDK's WebView; the looper is idled so that their posted UI updates
 * reach the list and the chart.
 */
package com.dorsaren.demo;

import static com.dorsaren.core.TeleportSdkTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorsaren.TlsOrigin;
import com.dorsaren.core.TeleportSdkTest;
import com.dorsaren.demo.activities.MainActivity;
import com.dorsaren.demo.ui.custom_peering_graph.ChartSeries;
import com.dorsaren.demo.ui.custom_peering_graph.CustomPeeringGraph;
import com.dorsaren.jsbridge.DownloadStatJsInterface;
import com.dorsaren.jsbridge.PeerJsInterface;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The user agent is set before the activity is built, so the SDK's WebView starts with it.
        RoboWebSettings.setDefaultUserAgentOverride(TeleportSdkTest.CHROME);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Pausing releases the player and stops the proxy, as the first test checks, so no port
        // stays open after a test.
        controller.pause();
    }

    private SimpleExoPlayer player() throws Exception {
        return (SimpleExoPlayer) field(activity, "player");
    }

    @Test
    public void appStartsAndThePlayerGetsTheSdkUrlAndBothStopOnPause() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        SimpleExoPlayer player = player();
        Uri uri = player.getCurrentMediaItem().playbackProperties.uri;
        // The player's URL points to the local proxy on its chosen port; the socket connect proves
        // the proxy is listening.
        assertEquals("http://localhost:" + uri.getPort() + "/hls/video.m3u8", uri.toString());
        new Socket("localhost", uri.getPort()).close();

        // After a pause the player is released and connections to the proxy's port are refused.
        controller.pause();
        assertTrue((boolean) field(player, "playerReleased"));
        try {
            new Socket("localhost", uri.getPort()).close();
            throw new AssertionError("proxy still running");
        } catch (ConnectException expected) {
        }
        controller.resume();
        // Resuming builds a new player rather than reusing the released one.
        assertNotSame(player, player());
    }

    @Test
    public void theDemoPlayerFetchesASegmentOfTheStreamThroughTheProxy() throws Exception {
        TlsOrigin origin = new TlsOrigin();
        try {
            // Serves a master playlist with a single variant, a media playlist with one 4 s
            // segment, and the segment itself.
            origin.route("/hls/video.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n");
            origin.route("/hls/low.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
            origin.route("/hls/seg0.ts", 200, "segment-bytes");
            // a fresh start, as the app starts: the loader listener is installed before any player
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Polls for up to 100 rounds of 100 ms on the looper clock plus 50 ms of real time,
            // stopping as soon as the origin has seen the segment request.
            for (int i = 0; i < 100 && !origin.requests.contains("GET /hls/seg0.ts"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // The full request log is the failure message, so a failing run shows how far loading
            // got.
            assertTrue(origin.requests.toString(), origin.requests.contains("GET /hls/seg0.ts"));
        } finally {
            origin.stop();
        }
    }

    @Test
    public void refreshRestartsPlaybackWithANewPlayer() throws Exception {
        SimpleExoPlayer player = player();
        // Refresh releases the old player and starts a new one on the same playlist path.
        activity.findViewById(R.id.refreshButton).performClick();
        assertNotSame(player, player());
        assertTrue((boolean) field(player, "playerReleased"));
        assertEquals("/hls/video.m3u8", player().getCurrentMediaItem().playbackProperties.uri.getPath());
    }

    @Test
    public void playerErrorsRestartOnALiveWindowAndToastOnHttp() throws Exception {
        SimpleExoPlayer player = player();
        // An IO error that is neither HTTP nor behind-live-window keeps the player and shows no
        // toast.
        activity.onPlayerError(ExoPlaybackException.createForSource(new IOException("other")));
        assertSame(player, player());
        assertEquals(0, ShadowToast.shownToastCount());

        // An HTTP source error shows a toast but keeps the player.
        activity.onPlayerError(ExoPlaybackException.createForSource(new HttpDataSource.HttpDataSourceException(
                "404", new DataSpec(Uri.parse("http://localhost/")), HttpDataSource.HttpDataSourceException.TYPE_OPEN)));
        assertEquals("Http source error", ShadowToast.getTextOfLatestToast());
        assertSame(player, player());

        // Falling behind the live window restarts playback with a new player.
        activity.onPlayerError(ExoPlaybackException.createForSource(new BehindLiveWindowException()));
        assertNotSame(player, player());
    }

    /**
     * Builds one statistics event as JSON. source is the origin (PDN or CDN), peer is the other
     * side's id, and size is in bytes. The request object is optional. Time to last byte is fixed
     * at 1000 ms, so a speed works out as bytes times 8 per second.
     */
    private static String segment(String source, String peer, int size, String time, boolean request) {
        return "{\"timestamp\":" + time + ",\"result\":{\"sourceId\":\"" + source + "\",\"targetId\":\"" + peer
                + "\",\"segmentId\":\"s\",\"size\":" + size + ",\"waitTimeout\":0,\"flags\":0,\"downloadTimeout\":0,"
                + "\"haves\":0,\"connected\":true,\"swarmSize\":1,\"mode\":3},\"timings\":{\"req_start\":0,"
                + "\"ttfinish\":0,\"tthave\":0,\"ttlb\":1000,\"ttsent\":0,\"ttfb\":0}"
                + (request ? ",\"request\":{\"url\":\"u\",\"uri\":\"u\",\"quality\":1,\"duration\":4,\"type\":1,\"bufferSize\":1}" : "")
                + "}";
    }

    @Test
    public void statEventsReachTheStatListAndTheChart() throws Exception {
        WebView webView = (WebView) field(field(field(activity, "sdk"), "webBridge"), "webView");
        DownloadStatJsInterface stats = (DownloadStatJsInterface) shadowOf(webView).getJavascriptInterface("StatSegmentInterface");
        PeerJsInterface peers = (PeerJsInterface) shadowOf(webView).getJavascriptInterface("PeeringInterface");
        // Peer-1 sends 2 MB, the CDN sends 1 MB with no peer, and 1 MB is uploaded to peer-1.
        // Peers 2 and 3 connect, and peer 3 then disconnects after the first idle.
        stats.segmentDownloaded(segment("PDN", "peer-1", 2097152, "1000", true));
        stats.segmentDownloaded(segment("CDN", "", 1048576, "2000", true));
        stats.segmentUploaded(segment("PDN", "peer-1", 1048576, "3000", false));
        peers.peerOpenConnection("peer-2");
        peers.peerOpenConnection("peer-3");
        shadowOf(Looper.getMainLooper()).idle();
        peers.peerCloseConnection("peer-3");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound directly through the adapter, without layout, so all
            // rows are read whatever the screen size.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.add(text(holder.itemView, R.id.peer_id_text) + " " + text(holder.itemView, R.id.peer_download_size_text)
                    + " " + text(holder.itemView, R.id.peer_download_speed_text) + " " + text(holder.itemView, R.id.peer_upload_size_text));
        }
        // Peer-1 has 2097152 B = 2.00 MB; 2097152 × 8 bits in 1000 ms gives 16.78 Mbps; its upload
        // is 1.00 MB. Peer-2 shows zeros, peer-3 is gone, and the CDN download has no row.
        assertEquals("[peer-1 2.00 MB 16.78 Mbps 1.00 MB, peer-2 0 MB 0 Mbps 0 MB]", rows.toString());

        View chart = activity.findViewById(R.id.peering_graph_view);
        assertEquals(4, ((ChartSeries) field(chart, "cdnSeries")).getPoints().size());
        // The 1 MB from the CDN gives a total of 1.0, while the 1 MB upload is counted as -1.0.
        // maxTime is the latest event timestamp, 3000.
        assertEquals(1.0f, (float) field(chart, "cdnTotal"), 0);
        assertEquals(-1.0f, (float) field(chart, "uploadTotal"), 0);
        assertEquals(3000L, (long) field(chart, "maxTime"));

        // the axis steps its labels as the graph steps their values: a seventh of the plot height
        View axis = activity.findViewById(R.id.verticalAxis);
        List<Float> baselines = new ArrayList<>();
        // The canvas records the baseline of each label the axis draws instead of painting it.
        axis.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                baselines.add(y);
            }
        });
        float plotHeight = axis.getHeight() - CustomPeeringGraph.topMargin - CustomPeeringGraph.bottomMargin;
        assertEquals(plotHeight / 7, baselines.get(0) - baselines.get(1), 0.01f);

        // removing every peer announces as many rows as the list then has: the placeholder's
        int[] announced = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                announced[0] -= itemCount;
            }
        });
        peers.peerCloseConnection("peer-1");
        peers.peerCloseConnection("peer-2");
        shadowOf(Looper.getMainLooper()).idle();
        // After all peers are gone only the placeholder row remains, so the removals announced
        // must account for every other row.
        assertEquals(adapter.getItemCount(), announced[0]);
    }

    private static String text(View row, int id) {
        // Reads the text of a child view of a row by its id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
