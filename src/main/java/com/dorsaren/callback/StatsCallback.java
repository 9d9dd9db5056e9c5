/*
 * Receives PlayerStats snapshots through a single callback method.
 */
package com.dorsaren.callback;

import com.dorsaren.model.PlayerStats;

public interface StatsCallback {
    void onStats(PlayerStats stats);
}
