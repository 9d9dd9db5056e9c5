/*
 * Parse error for a playlist whose first line lacks the #EXTM3U header; it carries that playlist's
 * Uri.
 */
package com.dorsaren.hls.error;

import android.net.Uri;

public class PlaylistHeaderException extends PlaylistParseException {

  public final Uri uri;

  public PlaylistHeaderException(String message, Uri uri) {
    super(message);
    this.uri = uri;
  }
}
