// Stand-in for MPAndroidChart's YAxis: a vertical axis's settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The side whose axis a data set is plotted against. */
    public enum AxisDependency { LEFT, RIGHT }

    private float spaceTop = 10f;

    /** Space above the highest value, in percent of the axis range. */
    public void setSpaceTop(float percent) { spaceTop = percent; }
}
