/*
 * Maps a track to a VideoQuality from its height alone, ignoring width and bitrate.
 */
package com.dorsaren.quality;

import com.dorsaren.callback.QualityResolver;
import com.dorsaren.model.MediaTrack;
import com.dorsaren.model.VideoQuality;

public class QualityMapper implements QualityResolver {
    @Override
    public VideoQuality toQuality(MediaTrack track) {
        // Heights must match exactly: 720 gives Q720P, but 719, 1440 or 2160 fall through to
        // Unknown. The order of the checks doesn't change the result, because each one tests a
        // distinct value.
        if (track.getHeight() == 360) {
            return VideoQuality.Q360P;
        }

        if (track.getHeight() == 480) {
            return VideoQuality.Q480P;
        }

        if (track.getHeight() == 720) {
            return VideoQuality.Q720P;
        }

        if (track.getHeight() == 240) {
            return VideoQuality.Q240P;
        }

        if (track.getHeight() == 144) {
            return VideoQuality.Q144P;
        }

        if (track.getHeight() == 1080) {
            return VideoQuality.Q1080P;
        }
        return VideoQuality.Unknown;
    }
}
