// Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries and its line style settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Style settings are stored but never read: LineChart here draws each set as straight lines of
 * default width, so CUBIC_BEZIER, circles, fill, values and line width have no effect, unlike
 * MPAndroidChart.
 */
public class LineDataSet implements ILineDataSet {

    /** How the line is drawn between entries. */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> values;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;
    private float lineWidth = 1f;
    private int fillAlpha = 85;
    private int fillColor = Color.BLUE;
    private boolean drawValues = true;
    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f;
    private boolean drawFilled;
    private boolean drawCircles = true;

    /** {@code values} may be null for an initially empty set. */
    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public boolean addEntry(Entry entry) {
        return values.add(entry);
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }


    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }

    public void setColor(int color) { this.color = color; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setFillAlpha(int alpha) { fillAlpha = alpha; }

    public void setFillColor(int color) { fillColor = color; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setMode(Mode mode) { this.mode = mode; }

    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }

    public void setDrawFilled(boolean filled) { drawFilled = filled; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
}
