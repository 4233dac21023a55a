/*
 * Stand-in for MPAndroidChart's PieDataSet: the entries of a pie, one slice each.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }
}
