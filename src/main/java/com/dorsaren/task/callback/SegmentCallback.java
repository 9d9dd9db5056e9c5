/*
 * Receives either the loaded segment data or the exception that stopped the loading.
 */
package com.dorsaren.task.callback;

import com.dorsaren.model.SegmentData;

public interface SegmentCallback {
    void onSegmentLoaded(SegmentData segmentData);

    void onSegmentError(Exception e);
}
