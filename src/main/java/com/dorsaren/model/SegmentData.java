/*
 * Pairs a segment URL with its loaded bytes; the array is stored and returned as given, not
 * copied.
 */
package com.dorsaren.model;

public class SegmentData {
    private String url;
    private byte[] data;

    public SegmentData(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }
}
