/*
 * Records a voice message into a WAV file in the app cache and lets the user play it back. The
 * first tap on the record button collapses the button with an animation, then shows the visualizer
 * and starts recording. Later taps toggle recording directly. Recording callbacks arrive off the
 * UI thread and are posted back to it. onPause halts recording and playback, and onDestroy frees
 * the player and visualizer and deletes the file.
 */
package de.elvavel.geoduell.ui.dialog;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mivolia.androidrecording.audio.AudioPlaybackManager;
import com.mivolia.androidrecording.audio.AudioRecordingHandler;
import com.mivolia.androidrecording.audio.AudioRecordingThread;
import com.mivolia.androidrecording.video.PlaybackHandler;
import com.mivolia.androidrecording.visualizer.VisualizerView;
import com.mivolia.androidrecording.visualizer.renderer.BarGraphRenderer;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.ui.animation.CollapseAnimationOld;

import java.io.File;

public class MapVoiceMessageDialog extends ExtendedDialog<Byte[], Void> {

    /**
     * Path of the recording file. It stays null until startRecording creates the file, so it also
     * decides whether a record-button tap runs the collapse animation first.
     */
    private String tempFileName = null;
    private ImageButton playButton;
    private Button recordButton;

    /**
     * After each toggle this mirrors whether recordingThread is set; see toggleRecording.
     */
    private boolean recording;
    private AudioRecordingThread recordingThread;
    private boolean playing;

    private VisualizerView visualizerView;
    private PlaybackHandler playbackHandler;
    private AudioPlaybackManager playbackManager;

    public MapVoiceMessageDialog() {
        super(R.layout.dialog_map_voice_message);
    }

    @Override
    protected void buildDialogView(final ViewGroup view) {
        super.buildDialogView(view);

        recordButton = (Button) view.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any file exists, the button text is cleared and the collapse runs first,
                // and recording starts only once the animation ends.
                if (tempFileName == null) {
                    recordButton.setText("");

                    CollapseAnimationOld animation = new CollapseAnimationOld(recordButton, 1000);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // The visualizer becomes visible only after the collapse, so it takes
                            // the room below the collapsed button.
                            visualizerView.setVisibility(View.VISIBLE);
                            toggleRecording();
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    recordButton.startAnimation(animation);
                } else {
                    toggleRecording();
                }
            }
        });

        visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);

        visualizerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch toggles playback. A playing file is stopped; otherwise the player is reset
                // and the file set up again, and playback begins in onPreparePlayback below.
                // Returning false leaves the event unconsumed.
                if (playbackManager.isPlaying()) {
                    playbackManager.stop();
                } else {
                    playbackManager.reset();
                    playbackManager.setupPlayback(tempFileName);
                }
                return false;
            }
        });

        setupVisualizer();
        playbackHandler = new PlaybackHandler() {
            @Override
            public void onPreparePlayback() {
                playbackManager.start();
            }

            @Override
            public void onCompletion() {
            }
        };
        // Created after playbackHandler, so the manager receives the handler whose
        // onPreparePlayback starts playback.
        playbackManager = new AudioPlaybackManager(getActivity(), visualizerView, playbackHandler);
    }

    @Override
    protected Byte[] onClickOk() {
        return null;
    }

    private void setupVisualizer() {
        // Create the bar graph renderer for the audio visualizer
        Paint paint = new Paint();
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(false);
        // Alpha 200 of 255 makes the red bars slightly transparent.
        paint.setColor(Color.argb(200, 227, 69, 53));

        // Draws bars from the bottom edge, each two FFT samples wide in the library's renderer.
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(2, paint, false);
        visualizerView.addRenderer(barGraphRendererBottom);
    }

    private void toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }

        // The flag is set after the start or stop call from the recording thread, so a start that
        // failed leaves it off; an error callback toggles again to return to not recording.
        recording = recordingThread != null;
    }

    private void startRecording() {
        try {
            // The file is created once and its path kept, so later recordings use the same cache
            // path, which onDestroy deletes.
            if (tempFileName == null) {
                File tempFile = File.createTempFile("voice_message", ".wav", getActivity().getCacheDir());
                tempFileName = tempFile.getPath();
            }

            recordingThread = new AudioRecordingThread(tempFileName, new AudioRecordingHandler() {
                @Override
                public void onFftDataCapture(final byte[] bytes) {
                    // FFT data comes from the recording thread. The visualizer is updated on the
                    // UI thread, and the update is skipped once onDestroy has nulled
                    // visualizerView.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (visualizerView != null) {
                                visualizerView.updateVisualizerFFT(bytes);
                            }
                        }
                    });
                }

                @Override
                public void onRecordSuccess() {
                }

                @Override
                public void onRecordingError() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // recording is still true here, so this toggle stops and clears the
                            // thread and sets recording back to false.
                            toggleRecording();
                            Toast.makeText(getActivity(), getString(R.string.error_recording), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onRecordSaveError() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same recovery as onRecordingError: stop, clear the flag and tell the
                            // user.
                            toggleRecording();
                            Toast.makeText(getActivity(), getString(R.string.error_recording), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onMaxDuration() {
                }
            });

            recordingThread.start();
        } catch (Exception e) {
            // Any failure leaves recordingThread unset, so toggleRecording keeps recording false.
            gameService.handleException(e);
        }
    }

    private void stopRecording() {
        if (recordingThread != null) {
            recordingThread.stopRecording();
            // Clearing the reference is what makes toggleRecording report that recording has
            // stopped.
            recordingThread = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Capture stops when the dialog leaves the foreground; playback is paused and its controls
        // are hidden.
        if (recordingThread != null) {
            recordingThread.stopRecording();
        }

        if (playbackManager != null) {
            playbackManager.pause();
            playbackManager.hideMediaController();
        }
    }

    @Override
    public void onDestroy() {
        if (playbackManager != null) {
            playbackManager.dispose();
        }
        playbackHandler = null;
        // The visualizer is released and nulled before super.onDestroy, and pending FFT updates
        // check for that null.
        visualizerView.release();
        visualizerView = null;
        if (tempFileName != null) {
            // The recording lasts only as long as the dialog, so its cache file is deleted here.
            new File(tempFileName).delete();
        }
        super.onDestroy();
    }

}
