/*
 * Stand-in for the android-visualizer library's VisualizerView: link(MediaPlayer) attaches an
 * android.media.audiofx.Visualizer to the player's audio session and keeps its latest waveform;
 * onDraw hands that waveform to every added renderer. When the Visualizer can't be had (no
 * permission, no audio engine, no player) the view simply stays empty.
 */
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pheelicks.visualizer.renderer.LineRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VisualizerView extends View {

    private static final String TAG = "VisualizerView";

    private final List<LineRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Rect rect = new Rect();
    private volatile byte[] waveform;
    private Visualizer visualizer;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the waveform of what the player plays; replaces an earlier link. */
    public void link(MediaPlayer player) {
        release();
        if (player == null) {
            return;
        }
        Visualizer created = null;
        try {
            created = new Visualizer(player.getAudioSessionId());
            created.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            created.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                    waveform = bytes.clone();
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            created.setEnabled(true);
            visualizer = created;
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "no visualizer for this player", e);
            if (created != null) {
                created.release();
            }
        }
    }

    public void addRenderer(LineRenderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void clearRenderers() {
        renderers.clear();
    }

    /** Detaches from the player and frees the Visualizer. */
    public void release() {
        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
            } catch (RuntimeException ignore) {
                // released anyway below
            }
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] current = waveform;
        if (current == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (LineRenderer renderer : renderers) {
            renderer.render(canvas, current, rect);
        }
    }
}
