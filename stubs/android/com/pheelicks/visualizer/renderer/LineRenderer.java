/*
 * Stand-in for the android-visualizer library's LineRenderer: draws a waveform (unsigned 8-bit
 * samples, 128 = silence) as a line across the rect. Loud frames (mean deviation over a quarter of
 * full scale) are drawn with the flash paint instead. With cycleColor the paint's hue turns a
 * little every frame.
 */
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class LineRenderer {

    private final Paint paint;
    private final Paint flashPaint;
    private final boolean cycleColor;
    private float hue;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        this.paint = paint;
        this.flashPaint = flashPaint;
        this.cycleColor = cycleColor;
    }

    /** Draws the waveform over the rect. */
    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        if (waveform.length < 2) {
            return;
        }
        if (cycleColor) {
            hue = (hue + 2f) % 360f;
            int alpha = Color.alpha(paint.getColor());
            paint.setColor(Color.HSVToColor(alpha, new float[] {hue, 0.8f, 1f}));
        }
        float deviation = 0f;
        for (byte sample : waveform) {
            deviation += Math.abs((sample & 0xFF) - 128);
        }
        deviation /= waveform.length;
        Paint used = deviation > 32f ? flashPaint : paint;

        float middle = rect.top + rect.height() / 2f;
        float scale = rect.height() / 2f / 128f;
        float step = rect.width() / (float) (waveform.length - 1);
        for (int i = 0; i < waveform.length - 1; i++) {
            float y1 = middle + ((waveform[i] & 0xFF) - 128) * scale;
            float y2 = middle + ((waveform[i + 1] & 0xFF) - 128) * scale;
            canvas.drawLine(rect.left + i * step, y1, rect.left + (i + 1) * step, y2, used);
        }
    }
}
