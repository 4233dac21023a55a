/*
 * Stand-in for MPAndroidChart's ChartData: the x labels and the data sets of a chart.
 * getXValCount() counts the x labels, getYValCount() the entries of all data sets.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<T> dataSets;

    protected ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : new ArrayList<>(xVals);
        this.dataSets = dataSets == null ? new ArrayList<T>() : new ArrayList<>(dataSets);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public int getYValCount() {
        int count = 0;
        for (T dataSet : dataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }

    public List<String> getXVals() {
        return Collections.unmodifiableList(xVals);
    }

    public List<T> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Smallest entry value over all data sets (0 without entries). */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T dataSet : dataSets) {
            if (dataSet.getEntryCount() > 0) {
                min = Math.min(min, dataSet.getYMin());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /** Largest entry value over all data sets (0 without entries). */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T dataSet : dataSets) {
            if (dataSet.getEntryCount() > 0) {
                max = Math.max(max, dataSet.getYMax());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /** Sets the formatter of every data set. */
    public void setValueFormatter(ValueFormatter valueFormatter) {
        for (T dataSet : dataSets) {
            dataSet.setValueFormatter(valueFormatter);
        }
    }
}
