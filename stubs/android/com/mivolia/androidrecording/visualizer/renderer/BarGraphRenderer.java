/*
 * Stand-in for the android-recording library's BarGraphRenderer: draws FFT bytes (laid out like
 * android.media.audiofx.Visualizer's: re0, reN/2, re1, im1, ...) as vertical bars, one per
 * `divisions` frequency bins, their height the bin's level in decibels (0 to 45 dB over the
 * rect's height). Bars hang from the top edge when top is true, else rise from the bottom.
 */
package com.mivolia.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BarGraphRenderer {

    private static final float MAX_DB = 45f;

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        this.divisions = Math.max(1, divisions);
        this.paint = paint;
        this.top = top;
    }

    /** Draws the bars over the rect. */
    public void render(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        if (bins < 2) {
            return;
        }
        int bars = (bins - 1 + divisions - 1) / divisions;
        for (int bar = 0; bar < bars; bar++) {
            int k = 1 + bar * divisions;
            float magnitude = (float) Math.hypot(fft[2 * k], fft[2 * k + 1]);
            float db = magnitude > 0 ? (float) (10 * Math.log10(magnitude * magnitude)) : 0f;
            float height = Math.max(0f, Math.min(1f, db / MAX_DB)) * rect.height();
            float x = rect.left + (bar + 0.5f) * rect.width() / bars;
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + height, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
            }
        }
    }
}
