/*
 * Keeps one running total of segment load statistics. Each added stat increments the count, adds
 * its size and time, and recomputes speed from the new totals.
 */
package com.dorsaren.core;

import com.dorsaren.model.PlayerStats;
import com.dorsaren.model.SegmentLoadStat;
import com.dorsaren.core.model.stats.Traffic;
import com.dorsaren.a.util.BitrateCalculator;
import com.dorsaren.a.util.TeleportLog;

public class StatAggregator {
    private final PlayerStats stats;
    private WebBridge webBridge;
    private long startTime;
    private long lastTime;

    private volatile Traffic currentStat;


    StatAggregator(WebBridge webBridge) {
        stats = new PlayerStats();
        this.webBridge = webBridge;
        currentStat = new Traffic();
        startTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Resets both timestamps together; TeleportSdk calls this once the SDK has started.
     */
    void setStartTime(long time) {
        startTime = time;
        lastTime = startTime;
    }

    /**
     * Synchronized so concurrent loads do not lose updates. For example, stats of size 100 with
     * time 10 and size 300 with time 30 leave count 2, size 400, time 40, and speed
     * calculateBitrate(400, 40).
     */
    public synchronized void addStat(SegmentLoadStat stat) {
        if (stat == null) {
            return;
        }
        TeleportLog.info("StatAggregator", "Add stat: "+stat.toString());

        currentStat.setCount(currentStat.getCount() + 1);
        currentStat.setSize(currentStat.getSize() + stat.getSize());
        currentStat.setTime(currentStat.getTime()+stat.getTime());
        currentStat.setSpeed(BitrateCalculator.calculateBitrate(currentStat.getSize(), currentStat.getTime()));
    }

}
