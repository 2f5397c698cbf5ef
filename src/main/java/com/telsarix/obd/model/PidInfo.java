package com.telsarix.obd.model;

/**
 * One advanced car parameter: the string ids of its name and description and the array id of the
 * units its spinner offers.
 */
public class PidInfo {
    public final int nameResId;
    public final int unitsResId;
    public final int description;

    /**
     * All three arguments are int ids, so passing them in the wrong order still compiles.
     */
    public PidInfo(int nameResId, int unitsResId, int description) {
        this.nameResId = nameResId;
        this.unitsResId = unitsResId;
        this.description = description;
    }
}
