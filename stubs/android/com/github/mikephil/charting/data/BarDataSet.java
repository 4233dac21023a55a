/*
 * Stand-in for MPAndroidChart's BarDataSet: bar entries, plain or stacked; the stack labels name
 * the slots of a stack (for the legend), the colours colour the slots.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setStackLabels(String[] stackLabels) {
        this.stackLabels = stackLabels.clone();
    }

    public String[] getStackLabels() {
        return stackLabels.clone();
    }

    /** The largest number of slots of one entry; 1 for plain bars. */
    public int getStackSize() {
        int size = 1;
        for (BarEntry entry : getYVals()) {
            float[] vals = entry.getVals();
            if (vals != null) {
                size = Math.max(size, vals.length);
            }
        }
        return size;
    }

    public boolean isStacked() {
        return getStackSize() > 1;
    }
}
