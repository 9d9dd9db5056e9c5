/*
 * Holds traffic counters for CDN downloads, peer (PDN) downloads and uploads as three Traffic
 * objects, and can produce a copy of them. The no-argument constructor starts every counter at
 * zero. The getters hand out the Traffic objects themselves, so a caller that updates one changes
 * this instance.
 */
package com.dorsaren.model;

import com.dorsaren.a.util.BitrateCalculator;
import com.dorsaren.core.model.stats.Traffic;

public class PlayerStats implements Cloneable {
    private Traffic cdn;
    private Traffic pdn;
    private Traffic upload;

    private long aggregationTime = 0;

    public PlayerStats() {
        this(new Traffic(0, 0, 0L, 0.0f), new Traffic(0, 0, 0L, 0.0f), new Traffic(0, 0, 0L, 0.0f));
    }

    public PlayerStats(Traffic cdn, Traffic pdn, Traffic upload) {
        this.cdn = cdn;
        this.pdn = pdn;
        this.upload = upload;
    }

    public Traffic getCdn() {
        return cdn;
    }


    public Traffic getPdn() {
        return pdn;
    }

    public Traffic getUpload() {
        return upload;
    }

    /**
     * Delegates to copy, so clone and copy give the same result.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * super.clone copies the three field references and aggregationTime, so the copy shares the
     * same Traffic objects with this instance. The catch branch instead builds new zeroed Traffic
     * objects and copies time, size and count into each one. It recomputes each speed from the
     * copied size and time rather than copying the stored speed.
     */
    public PlayerStats copy() {
        try {
            return (PlayerStats) super.clone();
        } catch (CloneNotSupportedException exception) {
            PlayerStats value = new PlayerStats();
            value.getUpload().setTime(getUpload().getTime());
            value.getUpload().setSize(getUpload().getSize());
            value.getUpload().setCount(getUpload().getCount());
            value.getUpload().setSpeed(BitrateCalculator.calculateBitrate(value.getUpload().getSize(), value.getUpload().getTime()));

            value.getCdn().setTime(getCdn().getTime());
            value.getCdn().setSize(getCdn().getSize());
            value.getCdn().setCount(getCdn().getCount());
            value.getCdn().setSpeed(BitrateCalculator.calculateBitrate(value.getCdn().getSize(), value.getCdn().getTime()));

            value.getPdn().setTime(getPdn().getTime());
            value.getPdn().setSize(getPdn().getSize());
            value.getPdn().setCount(getPdn().getCount());
            value.getPdn().setSpeed(BitrateCalculator.calculateBitrate(value.getPdn().getSize(), value.getPdn().getTime()));
            return value;
        }
    }

    @Override
    public String toString() {
        return "Stats{" +
                "aggregation time: " + aggregationTime + " " +
                "cdn=" + cdn.toString() +
                ", pdn=" + pdn.toString() +
                ", upload=" + upload.toString() +
                '}';
    }
}
