package com.dorsaren.demo.ui.custom_peering_graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorsaren.demo.R;

import java.util.List;

/**
 * Vertical axis that displays text 0 at the zero level of the chart,
 * and positive and negative calculated values above and below it.
 * Vertical axis has bounds defined by maximum and minimum values.
 * Also ticks displays intervals between min and max.
 */
public class VerticalAxis extends View {

    // text color
    int labelColor;

    // paint used for text
    private Paint labelPaint;

    // ticks count over the whole value range
    private static int tickCount = 7;

    // area height and width
    float viewWidth;
    float viewHeight;

    // bounds default values
    float maxValue = 1;
    float minValue = 0;

    // text bounds is variable that recycled for bound calculation of any text
    private Rect textBounds = new Rect();
    int labelPadding = 0;

    public VerticalAxis(Context context) {
        super(context);
        initViews();
    }

    public VerticalAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VerticalAxis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        labelColor = ContextCompat.getColor(getContext(), R.color.colorMegabytesGraphLabel);
        initPaint();
        labelPadding = (int) DensityUtils.dpToPx(10, getContext());
    }

    /**
     * Draw axis depending on calculated maximum value, minimum value and height of area.
     * @param canvas canvas to draw on
     */
    @SuppressLint("DefaultLocale")
    private void drawAxis(Canvas canvas) {
        // Label spacing and the zero line below both use CustomPeeringGraph's static margins,
        // which are set only once a graph has been constructed.
        float availableHeight = viewHeight - CustomPeeringGraph.topMargin - CustomPeeringGraph.bottomMargin;
        float valueRange = maxValue - minValue;
        float labelOffset = availableHeight / tickCount;
        // Seven steps over the range: with max 14 and min 0, the labels read 2.0 through 14.0.
        float valueOffset = valueRange / tickCount;

        // Calculate number of ticks for negative and positive sections.
        int positiveTicks = Math.round(maxValue/valueOffset);
        int negativeTicks = Math.round(Math.abs(minValue/valueOffset));

        // Same y mapping as the chart's curves, evaluated at value 0.
        float zero = availableHeight * (1 - (0 - minValue) / valueRange) + CustomPeeringGraph.bottomMargin;

        String label = "0";
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        canvas.drawText("0", viewWidth / 2 - textBounds.width() / 2,
                                 zero + textBounds.height() / 2,
                                labelPaint);

        // draw positive series
        for (int i = 1; i <= positiveTicks; i++) {
            // Uses the default locale, so the decimal separator follows the device setting.
            String text = String.format("%.1f", valueOffset * i);
            labelPaint.getTextBounds(text, 0, text.length(), textBounds);
            float baseLine = zero - (labelOffset * i) + textBounds.height() / 2;

            canvas.drawText(text, viewWidth / 2 - textBounds.width() / 2,
                                    baseLine,
                                    labelPaint);

        }

        // draw negative series
        for (int i = 1; i <= negativeTicks; i++) {
            // Negative labels show only the magnitude; no minus sign is added.
            String text = String.format("%.1f", valueOffset * i);
            labelPaint.getTextBounds(text, 0, text.length(), textBounds);
            float baseLine = zero + (labelOffset * i) + textBounds.height() / 2;

            canvas.drawText(text, viewWidth / 2 - textBounds.width() / 2,
                                    baseLine,
                                    labelPaint);
        }

        // The unit caption is pinned labelPadding below the top edge, independent of the bounds.
        String text = "MB";
        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, viewWidth / 2 - textBounds.width() / 2,
                                labelPadding + textBounds.height(),
                                labelPaint);
    }

    private void initPaint(){
        float textSize = DensityUtils.spToPx(6.47f, getContext());

        labelPaint = new Paint();
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(textSize);
        labelPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));
    }

    /**
     * Allows to set Data and apply changes
     * @param maxValue maximum value
     * @param minValue minimum value
     */
    public void setData(List<ChartSeries> series, float maxValue, float minValue, long maxTime) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        drawAxis(canvas);
    }
}
