/*
 * Declares callbacks through which recording code reports FFT data and recording outcomes.
 */
package com.mivolia.androidrecording.audio;

public interface AudioRecordingHandler {
    void onFftDataCapture(byte[] fftData);

    void onMaxDuration();

    void onRecordSaveError();

    void onRecordSuccess();

    void onRecordingError();
}
