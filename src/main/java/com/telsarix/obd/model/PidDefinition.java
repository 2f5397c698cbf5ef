/*
 * Public value holder for one displayable PID: its name, icon resource, unit, value range, the
 * parameter ids it draws on, whether it is derived, and gauge scale data; the parameters array is
 * kept by reference, not copied.
 */
package com.telsarix.obd.model;

public class PidDefinition {
    public int iconResId;
    public String unit;
    public float minValue;
    public float maxValue;
    public int[] parameters;
    public boolean derived;
    public float angleOfDeviation;
    public float scaleFactor;
    public String scaleLabel;

    public String name;

    public PidDefinition(final String name, final int iconResId, final String unit,
                         final float minValue, final float maxValue, final int[] parameters,
                         final boolean derived, final float scaleFactor, final float angleOfDeviation,
                         final String scaleLabel) {

        this.name = name;
        this.iconResId = iconResId;
        this.unit = unit;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.parameters = parameters;
        this.derived = derived;
        // The constructor takes scaleFactor before angleOfDeviation, so callers must follow the
        // parameter order, not the field order.
        this.angleOfDeviation = angleOfDeviation;
        this.scaleFactor = scaleFactor;
        this.scaleLabel = scaleLabel;
    }
}
