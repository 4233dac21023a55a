/*
 * Stand-in for MPAndroidChart's Chart: the base view of the charts. Holds the data, description,
 * legend and animation phases; onDraw shows "No chart data available." without data, otherwise
 * lets the subclass draw the values and then draws the legend and the description.
 * animateX/animateY run the x or y phase from 0 to 1 along the given easing.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart extends View {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("###,###,##0.0");

    protected ChartData<?> data;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected boolean highlightEnabled = true;
    private final Legend legend = new Legend();
    /**
     * The description starts empty in this stub, so none is drawn until one is set; the library's
     * Chart starts with the text "Description" and draws it in the corner by default.
     */
    private String description = "";
    private boolean touchEnabled = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    public void setData(ChartData<?> data) {
        this.data = data;
        notifyDataSetChanged();
        invalidate();
    }

    public ChartData<?> getData() {
        return data;
    }

    /** Recomputes what depends on the data (ranges and scroll position). */
    public void notifyDataSetChanged() {
        onDataChanged();
    }

    protected void onDataChanged() {
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        animate(durationMillis, easing, true);
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        animate(durationMillis, easing, false);
    }

    private void animate(int durationMillis, Easing.EasingOption easing, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (Float) animation.getAnimatedValue();
                if (x) {
                    phaseX = phase;
                } else {
                    phaseY = phase;
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        return onChartTouch(event);
    }

    /** Touch handling of the subclass; only called while touch is enabled and data is set. */
    protected boolean onChartTouch(MotionEvent event) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (data == null || data.getYValCount() == 0) {
            text.setColor(Color.rgb(247, 189, 51));
            text.setTextSize(dp(12));
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", area.centerX(), area.centerY(), text);
            return;
        }

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        boolean below = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_LEFT;
        if (below && !labels.isEmpty()) {
            area.bottom -= dp(legend.getTextSize()) * 1.6f;
        }
        if (!description.isEmpty()) {
            area.bottom -= dp(12) * 1.4f;
        }

        drawData(canvas, area);
        drawLegend(canvas, area, labels, colors, below);

        if (!description.isEmpty()) {
            text.setColor(Color.BLACK);
            text.setTextSize(dp(12));
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - dp(2), text);
        }
    }

    /** Draws the values of the data inside area. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** Adds one label and colour per legend key. */
    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    private void drawLegend(Canvas canvas, RectF area, List<String> labels, List<Integer> colors, boolean below) {
        if (labels.isEmpty()) {
            return;
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(legend.getTextColor());
        text.setTextSize(dp(legend.getTextSize()));
        Paint form = new Paint(Paint.ANTI_ALIAS_FLAG);
        form.setStrokeWidth(dp(3));
        float formSize = dp(legend.getFormSize());
        float lineHeight = text.getTextSize() * 1.4f;

        float x;
        float y;
        if (below) {
            x = getPaddingLeft();
            y = area.bottom + text.getTextSize() * 1.3f;
        } else {
            x = area.centerX() - formSize;
            y = area.centerY() - (labels.size() - 1) * lineHeight / 2f + text.getTextSize() / 3f;
        }
        for (int i = 0; i < labels.size(); i++) {
            form.setColor(colors.get(i));
            float formY = y - text.getTextSize() / 3f;
            if (legend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawLine(x, formY, x + formSize, formY, form);
            } else {
                canvas.drawRect(x, formY - formSize / 2f, x + formSize, formY + formSize / 2f, form);
            }
            float textX = x + formSize + dp(legend.getFormToTextSpace());
            canvas.drawText(labels.get(i), textX, y, text);
            if (below) {
                x = textX + text.measureText(labels.get(i)) + dp(legend.getXEntrySpace());
            } else {
                y += lineHeight;
            }
        }
    }

    /** The value as text: with the data set's formatter, else with one decimal. */
    protected String format(DataSet<?> dataSet, float value) {
        ValueFormatter formatter = dataSet.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value) : DEFAULT_FORMAT.format(value);
    }

    /** A paint for the value texts of a data set. */
    protected Paint valuePaint(DataSet<?> dataSet) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dataSet.getValueTextColor());
        paint.setTextSize(dp(dataSet.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
