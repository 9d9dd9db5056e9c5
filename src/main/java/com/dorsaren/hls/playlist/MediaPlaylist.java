/*
 * Parsed media playlist. It maps segment keys to Segment entries and builds a MediaTrack from a
 * segment's duration and URL plus the attached rendition's bandwidth, type, id and size.
 */
package com.dorsaren.hls.playlist;

import com.dorsaren.core.playlist.ResourceKey;
import com.dorsaren.hls.error.MissingSegmentException;
import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.TrackType;

import java.util.concurrent.ConcurrentHashMap;

class MediaPlaylist extends Playlist {

  private Rendition rendition;
  private ConcurrentHashMap<ResourceKey, Segment> segments;
  private String baseUrl;
  private String content;

  MediaPlaylist(String url, int type,
                String baseUrl, ConcurrentHashMap<ResourceKey,
      Segment> segments, String content) {
    super(url, type);
    this.segments = segments;
    this.baseUrl = baseUrl;
    this.content = content;
  }

  /**
   * Rendition fields are filled first. Without a rendition it uses group id "-1", -1 for bitrate,
   * width and height, and TrackType.UNKNOWN. An unknown key throws MissingSegmentException, so
   * callers check hasSegment or the segment map first.
   */
  MediaTrack getSegmentInfo(ResourceKey key) {
    String groupId;
    int bitrate, width, height;
    TrackType type = TrackType.UNKNOWN;

    if (rendition != null) {
      bitrate = rendition.getBandwidth();
      type = rendition.getType();
      groupId = rendition.getId();
      height = rendition.getHeight();
      width = rendition.getWidth();
    } else {
      groupId = "-1";
      bitrate = -1;
      height = -1;
      width = -1;
    }

    Segment segment = segments.get(key);
    if (segment == null) {
      throw new MissingSegmentException("No such segment: " + key);
    }

    double duration = segment.getDuration();
    String url = segment.getUrl();

    return new MediaTrack(url, duration, bitrate, groupId, type, width, height);
  }


  @Override
  public String getContent() {
    return content;
  }

  /**
   * Set by the handler after parsing; the value may be null when no master rendition matches.
   */
  void setRendition(Rendition rendition) {
    this.rendition = rendition;
  }

  /**
   * Returns the same map the playlist holds, so changes made through it affect lookups.
   */
  ConcurrentHashMap<ResourceKey, Segment> getSegments() {
    return segments;
  }

  boolean hasSegment(ResourceKey key) {
    return this.segments.containsKey(key);
  }
}
