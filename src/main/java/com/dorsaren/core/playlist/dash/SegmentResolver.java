package com.dorsaren.core.playlist.dash;

import com.dorsaren.model.MediaTrack;
import com.dorsaren.core.playlist.ResourceKey;

import java.net.MalformedURLException;

/**
 * Interface for classes which can convert resource path to MediaTrack representation
 *
 */
interface SegmentResolver {
	/**
	 * Callers call resolve only for a key that matches has accepted.
	 */
	boolean matches(ResourceKey key);
	MediaTrack resolve(ResourceKey key) throws MalformedURLException;
}
