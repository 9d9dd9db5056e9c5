/*
 * Pairs a sample time in milliseconds with the value plotted at it.
 */
package com.dorsaren.demo.ui.custom_peering_graph;

public class DataPoint {
    public DataPoint(long time, float value) {
        this.time = time;
        this.value = value;
    }

    long time;
    float value;
}
