/*
 * Stand-in for the android-recording library's VisualizerView: keeps the last FFT bytes it was
 * given (updateVisualizerFFT, any thread) and draws them with every added renderer. release()
 * drops the data and the renderers, so the view stays empty from then on.
 */
package com.mivolia.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mivolia.androidrecording.visualizer.renderer.BarGraphRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VisualizerView extends View {

    private final List<BarGraphRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Rect rect = new Rect();
    private volatile byte[] fft;
    private volatile boolean released;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(BarGraphRenderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void updateVisualizerFFT(byte[] bytes) {
        if (released || bytes == null) {
            return;
        }
        fft = bytes.clone();
        postInvalidate();
    }

    public void release() {
        released = true;
        fft = null;
        renderers.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] current = fft;
        if (current == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (BarGraphRenderer renderer : renderers) {
            renderer.render(canvas, current, rect);
        }
    }
}
