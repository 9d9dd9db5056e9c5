/*
 * Base for parsed playlists, holding the source URL and a kind code: 0 for master, 1 for media,
 * and 2 for the handler's initial empty master.
 */
package com.dorsaren.hls.playlist;

abstract class Playlist {

  final String url;
  public final int type;

  Playlist(String url, int type) {
    this.url = url;
    this.type = type;
  }

  public abstract String getContent();
}
