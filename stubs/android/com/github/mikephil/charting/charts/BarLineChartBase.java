/*
 * Stand-in for MPAndroidChart's BarLineChartBase: what BarChart and LineChart share. Lays out
 * the y range (from the data, with 0 kept inside when the shown y-axis starts at zero), the left
 * and right y labels, the x labels, grid lines and the visible x window (setVisibleXRange; a
 * horizontal drag scrolls it when dragging is enabled). A tap highlights the nearest x index when
 * highlighting is enabled. Zooming is not done; its switches are only kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BarLineChartBase extends Chart {

    private static final DecimalFormat AXIS_FORMAT = new DecimalFormat("###,###,##0.#");

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean drawGridBackground = true;
    private boolean pinchZoom;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private float visibleXRange;
    private int maxVisibleValueCount = 100;

    private int firstVisibleX;
    private int highlightedX = -1;
    private float lastTouchX;
    private float dragRest;
    private float slotWidth = 1f;
    private float contentLeft;

    /** The y value range of the last layout, in value units. */
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** At most this many x indexes are shown at once. */
    public void setVisibleXRange(float range) {
        visibleXRange = range;
        invalidate();
    }

    /** Values are written only while fewer entries than this are visible. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    @Override
    protected void onDataChanged() {
        firstVisibleX = 0;
        highlightedX = -1;
    }

    /** Number of x indexes shown at once. */
    protected int visibleCount() {
        int count = Math.max(1, data.getXValCount());
        return visibleXRange > 0 ? Math.max(1, Math.min(count, (int) Math.ceil(visibleXRange))) : count;
    }

    /** The stack sums or values that decide the y range; the data's own range by default. */
    protected float dataMin() {
        return data.getYMin();
    }

    protected float dataMax() {
        return data.getYMax();
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        YAxis rangeAxis = axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
        yMin = dataMin();
        yMax = dataMax();
        if (rangeAxis.isStartAtZeroEnabled()) {
            yMin = Math.min(0f, yMin);
            yMax = Math.max(0f, yMax);
        }
        if (yMax - yMin < 1e-6f) {
            yMax = yMin + 1f;
        }
        yMax += (yMax - yMin) * 0.1f;

        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF content = new RectF(area);
        // Ticks are either the two range ends or five evenly spaced values; MPAndroidChart instead
        // picks rounded label steps from the axis's label count.
        float[] ticks = rangeAxis.isShowOnlyMinMaxEnabled()
                ? new float[] {yMin, yMax}
                : new float[] {yMin, yMin + (yMax - yMin) / 4f, yMin + (yMax - yMin) / 2f,
                        yMin + (yMax - yMin) * 3f / 4f, yMax};
        float leftWidth = axisWidth(axisLeft, ticks, label);
        float rightWidth = axisWidth(axisRight, ticks, label);
        float xLabelHeight = xAxis.isEnabled() ? dp(xAxis.getTextSize()) * 1.5f : 0f;
        content.left += leftWidth;
        content.right -= rightWidth;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            content.bottom -= xLabelHeight;
        } else {
            content.top += xLabelHeight;
        }
        content.top += dp(4);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            Paint background = new Paint();
            background.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, background);
        }
        drawYAxis(canvas, axisLeft, ticks, content, true, label);
        drawYAxis(canvas, axisRight, ticks, content, false, label);

        int count = data.getXValCount();
        int visible = visibleCount();
        firstVisibleX = Math.max(0, Math.min(firstVisibleX, Math.max(0, count - visible)));
        slotWidth = content.width() / visible;
        contentLeft = content.left;
        drawXAxis(canvas, content, visible, label);

        canvas.save();
        canvas.clipRect(content);
        drawValues(canvas, content, firstVisibleX, visible, visible < maxVisibleValueCount);
        if (highlightEnabled && highlightedX >= 0) {
            Paint highlight = new Paint();
            highlight.setColor(Color.rgb(255, 187, 115));
            highlight.setStrokeWidth(dp(1));
            float x = xCenter(content, highlightedX);
            canvas.drawLine(x, content.top, x, content.bottom, highlight);
        }
        canvas.restore();
    }

    /** Draws the entries with x index in [first, first + visible); values only if drawValues. */
    protected abstract void drawValues(Canvas canvas, RectF content, int first, int visible, boolean drawValues);

    /** Centre x of the slot of an x index. */
    protected float xCenter(RectF content, int xIndex) {
        return content.left + (xIndex - firstVisibleX + 0.5f) * slotWidth;
    }

    protected float slotWidth() {
        return slotWidth;
    }

    /** Pixel y of a value. */
    protected float yPixel(RectF content, float value) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    /** The value the y animation starts from: 0 if it is inside the range, else the range end. */
    protected float yBase() {
        return Math.max(yMin, Math.min(yMax, 0f));
    }

    /** The value scaled by the y animation phase towards the base. */
    protected float animated(float value) {
        float base = yBase();
        return base + (value - base) * phaseY;
    }

    private float axisWidth(YAxis axis, float[] ticks, Paint label) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        label.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float tick : ticks) {
            width = Math.max(width, label.measureText(formatAxis(axis, tick)));
        }
        return width + dp(6);
    }

    private String formatAxis(YAxis axis, float value) {
        ValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value) : AXIS_FORMAT.format(value);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] ticks, RectF content, boolean left, Paint label) {
        if (!axis.isEnabled()) {
            return;
        }
        Paint line = new Paint();
        label.setTextSize(dp(axis.getTextSize()));
        label.setColor(axis.getTextColor());
        label.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float tick : ticks) {
            float y = yPixel(content, tick);
            if (axis.isDrawGridLinesEnabled()) {
                line.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, line);
            }
            float x = left ? content.left - dp(3) : content.right + dp(3);
            canvas.drawText(formatAxis(axis, tick), x, y + label.getTextSize() / 3f, label);
        }
        line.setColor(axis.getAxisLineColor());
        float x = left ? content.left : content.right;
        canvas.drawLine(x, content.top, x, content.bottom, line);
    }

    private void drawXAxis(Canvas canvas, RectF content, int visible, Paint label) {
        if (!xAxis.isEnabled()) {
            return;
        }
        List<String> xVals = data.getXVals();
        label.setTextSize(dp(xAxis.getTextSize()));
        label.setColor(xAxis.getTextColor());
        label.setTextAlign(Paint.Align.CENTER);
        float widest = 1f;
        for (String xVal : xVals) {
            widest = Math.max(widest, label.measureText(xVal));
        }
        int step = Math.max(1, (int) Math.ceil((widest + dp(4)) / slotWidth));
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float y = bottom ? content.bottom + label.getTextSize() * 1.2f : content.top - label.getTextSize() * 0.4f;
        for (int i = firstVisibleX; i < Math.min(xVals.size(), firstVisibleX + visible); i += step) {
            canvas.drawText(xVals.get(i), xCenter(content, i), y, label);
        }
        Paint line = new Paint();
        line.setColor(xAxis.getAxisLineColor());
        float lineY = bottom ? content.bottom : content.top;
        canvas.drawLine(content.left, lineY, content.right, lineY, line);
        if (xAxis.isDrawGridLinesEnabled()) {
            line.setColor(xAxis.getGridColor());
            for (int i = firstVisibleX; i < Math.min(xVals.size(), firstVisibleX + visible); i += step) {
                float x = xCenter(content, i);
                canvas.drawLine(x, content.top, x, content.bottom, line);
            }
        }
    }

    @Override
    protected boolean onChartTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                dragRest = 0f;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled) {
                    dragRest += event.getX() - lastTouchX;
                    lastTouchX = event.getX();
                    // The window moves by whole x indexes, keeping the leftover pixels in
                    // dragRest; MPAndroidChart pans its viewport by pixels. For example, with 50
                    // px slots a 120 px drag to the right shifts firstVisibleX back by 2 and keeps
                    // 20 px.
                    int shift = (int) (dragRest / slotWidth);
                    if (shift != 0) {
                        dragRest -= shift * slotWidth;
                        firstVisibleX -= shift;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap here is any up within 300 ms of its down, and it highlights a whole x
                // index: the floor of the slot under the finger, clamped to 0 through count - 1.
                // MPAndroidChart detects taps with a gesture detector and highlights the touched
                // entry of a data set.
                if (highlightEnabled && event.getEventTime() - event.getDownTime() < 300) {
                    float relative = (event.getX() - contentLeft) / slotWidth;
                    highlightedX = Math.max(0, Math.min(data.getXValCount() - 1, firstVisibleX + (int) Math.floor(relative)));
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }
}
