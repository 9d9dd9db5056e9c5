/*
 * Records one load of a URL: the bytes received and the elapsed time, which ProgressiveLoadTask
 * fills in as milliseconds from System.currentTimeMillis. Only size and time have getters; the url
 * appears only in toString.
 */
package com.dorsaren.model;

public class SegmentLoadStat {
    private String url;
    private long size;
    private long time;

    public SegmentLoadStat(String url, long size, long time) {
        this.url = url;
        this.size = size;
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "SegmentLoadStat{" +
                "url='" + url + '\'' +
                ", size=" + size +
                ", time=" + time +
                '}';
    }
}
