/*
 * Stand-in for MPAndroidChart's YAxis: a value axis. startAtZero (on by default) keeps 0 inside
 * the range; showOnlyMinMax labels only the ends; the formatter formats its labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    private boolean startAtZero = true;
    private boolean showOnlyMinMax;
    private ValueFormatter valueFormatter;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    public void setShowOnlyMinMax(boolean showOnlyMinMax) {
        this.showOnlyMinMax = showOnlyMinMax;
    }

    public boolean isShowOnlyMinMaxEnabled() {
        return showOnlyMinMax;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
