/*
 * Pairs a media track with the output stream its bytes are written to, and carries the inherited
 * parameter map.
 */
package com.dorsaren.a.segment;

import com.dorsaren.model.MediaTrack;

import java.io.IOException;
import java.io.OutputStream;

public class SegmentStreamRequest extends RequestParams {

    private MediaTrack segment;
    private OutputStream stream;

    public SegmentStreamRequest(MediaTrack segment, OutputStream stream) {
        this.segment = segment;
        this.stream = stream;
    }

    public OutputStream getStream() {
        return stream;
    }

    /**
     * Closes the stream only when one was given, so a null stream makes this a no-op.
     */
    public void closeStream() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    public MediaTrack getSegment() {
        return segment;
    }
}
