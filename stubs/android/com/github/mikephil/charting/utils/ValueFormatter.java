/*
 * Stand-in for MPAndroidChart's ValueFormatter (2.0-era, in ...charting.utils): turns a chart
 * value into the text drawn for it.
 */
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
