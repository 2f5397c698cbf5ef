// Stand-in for MPAndroidChart's LineChart: a View that keeps its data and settings and draws a plain
// line per data set through the visible entries.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Touch, drag, scale, grid background and pinch settings are stored but never acted on, and no
 * axes, legend, description, circles or values are drawn as in MPAndroidChart; only straight lines
 * through the visible entries.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;
    private boolean pinchZoom;
    private float visibleXRangeMaximum = Float.POSITIVE_INFINITY;
    private float highestVisibleX = Float.POSITIVE_INFINITY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Redraws from the current data. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Shows at most {@code range} x values, ending at the x last moved to. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }


    /** Makes {@code x} the right end of the visible range. */
    public void moveViewToX(float x) {
        // MPAndroidChart instead moves the viewport's left side to x.
        highestVisibleX = x;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // Every set is scaled against the left axis, whatever its axis dependency, unlike
        // MPAndroidChart.
        float min = axisLeft.getAxisMinimum();
        float span = axisLeft.getAxisMaximum() - min;
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count < 2) {
                continue;
            }
            // entries are in x order: the window ends at the x moved to (or the last entry)
            float hi = Math.min(highestVisibleX, set.getEntryForIndex(count - 1).getX());
            float lo = Math.max(hi - visibleXRangeMaximum, set.getEntryForIndex(0).getX());
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < lo || e.getX() > hi) {
                    continue;
                }
                float px = getWidth() * (e.getX() - lo) / (hi - lo);
                float py = getHeight() * (1 - (e.getY() - min) / span);
                if (started) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                    started = true;
                }
            }
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
        }
    }
}
