/*
 * Holds a media track's URL, group, duration, bitrate, dimensions and track type, all set only
 * through the constructor.
 */
package com.dorsaren.model;

public class MediaTrack {
    private String url;
    private String groupId;
    private double duration;
    private double bitrate;
    private int width;
    private TrackType trackType;
    private int height;

    /**
     * The bitrate arrives as an int but is stored as a double, so getBitrate rounds it back;
     * 2500000 in gives 2500000 out.
     */
    public MediaTrack(String url, double duration, int bitrate, String groupId, TrackType trackType, int width, int height) {
        this.url = url;
        this.groupId = groupId;
        this.duration = duration;
        this.bitrate = bitrate;
        this.trackType = trackType;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getBitrate() {
        return (int) Math.round(bitrate);
    }

    /**
     * The duration is kept as a double and narrowed to float here, so a value with many digits
     * loses precision.
     */
    public float getDuration() {
        return (float) duration;
    }

    public TrackType getTrackType() {
        return trackType;
    }
}
