/*
 * Listener for playback delivery events: per-segment and raw download statistics, P2P mode
 * changes, and error, warning, debug and plain text messages.
 */
package com.dorsaren.delivery;

import com.dorsaren.model.P2pMode;
import com.dorsaren.core.model.stats.DownloadRecord;
import com.dorsaren.core.model.stats.DownloadStatSegment;

public interface PlaybackListener {
    void onSegment(DownloadStatSegment stat);

    void onData(DownloadRecord stat);

    void onState(P2pMode state);

    void onMessage(String message);

    void onError(Throwable e);

    void onWarning(String message);

    void onDebug(String message);
}
