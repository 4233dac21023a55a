/*
 * Stand-in for MPAndroidChart's LineChart: draws each data set as a plain line with a dot per
 * entry, in the data set's first colour, and writes the values above the dots. animateX reveals
 * the entries from left to right.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content, int first, int visible, boolean drawValues) {
        if (!(data instanceof LineData)) {
            return;
        }
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStrokeWidth(dp(2));
        for (LineDataSet dataSet : ((LineData) data).getDataSets()) {
            // Each data set is drawn in its first colour only, lines and dots alike, in this stub;
            // the library's LineChart colours each segment by its entry's colour and draws the
            // dots in the data set's separate circle colours.
            line.setColor(dataSet.getColor(0));
            Paint valuePaint = valuePaint(dataSet);
            List<Entry> entries = dataSet.getYVals();
            int shown = (int) Math.ceil(entries.size() * phaseX);
            float lastX = 0f;
            float lastY = 0f;
            for (int e = 0; e < shown; e++) {
                Entry entry = entries.get(e);
                float x = xCenter(content, entry.getXIndex());
                float y = yPixel(content, animated(entry.getVal()));
                if (e > 0) {
                    canvas.drawLine(lastX, lastY, x, y, line);
                }
                canvas.drawCircle(x, y, dp(3), line);
                boolean inWindow = entry.getXIndex() >= first && entry.getXIndex() < first + visible;
                if (drawValues && inWindow) {
                    canvas.drawText(format(dataSet, entry.getVal()), x, y - dp(6), valuePaint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        if (!(data instanceof LineData)) {
            return;
        }
        for (LineDataSet dataSet : ((LineData) data).getDataSets()) {
            if (dataSet.getLabel() != null && !dataSet.getLabel().isEmpty()) {
                labels.add(dataSet.getLabel());
                colors.add(dataSet.getColor(0));
            }
        }
    }
}
