/*
 * Parsed master playlist: the rendition map keyed by variant URL and the recorded text handed back
 * to the caller.
 */
package com.dorsaren.hls.playlist;

import com.dorsaren.core.playlist.ResourceKey;

import java.util.concurrent.ConcurrentHashMap;

class MasterPlaylist extends Playlist {

  /**
   * Lookups read this map directly, and ConcurrentHashMap.get throws on a null key.
   */
  private ConcurrentHashMap<ResourceKey, Rendition> renditions;
  private String baseUrl;
  private String content;

  MasterPlaylist(String url, int type,
                 ConcurrentHashMap<ResourceKey, Rendition> renditions,
                 String baseUrl, String content) {
    super(url, type);
    this.renditions = renditions;
    this.content = content;
    this.baseUrl = baseUrl;
  }

  Rendition getRendition(ResourceKey key) {
    return this.renditions.get(key);
  }


  @Override
  public String getContent() {
    return content;
  }
}
