/*
 * Stand-in for the android-visualizer library's TunnelPlayerWorkaround: on devices that decode
 * audio in a "tunnel" (system property tunnel.decode=true) a Visualizer gets no data unless some
 * other player is running, so createSilentMediaPlayer starts a looping player of silence (a WAV
 * file written once to the cache directory). It returns null when no such player can be made.
 */
package com.pheelicks.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class TunnelPlayerWorkaround {

    private static final String TAG = "TunnelPlayerWorkaround";
    private static final String TUNNEL_DECODE_PROPERTY = "tunnel.decode";
    private static final int SAMPLE_RATE = 8000;

    private TunnelPlayerWorkaround() {
    }

    public static boolean isTunnelDecodeEnabled(Context context) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return "true".equals(get.invoke(null, TUNNEL_DECODE_PROPERTY, "false"));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    public static MediaPlayer createSilentMediaPlayer(Context context) {
        MediaPlayer player = new MediaPlayer();
        try {
            File silence = new File(context.getCacheDir(), "tunnel_workaround_silence.wav");
            if (!silence.isFile()) {
                writeSilence(silence);
            }
            player.setDataSource(silence.getPath());
            player.setLooping(true);
            player.prepare();
            player.start();
            return player;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no silent player", e);
            player.release();
            return null;
        }
    }

    /** One second of 16-bit mono silence as a WAV file. */
    private static void writeSilence(File file) throws IOException {
        int dataSize = SAMPLE_RATE * 2;
        byte[] wav = new byte[44 + dataSize];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + dataSize);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        putShort(wav, 20, 1);
        putShort(wav, 22, 1);
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE * 2);
        putShort(wav, 32, 2);
        putShort(wav, 34, 16);
        putAscii(wav, 36, "data");
        putInt(wav, 40, dataSize);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
