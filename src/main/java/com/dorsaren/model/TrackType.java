/*
 * Track kinds, each with a numeric code, plus a reverse lookup from a code to its kind.
 */
package com.dorsaren.model;

public enum TrackType {
    UNKNOWN(128), VIDEO(1), AUDIO(2), CAPTION(4), OTHER(256);

    public int code;

    TrackType(int code) {
        this.code = code;
    }

    /**
     * Any code outside the five listed, for example 8 or 0, falls back to UNKNOWN, the same as
     * code 128; fromCode(2) gives AUDIO.
     */
    public static TrackType fromCode(int code) {
        switch (code) {
            case 128:
                return UNKNOWN;
            case 1:
                return VIDEO;
            case 2:
                return AUDIO;
            case 4:
                return CAPTION;
            case 256:
                return OTHER;
        }
        return UNKNOWN;
    }
}
