/*
 * Runtime exception thrown when a segment key has no matching segment; it keeps a separate detail
 * string alongside the message.
 */
package com.dorsaren.hls.error;

public class MissingSegmentException extends NullPointerException {

  private String detail;

  public MissingSegmentException(String detail) {
    super(detail);
    this.detail = detail;
  }

  public MissingSegmentException(String message, String detail) {
    super(message);
    this.detail = detail;
  }
}
