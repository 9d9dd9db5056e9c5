/*
 * Holds one chart curve: a growable list of DataPoint samples, the stroke Paint given at
 * construction, and a fill Drawable that stays null until setFill and is painted under the curve
 * by CustomPeeringGraph.
 */
package com.dorsaren.demo.ui.custom_peering_graph;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ChartSeries {

    public ChartSeries(Paint paint) {
        this(new ArrayList<DataPoint>(),paint);
    }

    public ChartSeries(ArrayList<DataPoint> points, Paint paint){
        this.points = points;
        this.paint = paint;
    }

    public Drawable getFill() {
        return fill;
    }

    public void setFill(Drawable fill) {
        this.fill = fill;
    }

    private List<DataPoint> points;
    private Paint paint;
    private Drawable fill = null;

    public void addPoint(DataPoint p) {
        points.add(p);
    }

    /**
     * Returns the stored list itself, so points added later show up in every holder of this
     * reference.
     */
    public List<DataPoint> getPoints(){
        return points;
    }
}
