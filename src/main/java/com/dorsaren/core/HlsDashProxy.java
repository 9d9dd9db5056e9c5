/*
 * Runs a local HTTP server on localhost that stands in for a remote HLS or DASH stream.
 * setSourceUri picks a playlist source from the URL's last path segment, and getProxyUri gives the
 * player the base URI with its scheme and authority swapped for this server. serve routes each
 * request by path. Paths ending in the active manifest extension are fetched through the loader
 * and returned whole. Other paths are looked up as segments and streamed through a pipe that the
 * loader writes to; unknown ones are fetched straight from the base host. start must run before
 * setSourceUri, which reads host, and setSourceUri and updateBaseUri must run before any request
 * arrives.
 */
package com.dorsaren.core;

import android.net.Uri;

import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.core.playlist.dash.DashPlaylistSource;
import com.dorsaren.hls.error.MissingSegmentException;
import com.dorsaren.hls.playlist.HlsPlaylistHandler;
import com.dorsaren.model.MediaTrack;
import com.dorsaren.a.segment.RequestParams;
import com.dorsaren.a.segment.SegmentStreamRequest;
import com.dorsaren.a.segment.UriRequest;
import com.dorsaren.a.segment.UriStreamRequest;
import com.dorsaren.task.callback.RedirectListener;
import com.dorsaren.a.util.CyrillicTransliterator;
import com.dorsaren.a.util.TeleportLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

class HlsDashProxy extends NanoHTTPD implements RedirectListener {
    /**
     * Both patterns are anchored with $, so find() matches only when the path ends in the
     * extension. For example "/live/index.m3u8" matches, while "/live/index.m3u8/seg.ts" does not.
     */
    private static final Pattern hlsPattern = Pattern.compile("(m3u8)$");
    private static final Pattern dashPattern = Pattern.compile("(mpd)$");
    private ResourceLoader loader;
    /**
     * Holds one of the two constants above, and serveManifest compares it by identity to choose
     * the content type.
     */
    private Pattern activePattern;
    private PlaylistSource sourceProvider;
    /**
     * The remote URI that proxied paths resolve against; updateBaseUri and redirects replace it.
     */
    private Uri baseUri;
    private String host;
    private PlaybackListener listener;

    HlsDashProxy(int port, ResourceLoader loader) {
        super("localhost", port);
        this.loader = loader;
    }

    private Uri buildUri(String url, IHTTPSession session) {
        Uri.Builder builder =
                Uri.parse(url + session.getUri()).buildUpon();
        if (session.getQueryParameterString() != null) {
            builder.encodedQuery(session.getQueryParameterString());
        }
        return builder.build();
    }

    /**
     * NanoHTTPD stores header names in lower case, so the lookups use lower-case keys. The same
     * params object is returned so callers can cast it back to their own request subclass.
     */
    private RequestParams applyHeaders(RequestParams params, IHTTPSession session) {
        String range = session.getHeaders().get("range");
        if (range != null) {
            params.putParam("Range", range);
        }

        String userAgent = session.getHeaders().get("user-agent");
        // The User-Agent value is converted so that the forwarded header holds no Cyrillic
        // characters.
        if (CyrillicTransliterator.containsCyrillic(userAgent)) {
            userAgent = CyrillicTransliterator.transliterate(userAgent);
        }
        if (userAgent != null) {
            params.putParam("User-Agent", userAgent);
        }
        return params;
    }

    /**
     * Streams one segment to the player. The loader gets the write end of a pipe, and the chunked
     * response reads the other end as data arrives. The content type is always video/mp2t.
     */
    private Response serveSegment(IHTTPSession session) throws IOException {
        final String file = session.getUri();
        TeleportLog.info(getClass().getSimpleName(), "Segment handle: "+file);

        // The pipe is built before the lookup, so on a missing segment it is simply not handed to
        // the loader.
        final PipedInputStream pin = new PipedInputStream();
        final PipedOutputStream pos = new PipedOutputStream(pin);
        final BufferedOutputStream fos =
                new BufferedOutputStream(pos);

        SegmentStreamRequest request;
        try {
            final MediaTrack segment =
                    sourceProvider.getSegment(ResourceKey.fromPath(file));
            request = (SegmentStreamRequest) applyHeaders(
                    new SegmentStreamRequest(segment, fos), session
            );

        } catch (MissingSegmentException e) {
            TeleportLog.logError(getClass().getSimpleName(),
                    "No such segment: "+file, e);
            // A path the playlist source does not know is still fetched, relative to the base
            // host.
            return serveDefault(session);
        }
        loader.loadSegment(request);
        return newChunkedResponse(Response.Status.OK, "video/mp2t", pin);
    }

    private Response serveManifest(IHTTPSession session) {
        TeleportLog.info(getClass().getSimpleName(), "Manifest handle: "+session.getUri());
        Response response;
        Uri realUri;
        // A case-insensitive exact match on the base path means the top-level manifest. Any other
        // manifest path is mapped back to its remote URI by the playlist source.
        if (session.getUri().compareToIgnoreCase(baseUri.getPath()) == 0) {
            realUri = this.baseUri;
        } else {
            realUri = sourceProvider.getUri(ResourceKey.fromPath(session.getUri()));
        }
        // If the source has no mapping, the remote URI is rebuilt as the base scheme and authority
        // plus the request path and query.
        if (realUri == null) {
            realUri = buildUri(baseUri.getScheme()+"://"+baseUri.getAuthority(), session);
        }
        final UriRequest request =
                (UriRequest) applyHeaders(new UriRequest(realUri), session);

        try {
            InputStream stream = loader.open(request);
            // The content type follows the active pattern, so a DASH session answers with the DASH
            // MIME type and anything else with the HLS one.
            response = newFixedLengthResponse(Response.Status.OK,
                    activePattern == dashPattern ? "application/dash+xml" : "application/vnd.apple.mpegurl",
                    stream,
                    stream.available()
            );
        } catch (Exception e) {
            // Any failure while opening becomes a 500 response whose body is the exception
            // message.
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    e.getMessage()
            );
        }
        return response;
    }

    private Response serveDefault(IHTTPSession session) throws IOException {
        TeleportLog.info(getClass().getSimpleName(), "DefaultResponse: "+session.getUri());

        final Uri realUri =
                baseUri.buildUpon()
                        .path(session.getUri())
                        .encodedQuery(session.getQueryParameterString()).build();

        final PipedOutputStream pos = new PipedOutputStream();
        final PipedInputStream pin =
                new PipedInputStream(pos);

        final UriStreamRequest streamRequest =
                (UriStreamRequest) applyHeaders(new UriStreamRequest(realUri, pos), session);

        loader.loadDefault(streamRequest);
        return newChunkedResponse(Response.Status.OK, "video/mp2t", pin);
    }

    @Override
    public Response serve(IHTTPSession session) {

        Response response;
        final String path = session.getUri();
        try {
            // manifests match the active pattern, everything else is a segment
            if (activePattern.matcher(path).find()) {
                response = serveManifest(session);
            } else {
                response = serveSegment(session);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e.getCause() != null ? e.getCause() : e);
            }
            response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", null);
            TeleportLog.logError(getClass().getSimpleName(), "Http proxy serve error", e);
        }
        return response;
    }

    @Override
    public void start() throws IOException {
        // Starts NanoHTTPD with a 60000 ms socket read timeout and daemon threads. Then host
        // records the bound address, for example "localhost:2000".
        super.start(60000, true);
        this.host = getHostname() + ":" + getListeningPort();
    }

    /**
     * DASH is checked before HLS. A URL ending in neither extension throws and leaves the previous
     * source in place. The proxy then registers itself and the new source with the loader so that
     * redirects and segment lookups reach it.
     */
    void setSourceUri(Uri uri) {
        final String host = "http://" + this.host;
        if (dashPattern.matcher(uri.getLastPathSegment()).find()) {
            sourceProvider = new DashPlaylistSource(host, uri);
            activePattern = dashPattern;
        } else if (hlsPattern.matcher(uri.getLastPathSegment()).find()) {
            activePattern = hlsPattern;
            sourceProvider = new HlsPlaylistHandler(host, uri);
        } else {
            throw new IllegalArgumentException("Can`t recognize HLS or DASH URL format");
        }

        loader.setRedirectListener(this);
        loader.setRequestSource(sourceProvider);
    }

    public void setListener(PlaybackListener playbackListener) {
        listener = playbackListener;
    }

    Uri getProxyUri() {
        return baseUri.buildUpon()
                .scheme("http")
                .encodedAuthority(host)
                .build();
    }

    void updateBaseUri(Uri uri) {
        if (uri != null) {
            this.baseUri = uri;
        }
    }

    @Override
    public void onRedirect(Uri uri) {
        if (uri != null) {
            this.baseUri = uri;
        }
    }
}
