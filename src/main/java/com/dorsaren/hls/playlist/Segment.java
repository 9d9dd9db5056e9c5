/*
 * Value holder for one media segment: its resolved URL and its duration, which is -1 when no
 * duration tag came before it.
 */
package com.dorsaren.hls.playlist;

class Segment {

  private double duration;
  private String url;

  Segment(String url, double duration) {
    this.url = url;
    this.duration = duration;
  }

  public String getUrl() {
    return this.url;
  }

  public double getDuration() {
    return this.duration;
  }
}
