/*
 * Checked I/O error raised when playlist text cannot be matched or its kind cannot be identified.
 */
package com.dorsaren.hls.error;

import java.io.IOException;

public class PlaylistParseException extends IOException {

  public PlaylistParseException() {
  }

  public PlaylistParseException(String message) {
    super(message);
  }
}
