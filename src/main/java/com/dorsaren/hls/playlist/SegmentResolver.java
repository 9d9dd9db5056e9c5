/*
 * Finds which registered media playlist holds a segment key and builds its MediaTrack. The last
 * matching playlist is remembered so the next lookup tries it first. Playlists are keyed by their
 * URL path, so adding one with the same path replaces the older copy.
 */
package com.dorsaren.hls.playlist;

import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.hls.error.MissingSegmentException;
import com.dorsaren.model.MediaTrack;

import java.util.concurrent.ConcurrentHashMap;

class SegmentResolver {

  private MediaPlaylist currentPlaylist;
  private ConcurrentHashMap<ResourceKey, MediaPlaylist> playlists;

  SegmentResolver() {
    playlists = new ConcurrentHashMap<>();
  }

  MediaTrack resolve(ResourceKey key) {
    MediaTrack segmentTrack = null;
    // Try the last used playlist first, then search all known media playlists.
    if (currentPlaylist != null && currentPlaylist.getSegments().containsKey(key)) {

      segmentTrack = currentPlaylist.getSegmentInfo(key);

      if (segmentTrack != null) {
        return segmentTrack;
      }
    }

    // The map's iteration order is unspecified, so when several playlists hold the key, any one of
    // them may be chosen and become current.
    for (MediaPlaylist playlist : playlists.values()) {
      if (playlist.hasSegment(key)) {
        segmentTrack = playlist.getSegmentInfo(key);
        this.currentPlaylist = playlist;
        return segmentTrack;
      }
    }

    if (segmentTrack == null) {
      // Reached only when no registered playlist holds the key.
      throw new MissingSegmentException("No such segment path: " + key);
    }

    return segmentTrack;
  }

  void addPlaylist(MediaPlaylist mediaPlaylist) {
    this.playlists.put(ResourceKey.fromPath(mediaPlaylist.url), mediaPlaylist);
  }

}
