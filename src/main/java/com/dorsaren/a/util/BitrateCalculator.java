package com.dorsaren.a.util;

public class BitrateCalculator {


    /**
     * Calculates bitrate of last download.
     *
     * @param lastDownloadTotalSize  size of data delivery
     * @param lastDownloadTotalBytes elapsed time for delivery
     * @return bitrate, or 0 if either value is not positive
     */
    public static float calculateBitrate(long lastDownloadTotalSize, long lastDownloadTotalBytes) {
        if (lastDownloadTotalSize > 0L && lastDownloadTotalBytes > 0L) {
            // Division happens in float, so nothing is truncated. Example: 1,000,000 and 1,000
            // give 1000 * 8 / 1000 = 8.0.
            return (float) lastDownloadTotalSize / (float) lastDownloadTotalBytes * 8.0f / 1000;
        }
        return 0;
    }
}
