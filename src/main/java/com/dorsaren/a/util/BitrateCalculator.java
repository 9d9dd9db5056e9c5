package com.dorsaren.a.util;

public class BitrateCalculator {


    /**
     * Calculates bitrate of last download.
     *
     * @param lastDownloadTotalSize  size of data delivery
     * @param lastDownloadTotalTime  elapsed time for delivery
     * @return bitrate, or 0 if either value is not positive
     */
    public static float calculateBitrate(long lastDownloadTotalSize, long lastDownloadTotalTime) {
        if (lastDownloadTotalSize > 0L && lastDownloadTotalTime > 0L) {
            // Division happens in float, so nothing is truncated. Example: 1,000,000 and 1,000
            // give 1000 * 8 / 1000 = 8.0.
            return (float) lastDownloadTotalSize / (float) lastDownloadTotalTime * 8.0f / 1000;
        }
        return 0;
    }
}
