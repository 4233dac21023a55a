/*
 * Stand-in for the android-recording library's AudioPlaybackManager: plays a recorded file with
 * a MediaPlayer. setupPlayback prepares the file asynchronously and calls
 * PlaybackHandler.onPreparePlayback when ready (the handler then calls start()); the end of the
 * file calls onCompletion. While playing, an android.media.audiofx.Visualizer feeds the FFT of
 * the sound to the VisualizerView when it can be had, and a MediaController is shown over the
 * view when the view is in a window. A file that is missing or can't be played is not played.
 */
package com.mivolia.androidrecording.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.widget.MediaController;

import com.mivolia.androidrecording.video.PlaybackHandler;
import com.mivolia.androidrecording.visualizer.VisualizerView;

import java.io.File;
import java.io.IOException;

public class AudioPlaybackManager {

    private static final String TAG = "AudioPlaybackManager";

    private final Context context;
    private final VisualizerView visualizerView;
    private final PlaybackHandler playbackHandler;
    private MediaPlayer player;
    private Visualizer visualizer;
    private MediaController mediaController;

    public AudioPlaybackManager(Context context, VisualizerView visualizerView, PlaybackHandler playbackHandler) {
        this.context = context;
        this.visualizerView = visualizerView;
        this.playbackHandler = playbackHandler;
    }

    public void setupPlayback(String fileName) {
        if (fileName == null || !new File(fileName).isFile()) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            player.setDataSource(fileName);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    linkVisualizer();
                    playbackHandler.onPreparePlayback();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releaseVisualizer();
                    playbackHandler.onCompletion();
                }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't play " + fileName, e);
            player.reset();
        }
    }

    public void start() {
        if (player == null) {
            return;
        }
        try {
            player.start();
            showMediaController();
        } catch (IllegalStateException e) {
            Log.w(TAG, "not ready to play", e);
        }
    }

    public void stop() {
        if (isPlaying()) {
            player.stop();
        }
        releaseVisualizer();
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /** Forgets the current file, so setupPlayback can load one again. */
    public void reset() {
        releaseVisualizer();
        if (player != null) {
            player.reset();
        }
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /** Frees the player; the manager can't play afterwards. */
    public void dispose() {
        hideMediaController();
        mediaController = null;
        releaseVisualizer();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showMediaController() {
        if (!visualizerView.isAttachedToWindow()) {
            return;
        }
        try {
            if (mediaController == null) {
                mediaController = new MediaController(context);
                mediaController.setMediaPlayer(new PlayerControl());
                mediaController.setAnchorView(visualizerView);
            }
            mediaController.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "no media controller", e);
            mediaController = null;
        }
    }

    private void linkVisualizer() {
        releaseVisualizer();
        Visualizer created = null;
        try {
            created = new Visualizer(player.getAudioSessionId());
            created.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            created.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                    visualizerView.updateVisualizerFFT(fft);
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            created.setEnabled(true);
            visualizer = created;
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "no visualizer for playback", e);
            if (created != null) {
                created.release();
            }
        }
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    private final class PlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            AudioPlaybackManager.this.start();
        }

        @Override
        public void pause() {
            AudioPlaybackManager.this.pause();
        }

        @Override
        public int getDuration() {
            return player != null ? player.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return player != null ? player.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int position) {
            if (player != null) {
                player.seekTo(position);
            }
        }

        @Override
        public boolean isPlaying() {
            return AudioPlaybackManager.this.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 100;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return player != null ? player.getAudioSessionId() : 0;
        }
    }
}
