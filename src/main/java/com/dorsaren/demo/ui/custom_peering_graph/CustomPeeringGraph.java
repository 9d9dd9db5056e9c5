/*
 * Draws time-series area curves: vertical grid lines, HH:mm time labels, a three-entry colored
 * legend, and for each series a smoothed Bezier curve whose enclosed area is clipped and filled
 * with that series' drawable. setData stores the bounds and the series list and creates one
 * reusable Path per series on its first call. onDraw re-reads the measured size and then draws
 * grid, labels, legend and series in that order. Values map to y between minValue and maxValue,
 * and times map to x across a window of timeWindow milliseconds that ends at endTime. Margins are
 * static fields set in every constructor, and VerticalAxis reads topMargin and bottomMargin from
 * them.
 */
package com.dorsaren.demo.ui.custom_peering_graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorsaren.demo.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View that displays custom chart. The area under every series curve
 * is filled with the drawable of that series.
 *
 * Right-most sample is the most recent one and the chart spans timeWindow.
 */
public class CustomPeeringGraph extends View {

    // Paints and colors
    private Paint gridPaint;
    /**
     * Paint for the time labels along the bottom; the legend has its own paint.
     */
    private Paint labelPaint;
    private int whiteColor;
    private int pdnDownloadColor;
    private int cdnColor;
    private int uploadColor;
    private int labelColor;
    private int gridColor;

    // ChartSeries NOT owned by this class
    private List<ChartSeries> series;
    private Paint legendPaint;

    // time axis ticks count and paddings
    private static int tickCount = 6;
    private static int paddingLeft;
    private static int paddingRight;
    private static int tickOffset;
    private static int legendOffsetY;
    private static int labelOffset;

    // margin and sizes
    private static int leftMargin;
    public static int bottomMargin;
    public static int topMargin;
    private static float markerSize;
    private static int legendSpacing;

    // time window in milliseconds
    private long timeWindow = 360000;

    // internal bounds data
    private float maxValue = 1;
    private float minValue = 0;
    // time when most recent sample is taken
    private long endTime = 1;

    // collection of series curves
    private Path[] paths;

    // texts
    private final String[] legendLabels = {
            "Download from CDN",
            "Download from Teleport",
            "Upload to Teleport"
    };
    /**
     * Scratch rectangle reused for every text measurement; each getTextBounds call overwrites it.
     */
    private Rect textBounds;

    /**
     * maxValue minus minValue, set in setData; toPoints divides by it to scale values.
     */
    private float valueRange = 0;

    // view size used to define draw area
    private int viewHeight;
    /**
     * Both sizes are refreshed at the start of each onDraw before any drawing uses them.
     */
    private int viewWidth;

    /**
     * Formats in 24-hour hours and minutes, using the default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public CustomPeeringGraph(Context context) {
        super(context);
        initColors();
    }

    public CustomPeeringGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public CustomPeeringGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    /**
     * Builds cubic bezier curve through all points. Can be tuned by changing dampingFactor
     *
     * @param points input points to be included to our curve
     * @param curve path the curve is appended to
     * @return curve path that contains all points.
     */
    private Path buildCurve(PointF[] points, Path curve) {
        // Scales the unit tangent at each point; 0.5 places control points half a segment length
        // along it.
        float dampingFactor = 0.5f;
        // Carry the scaled tangent at the previous point into the next segment; they start at
        // zero, so the first segment's first control point sits on points[0].
        float prevDy = 0;
        float prevDx = 0;
        for (int i = 1; i < points.length; i++) {

            float currentDx = points[i].x - points[i - 1].x;
            float currentDy = points[i].y - points[i - 1].y;

            // Calculate control points
            float currentDistance = (float) Math.sqrt(Math.pow(currentDx, 2) + Math.pow(currentDy, 2));
            // First control point leaves points[i-1] along its tangent, scaled by this segment's
            // length; x is capped at the segment midpoint, and cpx2 is floored at it, so cpx1
            // never exceeds cpx2.
            float cpx1 = Math.min(points[i - 1].x + prevDx * currentDistance, (points[i - 1].x + points[i].x) / 2.0f);
            float cpy1 = points[i - 1].y + prevDy * currentDistance;

            // Calculate damped control points
            int next = (i < points.length - 1) ? (i + 1) : i;
            int prev = i - 1;

            float nextDx = points[next].x - points[prev].x;
            float nextDy = points[next].y - points[prev].y;
            float nextDistance = (float) Math.sqrt(Math.pow(nextDx, 2) + Math.pow(nextDy, 2));

            // Save next control points
            prevDx = nextDx / nextDistance * dampingFactor;
            prevDy = nextDy / nextDistance * dampingFactor;

            // Example with points (0,0), (10,0), (20,0): for i=1 the tangent is (0.5,0) and the
            // distance is 10, so cp1 is (0,0) and cp2 is max(10-5, 5) = (5,0).
            float cpx2 = Math.max(points[i].x - prevDx * currentDistance, (points[i - 1].x + points[i].x) / 2.0f);
            float cpy2 = points[i].y - currentDistance * prevDy;

            // Appends to the caller's path, which must already have a current point; drawSeries
            // moves to points[0] first.
            curve.cubicTo(cpx1,
                    cpy1,
                    cpx2,
                    cpy2,
                    points[i].x,
                    points[i].y);
        }
        return curve;
    }

    /**
     * Called from every constructor: colors first, because the grid and label paints read them,
     * then paints and dimensions.
     */
    private void initColors() {
        whiteColor = ContextCompat.getColor(getContext(), R.color.colorWhite);
        pdnDownloadColor = ContextCompat.getColor(getContext(), R.color.colorDownloadTlprt);
        cdnColor = ContextCompat.getColor(getContext(), R.color.colorDownloadCdn);
        uploadColor = ContextCompat.getColor(getContext(), R.color.colorUplaodTlprt);
        labelColor = ContextCompat.getColor(getContext(), R.color.colorMegabytesGraphLabel);
        gridColor = ContextCompat.getColor(getContext(), R.color.colorLigthBlue);

        // Empty until setData swaps in ChartView's list, so drawing before setData leaves
        // drawSeries with nothing to do and no Path lookups.
        series = new ArrayList<>();
        textBounds = new Rect();

        initGridPaint();
        initLabelPaints();
        initDimensions();
    }

    private void drawSeries(Canvas canvas) {
        for (int i = 0; i < series.size(); i++) {
            ChartSeries s = series.get(i);

            PointF[] points = toPoints(s);

            // An empty series ends the whole loop, so later series are skipped too; ChartView
            // grows all series together, so they are empty or non-empty together.
            if (points.length == 0) return;

            // Reuses the Path created in setData for this index; reset drops the previous frame's
            // segments.
            Path p = paths[i];
            p.reset();
            p.moveTo(points[0].x, points[0].y);

            Path curve = buildCurve(points, p);

            fillSeries(canvas, s, curve, points);
        }
    }

    private void fillSeries(Canvas canvas, ChartSeries s, Path curve, PointF[] points) {
        // Saves state so the clip below affects only this series' fill.
        int save = canvas.save();

        // Closes the shape along the first point's y; ChartView starts every series with a value-0
        // point, so this is the zero line and the area runs between the curve and zero.
        curve.lineTo(points[points.length - 1].x, points[0].y);
        curve.lineTo(points[0].x, points[0].y);
        curve.close();
        // Clipping to the closed shape lets a view-sized drawable show only inside the area.
        canvas.clipPath(curve);
        Drawable fill = s.getFill();

        // Bounds span the whole view, so a gradient is laid out against the view rather than the
        // curve's extent.
        fill.setBounds(0, 0, viewWidth, viewHeight);
        fill.draw(canvas);

		// Restores to the saved count, removing the clip before the next series is drawn.
		canvas.restoreToCount(save);
    }

    private PointF[] toPoints(ChartSeries s) {
        ArrayList<PointF> rawPoints = new ArrayList<>();

        // Vertical span between the two margins that values map onto; drawGrid uses the same span.
        float availableHeight = viewHeight - topMargin - bottomMargin;
        float availableWidth = viewWidth - paddingLeft - paddingRight;

        List<DataPoint> items = s.getPoints();

        // Returns an empty array, which drawSeries checks before building a path.
        if (items.isEmpty()) return new PointF[0];
        for (int i = 0; i < items.size(); i++) {

            DataPoint item = items.get(i);
            PointF point = new PointF();
            point.y = availableHeight * (1 - (item.value - minValue) / valueRange) + bottomMargin;
            // Canvas y grows downward, so minValue maps to availableHeight + bottomMargin and
            // maxValue to bottomMargin; e.g. height 300, bottomMargin 33, range 0 to 5, value 2.5
            // gives 333 - 150 = 183.
            point.y = availableHeight + bottomMargin - (item.value - minValue) * availableHeight / valueRange;

            point.x = (float) (item.time - (endTime - timeWindow)) / timeWindow * availableWidth + paddingLeft;
            // Position within the window that ends at endTime; e.g. width 600, endTime 400000,
            // window 360000 and time 220000 give 600 * 180000 / 360000 = 300, and earlier times
            // give negative x.
            point.x = availableWidth * (item.time - (endTime - timeWindow))/ timeWindow;
            rawPoints.add(point);
        }

        return rawPoints.toArray(new PointF[0]);
    }

    private void initDimensions() {
        // Rounded to whole pixels and stored in static fields, so the latest instance's values are
        // shared by all instances and by VerticalAxis.
        bottomMargin = Math.round(DensityUtils.dpToPx(33f,getContext()));
        topMargin = Math.round(DensityUtils.dpToPx(21f,getContext()));
        markerSize = Math.round(DensityUtils.dpToPx(5f,getContext()));

        legendOffsetY = Math.round(DensityUtils.dpToPx(10f,getContext()));
        legendSpacing = Math.round(DensityUtils.dpToPx(10f,getContext()));
        tickOffset = Math.round(DensityUtils.dpToPx(16f,getContext()));
        labelOffset = Math.round(DensityUtils.dpToPx(8.82f, getContext()));
    }

    private void drawLegend(Canvas canvas){

        // Labels run left to right on the first label's baseline; each x advances by the measured
        // width of the label just drawn plus legendSpacing.
        int offsetX = leftMargin;
        legendPaint.setColor(cdnColor);
        legendPaint.getTextBounds(legendLabels[0], 0, legendLabels[0].length(), textBounds);
        int baseLine = legendOffsetY + textBounds.height();
        canvas.drawText(legendLabels[0],offsetX, baseLine, legendPaint);

        offsetX += textBounds.width() + legendSpacing;
        legendPaint.setColor(pdnDownloadColor);
        canvas.drawText(legendLabels[1],offsetX, baseLine, legendPaint);
        // Measured after drawing, because only the move to the third label needs this width.
        legendPaint.getTextBounds(legendLabels[1], 0, legendLabels[1].length(), textBounds);

        offsetX += textBounds.width() + legendSpacing;
        legendPaint.setColor(uploadColor);
        canvas.drawText(legendLabels[2],offsetX, baseLine, legendPaint);
    }

    private void initGridPaint() {
        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(1);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawTimeLabels(Canvas canvas) {
        // Labels sit near the bottom edge: each baseline is the view height minus the text height
        // and labelOffset.
        float baseLine = viewHeight;
        float availableWidth = viewWidth - paddingRight - paddingLeft;
        float timeLabelOffset = availableWidth / tickCount;
        String[]labels = buildTimeLabels();

        for (int i = 0; i < labels.length; i++) {
            // Same x formula as drawGrid, and the half-width shift below centers each label on its
            // grid line.
            float offsetX = tickOffset + paddingLeft + timeLabelOffset * i;
            labelPaint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);

            canvas.drawText(labels[i], offsetX - textBounds.width() / 2,
                                baseLine - textBounds.height() - labelOffset,
                                labelPaint);
        }
    }

    private void initLabelPaints(){
        labelPaint = new Paint();
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(DensityUtils.spToPx(6.47f, getContext()));

        labelPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));
        labelPaint.setAntiAlias(true);

        legendPaint = new Paint();
        legendPaint.setAntiAlias(true);
        legendPaint.setTextSize(DensityUtils.spToPx(6.47f, getContext()));
        legendPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));
    }

    private void drawGrid(Canvas canvas){

        float height = viewHeight - topMargin - bottomMargin;
        float availableWidth = viewWidth - paddingRight - paddingLeft;

        float verticalOffset = availableWidth / tickCount;
        // tickCount vertical lines spaced availableWidth / tickCount apart and starting tickOffset
        // from the left; each runs from bottomMargin to height + bottomMargin, the same y range
        // toPoints uses.
        for (int i = 0; i < tickCount; i++) {
            float offset = tickOffset + paddingLeft + verticalOffset * i;
            canvas.drawLine(offset, height + bottomMargin, offset, bottomMargin, gridPaint);
        }
    }

    private String[] buildTimeLabels() {
        // With timeWindow 360000 and tickCount 6 the step is 60000 ms, one minute per label.
        long labelStep = timeWindow / tickCount;
        String labels[] = new String[tickCount];
        long currentTime = endTime;

        // Fills from the right, stepping back before each format; e.g. endTime 12:06 gives labels
        // 12:00 through 12:05, left to right.
        for (int i = labels.length - 1; i >= 0; i--) {
            currentTime -= labelStep;
            labels[i] = timeFormat.format(new Date(currentTime));
        }

        return labels;
    }

    /**
     * Customized chart can display data that has maximum and minimum.
     * @param series collection of series
     * @param maxValue maximum value
     * @param minValue minimum value
     * @param maxTime max Time
     */
    public void setData(List<ChartSeries> series, float maxValue, float minValue, long maxTime) {

        this.maxValue = maxValue;
        this.minValue = minValue;
        // Kept by reference, so points ChartView appends later appear on the next draw.
        this.series = series;
        this.valueRange = maxValue - minValue;
        endTime = maxTime;

        // Create a path for every series once, later reuse them
        if (this.paths == null) {
            paths = new Path[series.size()];
            for (int i = 0; i < series.size(); i++) {
                paths[i] = new Path();
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read on every frame, so the mappings in toPoints and drawGrid follow layout
        // changes.
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        drawGrid(canvas);
        drawTimeLabels(canvas);
        drawLegend(canvas);

        // Drawn last, so the fills cover the grid lines, time labels and legend where they
        // overlap.
        drawSeries(canvas);
    }
}
