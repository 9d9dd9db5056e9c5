/*
 * Handles DASH manifests. Each parsePlaylist call parses the manifest with MpdParser, keeps the
 * result along with the one before it, and returns the parser's rewritten manifest text as a new
 * stream. getSegment maps a resource key to a MediaTrack by asking the current manifest's
 * resolvers in order, and then the previous manifest's resolvers if none of them resolves it.
 * getUri ignores the key and returns the base URI given to the constructor.
 */
package com.dorsaren.core.playlist.dash;

import android.net.Uri;

import com.dorsaren.model.MediaTrack;
import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.hls.error.MissingSegmentException;
import com.dorsaren.a.util.TeleportLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class DashPlaylistSource extends PlaylistSource {

    private MpdParser parser;
    private ParsedManifest manifest;
    /** Previous manifest, used when a segment is missing in the current one. */
    private ParsedManifest previousManifest;
    private Uri baseUri;

    /**
     * replacement is passed to MpdParser, which substitutes it into the BaseURL lines of the
     * returned manifest text.
     */
    public DashPlaylistSource(String replacement, Uri baseUri) {
        this.parser = new MpdParser(replacement);
        this.baseUri = baseUri;
    }

    /**
     * Takes the first resolver whose matches accepts the key. Any exception in the lookup is
     * logged and ends as MissingSegmentException, as does a key that no resolver accepts. Such
     * exceptions include the null manifest before the first parse and a malformed URL from
     * resolve.
     */
    private MediaTrack getSegment(ResourceKey key, ParsedManifest manifest) {

        MediaTrack res = null;

        try {
            List<SegmentResolver> segments = manifest.getSegments();
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).matches(key)) {
                    res = segments.get(i).resolve(key);
                    break;
                }
            }
        } catch (Exception e) {
            TeleportLog.logError(getClass().getCanonicalName(), "Exception in getSegment()", e);
        }

        if (res == null) throw new MissingSegmentException("Not such segment in representation", key.toString());

        return res;
    }

    @Override
    public Uri getUri(ResourceKey key) {
        return baseUri;
    }

    @Override
    public MediaTrack getSegment(ResourceKey key) {
        MediaTrack track;

        try {
            track = getSegment(key, this.manifest);
        } catch (MissingSegmentException e) {
            // trying to resolve segment in previous manifest
            track = getSegment(key, this.previousManifest);
        }
        return track;
    }

    @Override
    public InputStream parsePlaylist(InputStream resp, Uri uri) throws IOException {

        TeleportLog.debug(getClass().getSimpleName(), "Handle dash playlist. URL: " + uri);

        try {
            // Shift before parsing. If parsing throws XmlPullParserException, manifest stays as it
            // was, so both fields then hold the same manifest. With no earlier manifest, an IOException
            // is thrown instead.
            this.previousManifest = this.manifest;
            this.manifest = this.parser.parse(resp, uri);
        } catch (XmlPullParserException e) {
            TeleportLog.logError(getClass().getSimpleName(), "Dash Parser error", e);
            if (this.manifest == null) throw new IOException("Dash Parser error", e);
        }


        // Encodes the manifest text with the platform default charset.
        return new ByteArrayInputStream(this.manifest.getText().getBytes());
    }

}
