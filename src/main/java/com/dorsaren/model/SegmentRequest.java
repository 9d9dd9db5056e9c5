/*
 * Bundles a segment stream request with the callback that receives its result, as CdnLoadTask
 * passes it to WebBridge.loadSegment.
 */
package com.dorsaren.model;

import com.dorsaren.a.segment.SegmentStreamRequest;
import com.dorsaren.task.callback.SegmentCallback;

public class SegmentRequest {
    public final SegmentStreamRequest source;
    public final SegmentCallback callback;

    public SegmentRequest(SegmentStreamRequest source, SegmentCallback callback) {
        this.source = source;
        this.callback = callback;
    }
}
