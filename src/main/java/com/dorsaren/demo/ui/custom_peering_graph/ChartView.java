/*
 * Builds a compound chart from an inflated graph view and vertical axis, and feeds both from
 * TransferProgress samples. Three ChartSeries are created once, in the order PDN download, CDN,
 * upload, and that list is handed by reference to both child views. Each addSample call adds a
 * sample to running megabyte totals, appends one point to every series, recomputes the value
 * bounds and latest time, and pushes them to the axis and the graph. The download curves are
 * stacked: the PDN curve plots CDN plus PDN totals, while uploads accumulate as negative values
 * below zero.
 */
package com.dorsaren.demo.ui.custom_peering_graph;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dorsaren.demo.R;
import com.dorsaren.demo.transfer.TransferKind;
import com.dorsaren.demo.transfer.TransferProgress;

import java.util.ArrayList;

public class ChartView extends LinearLayoutCompat {
    /**
     * Draw order of the curves; the graph pairs each entry with the Path at the same index.
     */
    private ArrayList<ChartSeries> series;
    private ChartSeries cdnSeries;
    private ChartSeries pdnDownloadSeries;
    private ChartSeries uploadSeries;

    private Paint pdnDownloadPaint;
    private Paint cdnPaint;
    private Paint uploadPaint;

    private int pdnDownloadColor;
    private int cdnColor;
    private int uploadColor;

    /**
     * Bounds passed to both children; addSample keeps minValue at or below zero and never lets
     * maxTime move backwards.
     */
    private float maxValue = 1;
    private float minValue = 0;
    private long maxTime = 1;

    /**
     * Running megabyte totals since this view was created; uploadTotal only decreases, so upload
     * plots below the zero line.
     */
    private float pdnDownloadTotal = 0;
    private float cdnTotal = 0;
    private float uploadTotal = 0;

    public ChartView(Context context) {
        super(context);
        initViews();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private CustomPeeringGraph graph;
    private VerticalAxis axis;

    /**
     * Creates internal subViews for chart and vertical axis and loads required colors
     */
    private void initViews(){
        LayoutInflater inflater =
                (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's children to this view, which is why the findViewById
        // calls below can reach them.
        inflater.inflate(R.layout.chart_layout, this, true);

        graph = findViewById(R.id.chart);
        axis = findViewById(R.id.verticalAxis);

        pdnDownloadColor = ContextCompat.getColor(
                getContext(), R.color.colorDownloadTlprt);
        cdnColor = ContextCompat.getColor(
                getContext(), R.color.colorDownloadCdn);
        uploadColor = ContextCompat.getColor(
                getContext(), R.color.colorUplaodTlprt);

        // Must run after the color lookups above, because the series paints are built from those
        // colors.
        initSeries();
    }

    /**
     * Fill series collection with created series consist of three series.
     */
    private void initSeries() {
        // initial Chart Series
        series = new ArrayList<>();

        pdnDownloadPaint = new Paint();
        pdnDownloadPaint.setStrokeWidth(3);
        pdnDownloadPaint.setColor(pdnDownloadColor);
        pdnDownloadPaint.setAntiAlias(true);
        pdnDownloadPaint.setStyle(Paint.Style.STROKE);

        pdnDownloadSeries = new ChartSeries(pdnDownloadPaint);
        pdnDownloadSeries.setFill(ContextCompat.getDrawable(
                getContext(), R.drawable.pdn_download_fill_gradient));
        series.add(pdnDownloadSeries);

        cdnPaint = new Paint();
        cdnPaint.setStrokeWidth(3);
        cdnPaint.setColor(cdnColor);
        cdnPaint.setAntiAlias(true);
        cdnPaint.setStyle(Paint.Style.STROKE);

        cdnSeries = new ChartSeries(cdnPaint);
        cdnSeries.setFill(ContextCompat.getDrawable(
                getContext(), R.drawable.cdn_download_fill_gradient));
        series.add(cdnSeries);

        uploadPaint = new Paint();
        uploadPaint.setStrokeWidth(3);
        uploadPaint.setColor(uploadColor);
        uploadPaint.setAntiAlias(true);
        uploadPaint.setStyle(Paint.Style.STROKE);

        uploadSeries = new ChartSeries(uploadPaint);
        // Upload uses a solid color fill, while both download series use gradient drawables.
        uploadSeries.setFill(new ColorDrawable(uploadColor));
        series.add(uploadSeries);
    }

    /**
     * Add sample to chart and calculate new bounds.
     * @param tp transfer sample to add
     */
    public void addSample(TransferProgress tp){

        // add initial zero data points
        if (cdnSeries.getPoints().size()==0){
            // On the very first sample each series gets a value-0 point at that sample's time, so
            // every curve starts on the zero line.
            uploadSeries.addPoint(new DataPoint(tp.getTime(),0));
            cdnSeries.addPoint(new DataPoint(tp.getTime(),0));
            pdnDownloadSeries.addPoint(new DataPoint(tp.getTime(),0));
        }

        // Divides by 2^20 to get the MB units the axis shows; for example a count of 3145728
        // becomes 3.0.
        float megabytes = tp.getCount() / 1048576f;

        if (tp.getKind() == TransferKind.CDN_DOWNLOAD){
            cdnTotal += megabytes;
        } else if (tp.getKind() == TransferKind.PDN_DOWNLOAD) {
            pdnDownloadTotal += megabytes;
        } else if (tp.getKind() == TransferKind.PDN_UPLOAD) {
            uploadTotal -= megabytes;
        } else {
            // Other kinds add no points and trigger no redraw, though the zero starting points
            // above may already have been added.
            return;
        }

        // Every accepted sample appends exactly one point to each series, so all three lists keep
        // the same length and matching times.
        uploadSeries.addPoint(new DataPoint(tp.getTime(), uploadTotal));
        // Stacked value: with cdnTotal 2 and pdnDownloadTotal 3 this point sits at 5, so the PDN
        // area lies on top of the CDN area.
        pdnDownloadSeries.addPoint(new DataPoint(tp.getTime(), cdnTotal + pdnDownloadTotal));
        cdnSeries.addPoint(new DataPoint(tp.getTime(), cdnTotal));

        // setting up bounds and time window:
        //  - sum of CDN download and PDN download is maximum
        //  - upload is minimum
        //  - latest sample time defines the end of the time window
        maxValue = Math.max(cdnTotal, cdnTotal + pdnDownloadTotal);
        // Example: totals cdn 2, pdn 3 and upload -1.5 give maxValue 5 and minValue -1.5; Math.min
        // keeps zero inside the range.
        minValue = Math.min(uploadTotal, 0);
        maxTime = Math.max(tp.getTime(), maxTime);

        // The axis uses only the bounds; the graph keeps the series list and reads its points at
        // draw time.
        axis.setData(series, maxValue, minValue, maxTime);
        graph.setData(series, maxValue, minValue, maxTime);

        invalidate();
    }
}
