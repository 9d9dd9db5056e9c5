/*
 * Robolectric tests of the HLS and DASH playlist sources. Each test feeds playlist text with the
 * URI it was fetched from, then looks segments up by their request path. The HLS tests check which
 * headers and tags are rejected, how variant bandwidth and media types reach the segments, and how
 * durations are derived. The DASH tests check template and BaseURL resolution, and how long an
 * earlier manifest keeps answering after a re-parse.
 */
package com.dorsaren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.core.playlist.dash.DashPlaylistSource;
import com.dorsaren.hls.error.MissingSegmentException;
import com.dorsaren.hls.error.PlaylistHeaderException;
import com.dorsaren.hls.error.PlaylistParseException;
import com.dorsaren.hls.playlist.HlsPlaylistHandler;
import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.TrackType;
import com.dorsaren.model.VideoQuality;
import com.dorsaren.quality.QualityMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Passes the text as the response body and uri as the fetch address, which relative lines
     * resolve against. getBytes uses the platform charset, which gives the same bytes for these
     * ASCII inputs.
     */
    private static void parse(PlaylistSource source, String text, String uri) throws IOException {
        source.parsePlaylist(new ByteArrayInputStream(text.getBytes()), Uri.parse(uri));
    }

    /**
     * Looks a segment up by its path only, the way a player request reaching the proxy arrives.
     */
    private static MediaTrack segment(PlaylistSource source, String path) {
        return source.getSegment(ResourceKey.fromPath(path));
    }

    @Test
    public void hlsPlaylistsAreCheckedAndSegmentsCarryTheirVariantAndDuration() throws Exception {
        String master = "https://origin.test/hls/master.m3u8";
        HlsPlaylistHandler hls = new HlsPlaylistHandler("http://localhost:2000", Uri.parse(master));
        // Media lines with no #EXTM3U header are expected to fail as a header error, reported as
        // the cause of an IOException.
        assertTrue(assertThrows(IOException.class, () -> parse(hls, "#EXTINF:2,\na.ts\n", master))
                .getCause() instanceof PlaylistHeaderException);
        assertTrue(assertThrows(IOException.class, () -> parse(hls, "", master))
                .getCause() instanceof PlaylistHeaderException);
        // A header followed by a bare URI line, with no EXTINF or STREAM-INF tag before it, is
        // expected to fail as a parse error.
        assertTrue(assertThrows(IOException.class, () -> parse(hls, "#EXTM3U\na.ts\n", master))
                .getCause() instanceof PlaylistParseException);
        // A STREAM-INF with a resolution but no bandwidth is also expected to fail as a parse
        // error.
        assertTrue(assertThrows(IOException.class, () -> parse(hls, "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=1x1\na.m3u8\n", master))
                .getCause() instanceof PlaylistParseException);

        parse(hls, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=640000,RESOLUTION=640x360\nlow/index.m3u8\n", master);
        assertEquals(Uri.parse("https://origin.test/hls/low/index.m3u8"), hls.getUri(ResourceKey.fromPath("/hls/low/index.m3u8")));
        // An unlisted variant gives null from getUri. An unlisted segment instead throws, as the
        // last line of this test shows.
        assertEquals(null, hls.getUri(ResourceKey.fromPath("/hls/high/index.m3u8")));
        // seg0.ts has no EXTINF, so the test expects its duration to be the target duration, 6.
        // seg1.ts takes its own 2.5.
        parse(hls, "#EXTM3U\n#EXT-X-TARGETDURATION:6\nseg0.ts\n#EXTINF:2.5,\nseg1.ts\n", "https://origin.test/hls/low/index.m3u8");
        MediaTrack first = segment(hls, "/hls/low/seg0.ts");
        assertEquals("https://origin.test/hls/low/seg0.ts", first.getUrl());
        assertEquals(6f, first.getDuration(), 0);
        // The bitrate comes from the variant's BANDWIDTH, and the 640x360 variant is expected to
        // map to Q360P.
        assertEquals(640000, first.getBitrate());
        assertEquals(VideoQuality.Q360P, new QualityMapper().toQuality(first));
        assertEquals(2.5f, segment(hls, "/hls/low/seg1.ts").getDuration(), 0);
        assertThrows(MissingSegmentException.class, () -> segment(hls, "/hls/low/seg9.ts"));
    }

    @Test
    public void hlsMediaTagsTypeTheVariantsAfterThem() throws Exception {
        String master = "https://origin.test/hls/master.m3u8";
        HlsPlaylistHandler hls = new HlsPlaylistHandler("http://localhost:2000", Uri.parse(master));
        // Each EXT-X-MEDIA tag types the variant after it: a.m3u8 follows TYPE=AUDIO and s.m3u8
        // follows TYPE=SUBTITLES. The test expects their segments as AUDIO and CAPTION.
        parse(hls, "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\"\n#EXT-X-STREAM-INF:BANDWIDTH=64000\na.m3u8\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\"\n#EXT-X-STREAM-INF:BANDWIDTH=1000\ns.m3u8\n", master);
        parse(hls, "#EXTM3U\n#EXTINF:4,\na0.ts\n", "https://origin.test/hls/a.m3u8");
        parse(hls, "#EXTM3U\n#EXTINF:4,\ns0.vtt\n", "https://origin.test/hls/s.m3u8");
        assertEquals(TrackType.AUDIO, segment(hls, "/hls/a0.ts").getTrackType());
        assertEquals(TrackType.CAPTION, segment(hls, "/hls/s0.vtt").getTrackType());
        // The numeric code of CAPTION must map back to CAPTION, so a type sent as a code survives
        // the round trip.
        assertEquals(TrackType.CAPTION, TrackType.fromCode(TrackType.CAPTION.code));
    }

    /**
     * Builds a one-representation audio MPD. With timescale 48000 and duration 96000, each segment
     * lasts 96000 / 48000 = 2 s, and %05d pads number 42 to "00042".
     */
    private static String mpd(String id) {
        return "<MPD><Period><AdaptationSet mimeType=\"audio/mp4\">\n<SegmentTemplate media=\"$RepresentationID$/seg-$Number%05d$.m4s\""
                + " initialization=\"$RepresentationID$/init.mp4\" timescale=\"48000\" duration=\"96000\"/>\n"
                + "<Representation id=\"" + id + "\" bandwidth=\"128000\"/>\n</AdaptationSet></Period></MPD>";
    }

    @Test
    public void dashTemplatesMatchNumberedSegmentsAndThePreviousManifestStillAnswers() throws Exception {
        String uri = "https://origin.test/dash/manifest.mpd";
        DashPlaylistSource dash = new DashPlaylistSource("http://localhost:2000", Uri.parse(uri));
        // A body that is not an MPD throws PlaylistParseException directly, not wrapped in an
        // IOException as in the HLS case. Broken XML, as in the next line, throws an IOException.
        assertThrows(PlaylistParseException.class, () -> parse(dash, "<html></html>", uri));
        assertThrows(IOException.class, () -> parse(dash, "<MPD><Period></MPD>", uri));

        parse(dash, mpd("a1"), uri);
        // The path "/dash/a1/seg-00042.m4s" must match the template for representation a1 and
        // resolve against the manifest folder. It carries that representation's 128000 bandwidth
        // and the set's audio mime type.
        MediaTrack track = segment(dash, "/dash/a1/seg-00042.m4s");
        assertEquals("https://origin.test/dash/a1/seg-00042.m4s", track.getUrl());
        assertEquals(2f, track.getDuration(), 0);
        assertEquals(128000, track.getBitrate());
        assertEquals(TrackType.AUDIO, track.getTrackType());
        assertEquals("https://origin.test/dash/a1/init.mp4", segment(dash, "/dash/a1/init.mp4").getUrl());

        // After a re-parse with a2, a1's segments still resolve. After a second re-parse with a3
        // they throw, so only the manifest just before the current one keeps answering.
        parse(dash, mpd("a2"), uri);
        assertEquals("https://origin.test/dash/a1/seg-00043.m4s", segment(dash, "/dash/a1/seg-00043.m4s").getUrl());
        parse(dash, mpd("a3"), uri);
        assertThrows(MissingSegmentException.class, () -> segment(dash, "/dash/a1/seg-00044.m4s"));
    }

    @Test
    public void dashSetBaseUrlsSetMimesPlainRepresentationsAndMediaOnlyTemplatesResolve() throws Exception {
        String uri = "https://origin.test/dash/manifest.mpd";
        DashPlaylistSource dash = new DashPlaylistSource("http://localhost:2000", Uri.parse(uri));
        // The BaseURL at set level is the base for the template of both video representations. The
        // audio representation has only its own relative BaseURL, with no template.
        String text = "<MPD><Period><AdaptationSet>\n<BaseURL>https://cdn.test/dash/</BaseURL>\n"
                + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\"/>\n<Representation id=\"v1\" mimeType=\"video/mp4\"/>\n"
                + "<Representation id=\"v2\" mimeType=\"video/mp4\"/>\n</AdaptationSet>\n<AdaptationSet mimeType=\"audio/mp4\">\n"
                + "<Representation id=\"a\"><BaseURL>a.mp4</BaseURL></Representation>\n</AdaptationSet></Period></MPD>";
        byte[] out = new byte[1000];
        // parsePlaylist returns the rewritten manifest as a stream. Only the scheme and authority
        // of the absolute BaseURL become the proxy address, and "/dash/" stays.
        int n = dash.parsePlaylist(new ByteArrayInputStream(text.getBytes()), Uri.parse(uri)).read(out);
        assertTrue(new String(out, 0, n).contains("<BaseURL>http://localhost:2000/dash/</BaseURL>"));
        MediaTrack track = segment(dash, "/dash/v2/7.m4s");
        // The segment URL still uses the original cdn.test base, not the proxy address written
        // into the manifest.
        assertEquals("https://cdn.test/dash/v2/7.m4s", track.getUrl());
        assertEquals(TrackType.VIDEO, track.getTrackType());
        // The relative "a.mp4" has no absolute base around it, so it resolves against the
        // manifest's own folder.
        assertEquals("https://origin.test/dash/a.mp4", segment(dash, "/dash/a.mp4").getUrl());
    }
}
