/*
 * Stand-in for MPAndroidChart's PieChart: draws the entries as plain slices (a ring when the hole
 * is on), clockwise from the rotation angle, each in the data set's colour at its entry index.
 * Values are written in the slices, as shares of the total in percent when percent values are
 * on; slice names (the x labels, in entry order) are written below the values when slice text
 * is on. animateY grows the slices; dragging turns the pie when rotation is on.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart {

    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean drawSliceText = true;
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private boolean holeColorTransparent;
    private float transparentCircleRadius = 55f;

    private float centerX;
    private float centerY;
    private double lastTouchAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    /** The stand-in has no centre text to draw; the switch is only kept. */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeColorTransparent = enabled;
    }

    /** Outer radius of the translucent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        if (!(data instanceof PieData)) {
            return;
        }
        PieDataSet dataSet = ((PieData) data).getDataSet();
        List<String> xVals = data.getXVals();
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4);
        if (radius <= 0) {
            return;
        }
        centerX = area.centerX();
        centerY = area.centerY();
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        RectF outerOval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        RectF innerOval = new RectF(centerX - inner, centerY - inner, centerX + inner, centerY + inner);

        float total = dataSet.getYValueSum();
        Paint slice = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint valuePaint = valuePaint(dataSet);
        List<Entry> entries = dataSet.getYVals();
        float angle = rotationAngle;
        for (int e = 0; e < entries.size(); e++) {
            Entry entry = entries.get(e);
            float sweep = total == 0f ? 0f : entry.getVal() / total * 360f * phaseY;
            slice.setColor(dataSet.getColor(e));
            Path path = new Path();
            path.arcTo(outerOval, angle, sweep);
            if (inner > 0) {
                path.arcTo(innerOval, angle + sweep, -sweep);
            } else {
                path.lineTo(centerX, centerY);
            }
            path.close();
            canvas.drawPath(path, slice);

            double middle = Math.toRadians(angle + sweep / 2f);
            float textRadius = (radius + inner) / 2f;
            float x = centerX + (float) (Math.cos(middle) * textRadius);
            float y = centerY + (float) (Math.sin(middle) * textRadius);
            float value = usePercentValues && total != 0f ? entry.getVal() / total * 100f : entry.getVal();
            canvas.drawText(format(dataSet, value), x, y, valuePaint);
            if (drawSliceText && e < xVals.size()) {
                canvas.drawText(xVals.get(e), x, y + valuePaint.getTextSize() * 1.1f, valuePaint);
            }
            angle += sweep;
        }

        if (drawHole) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setColor(Color.argb(100, 255, 255, 255));
            ring.setStyle(Paint.Style.STROKE);
            float ringOuter = radius * transparentCircleRadius / 100f;
            if (ringOuter > inner) {
                ring.setStrokeWidth(ringOuter - inner);
                canvas.drawCircle(centerX, centerY, (ringOuter + inner) / 2f, ring);
            }
            if (!holeColorTransparent) {
                Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
                hole.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, inner, hole);
            }
        }
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        if (!(data instanceof PieData)) {
            return;
        }
        PieDataSet dataSet = ((PieData) data).getDataSet();
        List<String> xVals = data.getXVals();
        List<Entry> entries = dataSet.getYVals();
        for (int e = 0; e < entries.size() && e < xVals.size(); e++) {
            labels.add(xVals.get(e));
            colors.add(dataSet.getColor(e));
        }
    }

    /**
     * In this stub a touch only turns the pie, and the inherited highlight switch is read nowhere
     * here; the library's PieChart highlights the tapped slice when highlighting is on.
     */
    @Override
    protected boolean onChartTouch(MotionEvent event) {
        if (!rotationEnabled) {
            return false;
        }
        double touchAngle = Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            rotationAngle = (float) (((rotationAngle + touchAngle - lastTouchAngle) % 360 + 360) % 360);
            invalidate();
        }
        lastTouchAngle = touchAngle;
        return true;
    }
}
