/*
 * Value holder for one variant from a master playlist: id in file order, resolved URL, bandwidth,
 * track type, and width and height, which are -1 when no RESOLUTION was seen.
 */
package com.dorsaren.hls.playlist;

import com.dorsaren.model.TrackType;

class Rendition {

  private int bandwidth;
  private String url;
  private String id;
  private TrackType type;
  private int width;
  private int height;

  Rendition(String id, String url, int bandwidth, TrackType type, int width, int height) {
    this.url = url;
    this.bandwidth = bandwidth;
    this.type = type;
    this.id = id;
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight(){
    return this.height;
  }


  public String getUrl() {
    return this.url;
  }

  int getBandwidth() {
    return this.bandwidth;
  }

  public String getId() {
    return this.id;
  }

  TrackType getType() {
    return this.type;
  }
}
