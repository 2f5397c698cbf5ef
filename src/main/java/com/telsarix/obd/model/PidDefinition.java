package com.telsarix.obd.model;

public class PidDefinition {
    public int pid;
    public String summary;
    public float minValue;
    public float maxValue;
    public int[] parameters;
    public boolean signed;
    public float scale;
    public float offset;
    public String unit;

    public String name;

    public PidDefinition(final String name, final int pid, final String summary,
                         final float minValue, final float maxValue, final int[] parameters,
                         final boolean signed, final float offset, final float scale,
                         final String unit) {

        this.name = name;
        this.pid = pid;
        this.summary = summary;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.parameters = parameters;
        this.signed = signed;
        this.scale = scale;
        this.offset = offset;
        this.unit = unit;
    }
}
