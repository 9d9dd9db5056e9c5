/*
 * Contract for mapping a media track to a video quality level; QualityMapper implements it using
 * the track height.
 */
package com.dorsaren.callback;

import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.VideoQuality;

public interface QualityResolver {
    VideoQuality toQuality(MediaTrack track);
}
