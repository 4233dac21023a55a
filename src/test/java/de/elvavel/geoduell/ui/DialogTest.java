/*
 * Robolectric tests of the game screen's dialogs, built on RoundFixture. The first test checks
 * that the hints dialog shows every hint string, and that the start position button moves a
 * panorama back to the map's place. The second test records a voice message, checks the WAV file
 * on disk, and plays it back. The third test answers the photo dialog's camera intent with a
 * written JPEG and expects the dialog to show it and return it. Support dialogs are shown under
 * the tag "dialog", and the test waits until they are showing before touching their views.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.ui.dialog.ExtendedDialog;
import de.elvavel.geoduell.ui.dialog.MapPhotoMessageDialog;
import de.elvavel.geoduell.ui.dialog.MapVoiceMessageDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogTest extends RoundFixture {

    /**
     * Shows the fragment and waits until its Dialog exists and is showing, so callers can find
     * views in it right away.
     */
    private <T extends DialogFragment> T show(AppCompatActivity activity, T dialog) throws Exception {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void theGameHintsShowAndTheStartPositionButtonLeadsBackToTheMapsPlace() throws Exception {
        startAcceptedGame(1);
        GameMapEntity map = game.gameMaps.get(0);
        GameActivity activity = openGameScreen();
        View front = activity.getFrontFragment().getView();

        front.findViewById(R.id.menuItemGameHints).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("gameHints") != null);
        // The hints dialog's root view is read from its "view" field. Only its direct TextView
        // children are collected.
        ViewGroup hints = (ViewGroup) field(activity.getSupportFragmentManager().findFragmentByTag("gameHints"), "view");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < hints.getChildCount(); i++) {
            if (hints.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) hints.getChildAt(i)).getText().toString());
            }
        }
        // Every configured hint must appear; extra texts do not fail the check.
        assertTrue(texts.containsAll(Arrays.asList(activity.getResources().getStringArray(R.array.text_game_hints))));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gameHints")).dismiss();

        StreetViewPanorama panorama = panorama(activity);
        // 0.001 degrees of latitude is about 111 m north of the map's coordinate, a place the
        // panorama can be told apart from.
        LatLng walkedTo = new LatLng(map.getLatitude() + 0.001, map.getLongitude());
        panorama.setPosition(walkedTo, 100);
        waitFor(() -> walkedTo.equals(panorama.getLocation().position));
        front.findViewById(R.id.menuItemStartPosition).performClick();
        // The start position button must move the panorama back to the map's place.
        waitFor(() -> place(map).equals(panorama.getLocation().position));
    }

    @Test
    public void theVoiceMessageDialogRecordsAndPlaysTheRecordingBack() throws Exception {
        // Every data source is reported as 1000 ms long with no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppCompatActivity activity = start(AppCompatActivity.class, new Intent());
        MapVoiceMessageDialog dialog = show(activity, new MapVoiceMessageDialog());
        View record = dialog.getDialog().findViewById(R.id.recordButton);
        View visualizer = dialog.getDialog().findViewById(R.id.visualizerView);

        // The first click starts recording. The visualizer then shows, a recording thread exists,
        // and the record button shrinks to a width below the visualizer's.
        record.performClick();
        waitFor(() -> visualizer.isShown() && field(dialog, "recordingThread") != null);
        assertTrue(record.isShown() && record.getWidth() > 0 && record.getWidth() < visualizer.getWidth());
        String fileName = (String) field(dialog, "tempFileName");
        // Waits until the file is larger than the 44-byte WAV header plus 44100 data bytes, so
        // some audio has been written.
        waitFor(() -> new File(fileName).length() > 44 + 44100);
        Thread recording = (Thread) field(dialog, "recordingThread");
        // The second click stops recording. Joining the thread for up to 5 s lets it finish
        // writing the header before the file is read.
        record.performClick();
        recording.join(5000);
        try (RandomAccessFile wav = new RandomAccessFile(fileName, "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            // A WAV file starts with the ASCII tag RIFF.
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            wav.seek(40);
            // Bytes 40 to 43 hold the data chunk size in little-endian order, so readInt's
            // big-endian value is byte-reversed. It must equal the file length minus the 44-byte
            // header.
            assertEquals(wav.length() - 44, Integer.reverseBytes(wav.readInt()));
        }

        long now = SystemClock.uptimeMillis();
        // A touch down on the visualizer at (5, 5) starts playback of the recording.
        visualizer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        MediaPlayer player = (MediaPlayer) field(field(dialog, "playbackManager"), "player");
        waitFor(() -> player.isPlaying());
        // The player must play the file that was recorded.
        assertEquals(DataSource.toDataSource(fileName), shadowOf(player).getDataSource());
    }

    @Test
    public void thePhotoMessageDialogShowsThePictureTheCameraTook() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the package manager
        // resolves that intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        AppCompatActivity activity = start(AppCompatActivity.class, new Intent());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The pictures directory is created beforehand; the test later writes the JPEG to the path
        // given as the output uri.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
        MapPhotoMessageDialog dialog = show(activity, new MapPhotoMessageDialog());
        // A one-element array lets the anonymous listener hand the bitmap back to the test.
        Bitmap[] result = new Bitmap[1];
        dialog.setResultListener(new ExtendedDialog.ResultListener<Bitmap, Void>() {
            @Override
            public void onOk(Bitmap bitmap) {
                result[0] = bitmap;
            }

            @Override
            public void onCancel(Void nothing) {
            }
        });

        dialog.getDialog().findViewById(R.id.takePictureButton).performClick();
        // The take-picture button starts the capture intent for a result. Its EXTRA_OUTPUT uri
        // names the file the picture goes to.
        ShadowActivity.IntentForResult taking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taking.intent.getAction());
        Uri output = taking.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 64x48 JPEG where the camera would, then sends RESULT_OK so the dialog loads
        // that file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(activity).receiveResult(taking.intent, Activity.RESULT_OK, new Intent());

        ImageView image = (ImageView) dialog.getDialog().findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A width of 64 shows that the dialog decoded the written file.
        assertEquals(64, shown.getWidth());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button passes the bitmap to onOk.
        waitFor(() -> result[0] != null);
        assertNotNull(result[0]);
    }
}
