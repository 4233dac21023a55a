/*
 * Stand-in for MPAndroidChart's BarEntry: a bar value, or a stack of values whose sum is the bar's
 * value (getVals() is null for a plain bar).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] vals;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
        this.vals = null;
    }

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals.clone();
    }

    public float[] getVals() {
        return vals == null ? null : vals.clone();
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }
}
