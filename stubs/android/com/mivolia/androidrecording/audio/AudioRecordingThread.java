/*
 * Stand-in for the android-recording library's AudioRecordingThread: a Thread that records 16-bit
 * mono PCM at 44.1 kHz from the microphone (android.media.AudioRecord) into the given file as WAV
 * until stopRecording(). Each buffer read is handed to onFftDataCapture as a spectrum of its first
 * 128 samples, laid out like android.media.audiofx.Visualizer's FFT bytes (re0, re64, re1, im1,
 * re2, im2, ...). At the end the WAV header gets its sizes and the handler hears onRecordSuccess,
 * or onRecordingError when the microphone can't be used, or onRecordSaveError when the file can't
 * be written. Reads that return faster than real time (no blocking source) are paced to it.
 */
package com.mivolia.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecordingThread extends Thread {

    private static final int SAMPLE_RATE = 44100;
    private static final int FFT_SIZE = 128;
    private static final int HEADER_SIZE = 44;

    private final String fileName;
    private final AudioRecordingHandler handler;
    private volatile boolean recording = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        super("AudioRecordingThread");
        this.fileName = fileName;
        this.handler = handler;
    }

    /** Ends the recording; the thread then finishes the file and reports. */
    public void stopRecording() {
        recording = false;
    }

    @Override
    public void run() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            handler.onRecordingError();
            return;
        }
        int bufferSize = Math.max(minBufferSize, FFT_SIZE * 2);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            handler.onRecordingError();
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            handler.onRecordingError();
            return;
        }

        RandomAccessFile out;
        try {
            out = new RandomAccessFile(fileName, "rw");
            out.setLength(0);
            out.write(new byte[HEADER_SIZE]);
        } catch (IOException | RuntimeException e) {
            record.release();
            handler.onRecordSaveError();
            return;
        }

        boolean recordingFailed = false;
        boolean saveFailed = false;
        long dataSize = 0;
        short[] samples = new short[bufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        try {
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recordingFailed = true;
            }
            long start = System.currentTimeMillis();
            while (recording && !recordingFailed) {
                int read = record.read(samples, 0, samples.length);
                if (read < 0) {
                    recordingFailed = true;
                    break;
                }
                for (int i = 0; i < read; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                dataSize += read * 2L;
                if (read > 0) {
                    handler.onFftDataCapture(spectrum(samples, read));
                }
                long ahead = dataSize / 2 * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - start);
                if (ahead > 10 || read == 0) {
                    Thread.sleep(Math.max(ahead, 10));
                }
            }
        } catch (IOException e) {
            saveFailed = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            recordingFailed = true;
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException ignore) {
                // was not recording
            }
            record.release();
        }

        try {
            writeHeader(out, dataSize);
            out.close();
        } catch (IOException e) {
            saveFailed = true;
        }

        if (saveFailed) {
            handler.onRecordSaveError();
        } else if (recordingFailed) {
            handler.onRecordingError();
        } else {
            handler.onRecordSuccess();
        }
    }

    /** Discrete Fourier transform of the first FFT_SIZE samples (zero-padded), as signed bytes. */
    private static byte[] spectrum(short[] samples, int count) {
        byte[] fft = new byte[FFT_SIZE];
        for (int k = 0; k <= FFT_SIZE / 2; k++) {
            double re = 0;
            double im = 0;
            for (int j = 0; j < Math.min(count, FFT_SIZE); j++) {
                double x = samples[j] / 32768.0;
                double angle = 2 * Math.PI * j * k / FFT_SIZE;
                re += x * Math.cos(angle);
                im -= x * Math.sin(angle);
            }
            if (k == 0) {
                fft[0] = toByte(re);
            } else if (k == FFT_SIZE / 2) {
                fft[1] = toByte(re);
            } else {
                fft[2 * k] = toByte(re);
                fft[2 * k + 1] = toByte(im);
            }
        }
        return fft;
    }

    private static byte toByte(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value * 8)));
    }

    private static void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataSize));
    }
}
