/*
 * Robolectric tests of map messages on the game screen, built on RoundFixture's game, other player
 * and their row. Text and sound messages are sent from floating-menu dialogs. Each must reach the
 * other player as an ON_UPDATE_MAP_MESSAGE notice for this game, placed at the map's coordinates.
 * A message from the other player must join the list, and the list's toggle then expands and
 * collapses it. A stopped sound can be played again, and closing the screen must end its media
 * player and background thread.
 */
package de.elvavel.geoduell.ui;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapMessageEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapMessageTest extends RoundFixture {
    /**
     * One token serves both to decode incoming notices and to encode the message the other player
     * sends.
     */
    private static final TypeToken<GameMapMessageEntity> MAP_MESSAGE = new TypeToken<GameMapMessageEntity>() {};

    /** Opens a floating menu item's dialog and returns it once shown. */
    private AlertDialog openDialog(GameActivity activity, int menuItem, String tag) throws Exception {
        // The wait needs both conditions: the fragment can be registered under its tag before its
        // dialog is showing.
        activity.getFrontFragment().getView().findViewById(menuItem).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private GameMapMessageEntity received() throws Exception {
        // Idling the main looper runs the tasks the dialog click posted, so the message is
        // actually sent before the test waits for the notice.
        ShadowLooper.idleMainLooper();
        JsonCommand notice = other.await("ON_UPDATE_MAP_MESSAGE");
        assertEquals(game.getId().toString(), notice.getParameter("gameId"));
        return notice.getObject("mapMessage", MAP_MESSAGE);
    }

    @Test
    public void messagesPlacedInTheStreetViewReachTheOtherPlayerAndTheirsShowUpInTheList() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so the list's
        // sound players can be prepared and played in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One round, so the test uses the game's single map.
        startAcceptedGame(1);
        GameMapEntity map = game.gameMaps.get(0);
        GameActivity activity = openGameScreen();

        AlertDialog textDialog = openDialog(activity, R.id.menuItemTextMessage, "mapTextMessage");
        ((EditText) textDialog.findViewById(R.id.messageInput)).setText("Look at the church");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameMapMessageEntity text = received();
        assertEquals("Look at the church", text.getTextMessage());
        assertEquals(map.getId(), text.getGameMapId());
        // The tight 1e-9 tolerance requires the message to sit exactly on the map's coordinates.
        assertEquals(map.getLatitude(), text.getLatitude(), 1e-9);
        assertEquals(map.getLongitude(), text.getLongitude(), 1e-9);

        AlertDialog soundDialog = openDialog(activity, R.id.menuItemSoundMessage, "mapSoundMessage");
        soundDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameMapMessageEntity sound = received();
        // The dialog is confirmed with no sound chosen, and the message is expected to carry the
        // bell resource id.
        assertEquals(R.raw.sound_bell, (int) sound.getSoundMessage());
        assertEquals(map.getLatitude(), sound.getLatitude(), 1e-9);

        // The other player's message lies 0.0001 degrees north of the map point. It is sent from
        // that player's side, so it has to come back to the app.
        GameMapMessageEntity theirs = new GameMapMessageEntity(map.getId(), otherRow.getId(),
                map.getLatitude() + 0.0001, map.getLongitude(), false, true);
        theirs.setTextMessage("Here I was");
        other.send(Request.UPDATE_MAP_MESSAGE, "mapMessage", MAP_MESSAGE, theirs);
        ListView list = (ListView) activity.getFrontFragment().getView().findViewById(R.id.mapMessageListView);
        // The count of 3 means the two sent messages plus the other player's one.
        waitFor(() -> list.getAdapter().getCount() == 3);
        View front = activity.getFrontFragment().getView();
        View container = front.findViewById(R.id.mapMessageListViewContainer);
        View toggle = front.findViewById(R.id.mapMessageListToggleButton);
        waitFor(() -> container.isShown() && onScreen(toggle));
        toggle.performClick();
        // The first toggle expands the container to the front view's full height; the second
        // shrinks it back to 140.
        waitFor(() -> container.getHeight() == front.getHeight() && onScreen(toggle));
        toggle.performClick();
        waitFor(() -> container.getHeight() == 140 && onScreen(toggle));
        View row = row(list, theirs.getId());
        assertEquals("Here I was", ((TextView) row.findViewById(R.id.textMessage)).getText().toString());
        // The avatar view shows the sender's name as text.
        assertEquals(other.name, ((TextView) row.findViewById(R.id.avatar)).getText().toString());

        // a sound message plays again after it was stopped
        ToggleButton play = (ToggleButton) row(list, sound.getId()).findViewById(R.id.playButton);
        // The player is read from the button's click listener. With EMULATE, a call made in the
        // wrong state is handled as it would be on a device rather than making the shadow throw.
        MediaPlayer player = (MediaPlayer) field(shadowOf(play).getOnClickListener(), "player");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The three clicks turn the toggle on, off, and on again.
        play.performClick();
        play.performClick();
        play.performClick();
        assertTrue(player.isPlaying());
        // closing the screen releases the sound players and ends the fragment's background thread
        Thread looperThread = (Thread) field(activity.getFrontFragment(), "looperThread");
        closeActivities();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The join is capped at one second, so a thread that keeps running fails the assertion
        // instead of hanging the test.
        looperThread.join(1000);
        assertFalse(looperThread.isAlive());
    }

    /** The list's row for the message with that id, made afresh by the adapter. */
    private static View row(ListView list, UUID id) {
        // The list is searched by id rather than by position, so the test does not depend on the
        // adapter's ordering.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((GameMapMessageEntity) list.getAdapter().getItem(i)).getId())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("the message is not in the list");
    }
}
