package com.dorsaren.core.playlist;

import android.net.Uri;

import com.dorsaren.model.MediaTrack;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of media playlists. Knows how to extract segment from playlist.
 */

public abstract class PlaylistSource {

	/**
	 * The DASH source returns its fixed base Uri whatever the key.
	 */
	public abstract Uri getUri(ResourceKey key);
	/**
	 * Maps a resource key to its track. The DASH source throws MissingSegmentException when no
	 * track matches.
	 */
	public abstract MediaTrack getSegment(ResourceKey key);
	/**
	 * Takes the fetched playlist and returns the stream to pass on in its place.
	 */
	public abstract InputStream parsePlaylist(InputStream resp, Uri uri) throws IOException;

}
