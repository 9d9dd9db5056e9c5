package com.dorsaren.a.webview;

import com.dorsaren.model.SegmentData;

/**
 * Receives a loaded segment's data, or an error message instead.
 */
public interface ResultListener {
    void onResult(SegmentData segmentStat);

    void onError(String message);
}
