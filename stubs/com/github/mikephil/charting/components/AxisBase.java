// Stand-in for MPAndroidChart's AxisBase: settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int gridColor = Color.GRAY;
    private int labelCount = 6;
    /**
     * Bounds default to 0 and 100 here, while MPAndroidChart derives any bound not set from the
     * data.
     */
    private float axisMinimum;
    private float axisMaximum = 100f;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public void setGridColor(int color) { gridColor = color; }

    public void setLabelCount(int count) { labelCount = count; }

    public void setAxisMinimum(float min) { axisMinimum = min; }
    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMaximum(float max) { axisMaximum = max; }
    public float getAxisMaximum() { return axisMaximum; }
}
