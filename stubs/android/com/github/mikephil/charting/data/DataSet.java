/*
 * Stand-in for MPAndroidChart's DataSet: the base of the chart data sets. Holds the entries, a
 * label, the colours (one per entry or stack slot, reused cyclically) and how values are drawn
 * (formatter, text colour, text size in dp).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> yVals;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;

    protected DataSet(List<T> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<T>() : new ArrayList<>(yVals);
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getYVals() {
        return Collections.unmodifiableList(yVals);
    }

    public int getEntryCount() {
        return yVals.size();
    }

    public String getLabel() {
        return label;
    }

    /** Sum of the entries' values. */
    public float getYValueSum() {
        float sum = 0f;
        for (T entry : yVals) {
            sum += entry.getVal();
        }
        return sum;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T entry : yVals) {
            min = Math.min(min, entry.getVal());
        }
        return yVals.isEmpty() ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : yVals) {
            max = Math.max(max, entry.getVal());
        }
        return yVals.isEmpty() ? 0f : max;
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(int[] colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public List<Integer> getColors() {
        return Collections.unmodifiableList(colors);
    }

    /** The colour at index, reused cyclically; a default colour when none is set. */
    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** Text size in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
