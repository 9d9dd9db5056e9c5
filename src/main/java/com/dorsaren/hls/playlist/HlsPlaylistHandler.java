/*
 * Connects HLS playlist handling to a PlaylistSource. Each fetched playlist is parsed, and the
 * text is returned as a new stream, with absolute hosts possibly rewritten. A master playlist
 * replaces the stored rendition table. A media playlist is linked to its rendition and registered
 * with the resolver for segment lookups. Uri lookups read the latest master, so media playlists
 * get rendition data only after a master listing them has been parsed.
 */
package com.dorsaren.hls.playlist;

import android.net.Uri;

import com.dorsaren.core.playlist.PlaylistSource;
import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.model.MediaTrack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class HlsPlaylistHandler extends PlaylistSource {

  private PlaylistParser parser;
  private SegmentResolver tracker;
  private MasterPlaylist masterPlaylist;

  public HlsPlaylistHandler(String replacement, Uri uri) {
    this.parser = new PlaylistParser(replacement, uri);
    this.tracker = new SegmentResolver();
    // Starts with an empty rendition map, so getUri and rendition lookups return null until a
    // master playlist is parsed.
    masterPlaylist = new MasterPlaylist(
        Uri.EMPTY.toString(), 2,
        new ConcurrentHashMap<ResourceKey, Rendition>(), "", ""
    );

  }
  @Override
  public MediaTrack getSegment(ResourceKey key) {
    return tracker.resolve(key);
  }

  @Override
  public InputStream parsePlaylist(InputStream incoming, Uri uri) throws IOException {
    try {
      Playlist playlist = parser.parse(incoming, uri);

      if (playlist instanceof MasterPlaylist) {
        masterPlaylist = (MasterPlaylist) playlist;
      } else if (playlist instanceof MediaPlaylist) {
        MediaPlaylist mediaPlaylist = (MediaPlaylist) playlist;
        // Looks up the rendition by this media playlist's own Uri; it is null when no master entry
        // matches, and MediaPlaylist then reports -1 values and UNKNOWN type.
        mediaPlaylist.setRendition(masterPlaylist.getRendition(ResourceKey.fromUri(uri)));
        this.tracker.addPlaylist(mediaPlaylist);
      }
      // getBytes uses the platform default charset.
      return new ByteArrayInputStream(playlist.getContent().getBytes());
    } catch (IOException e) {
      TeleportLog.logError(getClass().getSimpleName(), "Handle playlist exception", e);
      // The cause is kept, but only IOException and its subclasses are logged and wrapped here.
      throw new IOException("Handle playlist exception", e);
    }
  }

  @Override
  public Uri getUri(ResourceKey key) {
    Rendition rendition = masterPlaylist.getRendition(key);
    return rendition != null ? Uri.parse(rendition.getUrl()) : null;
  }
}
