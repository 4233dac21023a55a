/*
 * Stand-in for MPAndroidChart's BarChart: draws each data set's entries as plain bars, the data
 * sets of one x index side by side. A stacked entry is drawn as segments coloured by slot; a plain
 * entry takes the data set's colour at its entry index. Values are written above the bar (or
 * inside its top), as one total per stack or one per segment.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends BarLineChartBase {

    private boolean drawValuesForWholeStack = true;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValuesForWholeStack(boolean enabled) {
        drawValuesForWholeStack = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content, int first, int visible, boolean drawValues) {
        if (!(data instanceof BarData)) {
            return;
        }
        List<BarDataSet> dataSets = ((BarData) data).getDataSets();
        // Bar width comes only from the slot: 80% of it, split evenly among the data sets,
        // whatever bar or group space they carry; in MPAndroidChart those spaces shape the bars.
        float groupWidth = slotWidth() * 0.8f;
        float barWidth = groupWidth / Math.max(1, dataSets.size());
        Paint bar = new Paint();
        Paint shadow = new Paint();
        shadow.setColor(Color.rgb(215, 215, 215));

        for (int d = 0; d < dataSets.size(); d++) {
            BarDataSet dataSet = dataSets.get(d);
            Paint valuePaint = valuePaint(dataSet);
            List<BarEntry> entries = dataSet.getYVals();
            for (int e = 0; e < entries.size(); e++) {
                BarEntry entry = entries.get(e);
                int x = entry.getXIndex();
                if (x < first || x >= first + visible) {
                    continue;
                }
                float left = xCenter(content, x) - groupWidth / 2f + d * barWidth;
                float right = left + barWidth;
                if (drawBarShadow) {
                    canvas.drawRect(left, content.top, right, content.bottom, shadow);
                }
                float[] vals = entry.getVals();
                if (vals == null) {
                    vals = new float[] {entry.getVal()};
                }
                float bottomValue = yBase();
                float top = yPixel(content, bottomValue);
                for (int k = 0; k < vals.length; k++) {
                    float topValue = bottomValue + vals[k];
                    bar.setColor(entry.getVals() == null ? dataSet.getColor(e) : dataSet.getColor(k));
                    float segmentBottom = yPixel(content, animated(bottomValue));
                    top = yPixel(content, animated(topValue));
                    canvas.drawRect(left, Math.min(top, segmentBottom), right, Math.max(top, segmentBottom), bar);
                    if (drawValues && !drawValuesForWholeStack && vals.length > 1 && vals[k] != 0f) {
                        canvas.drawText(format(dataSet, vals[k]), (left + right) / 2f,
                                (top + segmentBottom) / 2f + valuePaint.getTextSize() / 3f, valuePaint);
                    }
                    bottomValue = topValue;
                }
                if (drawValues && (drawValuesForWholeStack || vals.length == 1)) {
                    float offset = valuePaint.getTextSize() * 1.1f;
                    float y = drawValueAboveBar ? top - offset / 3f : top + offset;
                    canvas.drawText(format(dataSet, entry.getVal()), (left + right) / 2f, y, valuePaint);
                }
            }
        }
    }

    @Override
    protected float dataMin() {
        return Math.min(super.dataMin(), 0f);
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        if (!(data instanceof BarData)) {
            return;
        }
        for (BarDataSet dataSet : ((BarData) data).getDataSets()) {
            String[] stackLabels = dataSet.getStackLabels();
            if (dataSet.isStacked() && stackLabels.length > 0) {
                for (int k = 0; k < stackLabels.length; k++) {
                    labels.add(stackLabels[k]);
                    colors.add(dataSet.getColor(k));
                }
            } else if (dataSet.getLabel() != null && !dataSet.getLabel().isEmpty()) {
                labels.add(dataSet.getLabel());
                colors.add(dataSet.getColor(0));
            }
        }
    }
}
