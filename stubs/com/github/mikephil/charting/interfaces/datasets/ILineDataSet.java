// Stand-in for MPAndroidChart's ILineDataSet: what LineData and LineChart read from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    /** Appends the entry; returns true as it is always added. */
    boolean addEntry(Entry entry);

    Entry getEntryForIndex(int index);

    /** The line colour. */
    int getColor();
}
