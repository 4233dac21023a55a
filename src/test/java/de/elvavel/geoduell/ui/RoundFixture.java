/*
 * Sets up a running custom game between the app's own logged-in account and a TestPlayer, and
 * gives the round tests helpers to act for both sides and to look at the game screen.
 * startAcceptedGame has to run first, because it fills other, game and otherRow, which otherPlays
 * and openGameScreen read. The TestPlayer acts by sending requests and awaiting replies, while the
 * app side is watched through gameService and its database. On the screen side, tap turns a LatLng
 * into a touch on the map view, and markers and polylines read private list fields of the map
 * object by reflection through field.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the round, map message, result and dialog tests share: a custom game of the app's account
 * against a named TestPlayer who accepts it, the game screen on it, and looks at the stand-in
 * map and panorama.
 */
public abstract class RoundFixture extends AppTest {
    /**
     * Gson type tokens for the payloads: GAME reads the invited game out of the TestPlayer's
     * message, and the other two are handed to send so the entities go out as those types; the
     * empty braces make an anonymous subclass, which is how Gson keeps the type argument at
     * runtime.
     */
    protected static final TypeToken<GameEntity> GAME = new TypeToken<GameEntity>() {};
    protected static final TypeToken<GameMapPlayerEntity> MAP_PLAYER = new TypeToken<GameMapPlayerEntity>() {};
    protected static final TypeToken<GamePlayerEntity> GAME_PLAYER = new TypeToken<GamePlayerEntity>() {};

    /**
     * Null until startAcceptedGame has created the TestPlayer.
     */
    protected TestPlayer other;
    /** The game as the TestPlayer got it with its invite. */
    protected GameEntity game;
    /**
     * The TestPlayer's own row among game.gamePlayers, matched by jid against its name; its id is
     * the game player id that otherPlays writes into each map-player row.
     */
    protected GamePlayerEntity otherRow;
    /**
     * Registers the app's account, creates a custom game with the given number of maps against a
     * fresh TestPlayer, and lets the TestPlayer accept it.
     */
    protected void startAcceptedGame(int maps) throws Exception {
        // The app's account is logged in before anything else, and the game is then started
        // through its gameService.
        registerAndLogin("round");
        other = player("rival");
        GameEntity created = new GameEntity();
        // Each map is added with null as its second argument; later code reads maps from game, the
        // copy carried by the invite, and not from created.
        for (int i = 0; i < maps; i++) {
            created.gameMaps.add(new GameMapEntity(created.getId(), null));
        }
        // Only the TestPlayer is added here, with its status set to INVITE_PENDING and false as
        // the last argument.
        created.gamePlayers.add(new GamePlayerEntity(other.name, created.getId(), GamePlayerStatus.INVITE_PENDING, false));
        gameService.startNewGame(created);
        // Blocks until the TestPlayer gets its invite; game therefore holds the ids the other side
        // knows.
        game = other.await("ON_GAME_INVITE").getObject("game", GAME);
        // If no row's jid equals the TestPlayer's name, otherRow keeps its previous value; if
        // several match, the last one wins.
        for (GamePlayerEntity row : game.gamePlayers) {
            if (other.name.equals(row.getJid())) {
                otherRow = row;
            }
        }
        // The accept goes out as the TestPlayer's own row, and the reply is awaited before the app
        // side is polled.
        other.send(Request.ACCEPT_INVITE, "gamePlayer", GAME_PLAYER, otherRow);
        other.await("ON_ACCEPT_INVITE");
        // Polls both conditions together: the game is held in memory among openGames and its
        // stored status in the local database is RUNNING.
        waitFor(() -> gameService.openGames.containsKey(game.getId())
                && GameStatus.RUNNING.equals(gameService.db.gameDao.queryForId(game.getId()).getStatus()));
    }

    /** The TestPlayer ends its round on the map with that guess (or none) and score. */
    protected GameMapPlayerEntity otherPlays(GameMapEntity map, LatLng guess, int scores) throws Exception {
        // Links the given map with the TestPlayer's row, so startAcceptedGame must have run or
        // otherRow.getId() fails.
        GameMapPlayerEntity mapPlayer = new GameMapPlayerEntity(map.getId(), otherRow.getId());
        // Start and end are both taken as now, so the round takes almost no time.
        mapPlayer.setStart(new Date());
        // A null guess leaves the coordinate unset, which plays a round without a guess.
        if (guess != null) {
            mapPlayer.setCoordinate(guess.latitude, guess.longitude);
        }
        mapPlayer.setScores(scores);
        mapPlayer.setEnd(new Date());
        // Sent without awaiting a reply; the entity is returned so a test can compare against it.
        other.send(Request.UPDATE_MAP_PLAYER, "mapPlayer", MAP_PLAYER, mapPlayer);
        return mapPlayer;
    }

    protected GameActivity openGameScreen() throws Exception {
        // The game id is passed as its string form under the extra "gameId".
        Intent intent = new Intent().putExtra("gameId", game.getId().toString());
        GameActivity activity = start(GameActivity.class, intent);
        // Since && binds tighter than ||, this reads (current map known and panorama located) or
        // special round, which covers a place without panorama where no location ever comes.
        waitFor(() -> gameService.currentMap != null && panorama(activity).getLocation() != null
                || activity.getBackFragment().isSpecialRound());
        return activity;
    }

    protected static LatLng place(GameMapEntity map) {
        // Panorama positions are compared to this with equals, so the latitude and longitude must
        // match exactly.
        return new LatLng(map.getLatitude(), map.getLongitude());
    }

    protected static StreetViewPanorama panorama(GameActivity activity) {
        // The street view fragment is a child of the front fragment under R.id.streetView.
        Fragment fragment = activity.getFrontFragment().getChildFragmentManager().findFragmentById(R.id.streetView);
        // A one-element array, because the lambda can only capture effectively final locals, yet
        // the callback has to hand its result out.
        final StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) fragment).getStreetViewPanoramaAsync(ready -> panorama[0] = ready);
        // Idling the main looper runs pending tasks so the callback has had its chance; if it has
        // not fired, null is returned.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return panorama[0];
    }

    protected static SupportMapFragment mapFragment(Fragment parent) {
        // The map is the child fragment under R.id.map of the given fragment, which is the back
        // fragment in the tests.
        return (SupportMapFragment) parent.getChildFragmentManager().findFragmentById(R.id.map);
    }

    /** A tap on the map view at the place of the stand-in's linear projection. */
    protected static void tap(Fragment parent, LatLng latLng) {
        View view = mapFragment(parent).getView();
        // Linear mapping of the whole globe onto the view, e.g. longitude 0 on a 360 px wide view
        // gives x 180, and latitude 45 on a 180 px high view gives y (90 - 45) / 180 * 180 = 45.
        float x = (float) ((latLng.longitude + 180) / 360 * view.getWidth());
        float y = (float) ((90 - latLng.latitude) / 180 * view.getHeight());
        long now = SystemClock.uptimeMillis();
        // Only a single ACTION_UP is dispatched, with no ACTION_DOWN before it, and its down time
        // equals its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The markers on the map that are not removed. */
    protected static List<Marker> markers(Fragment parent) throws Exception {
        List<Marker> markers = new ArrayList<>();
        // Removed markers stay in the map object's private "markers" list, so they are filtered
        // out here.
        for (Marker marker : (List<Marker>) field(mapFragment(parent).getMap(), "markers")) {
            if (!marker.isRemoved()) {
                markers.add(marker);
            }
        }
        return markers;
    }

    protected static List<Polyline> polylines(Fragment parent) throws Exception {
        // Unlike markers, nothing is filtered; the field's list object itself is returned.
        return (List<Polyline>) field(mapFragment(parent).getMap(), "polylines");
    }

    protected static boolean hasMarkerNear(List<Marker> markers, LatLng latLng) {
        for (Marker marker : markers) {
            // The tolerance is 0.01 degrees on each axis separately, a box rather than a circle: a
            // marker at latitude 50.005 matches 50.0, one at 50.02 does not.
            if (Math.abs(marker.getPosition().latitude - latLng.latitude) < 0.01
                    && Math.abs(marker.getPosition().longitude - latLng.longitude) < 0.01) {
                return true;
            }
        }
        return false;
    }

    protected static Object field(Object object, String name) throws Exception {
        // Walks up through the superclasses because getDeclaredFields lists only the fields of one
        // class; the first match from the most derived class wins.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    // Needed to read private fields.
                    field.setAccessible(true);
                    return field.get(object);
                }
            }
        }
        // Reached only when no class up to Object declares a field with that name.
        throw new NoSuchFieldException(name);
    }
}
