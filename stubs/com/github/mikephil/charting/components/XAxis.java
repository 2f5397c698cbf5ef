// Stand-in for MPAndroidChart's XAxis: the horizontal axis settings.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private boolean avoidFirstLastClipping;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setAvoidFirstLastClipping(boolean enabled) { avoidFirstLastClipping = enabled; }

    public void setPosition(XAxisPosition position) { this.position = position; }
}
