/*
 * Robolectric tests of game flows from the app's screens, with a TestPlayer as the other player.
 * They cover random games, a custom game built with friend and map type choices, accepting,
 * declining and aborting invites and running games, the statistics charts, and the map types list.
 * The server is shared between tests. So random game tests first have a throwaway player take
 * every free place, and a created random game is aborted again. The helpers create games as the
 * TestPlayer, find a game's row by its id tag, and wait for started intents and list rows. They
 * all poll with waitFor.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.model.CoordinateCollectionEntity;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;
import de.elvavel.geoduell.model.MapTypeEntity;
import de.elvavel.geoduell.model.ResultType;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Random and custom games, invites, aborts, the statistics charts and the map types list, from the
 * app's screens against the stand-in servers, with a TestPlayer as the other player.
 */
public class GamesTest extends AppTest {
    /**
     * Type token used to encode created games and to decode the game object in the player's
     * replies.
     */
    private static final TypeToken<GameEntity> GAME = new TypeToken<GameEntity>() {};

    @Test
    public void theNewGameButtonPlacesThePlayerInAnotherPlayersPendingRandomGame() throws Exception {
        // Draining comes after login and before other's game is created, so other's game holds the
        // only free place.
        String me = registerAndLogin("rnd");
        TestPlayer other = player("rnd");
        MainActivity activity = main();
        drainRandomGames();
        // The String cast makes the varargs an array holding one null, which is a free slot,
        // rather than a null array.
        GameEntity pending = createGame(other, (String) null);

        activity.findViewById(R.id.newGameButton).performClick();
        Intent intent = started(activity, GameActivity.class);
        assertEquals(pending.getId().toString(), intent.getStringExtra("gameId"));
        // The other player hears that the user joined. The game is then running and the user's row
        // is playing.
        GameEntity met = other.await("ON_ADD_GAME_PLAYER").getObject("game", GAME);
        assertEquals(GameStatus.RUNNING, met.getStatus());
        assertEquals(GamePlayerStatus.PLAYING, row(met, me).getStatus());

        // Starting GameActivity with that intent makes the service open the pending game for the
        // user.
        start(GameActivity.class, intent);
        waitFor(() -> gameService.currentGame != null);
        assertEquals(pending.getId(), gameService.currentGame.getId());
        assertEquals(me, gameService.currentGamePlayer.getJid());
    }

    @Test
    public void theNewGameButtonStartsAnOwnRandomGameWhereNoPlaceIsFree() throws Exception {
        String me = registerAndLogin("own");
        MainActivity activity = main();
        drainRandomGames();

        activity.findViewById(R.id.newGameButton).performClick();
        // With no free place, the service creates its own game and opens GameActivity with its id.
        UUID gameId = UUID.fromString(started(activity, GameActivity.class).getStringExtra("gameId"));
        assertTrue(gameService.openGames.containsKey(gameId));
        List<GamePlayerEntity> players = gameService.db.gamePlayerDao.queryForGame(gameId);
        assertEquals(2, players.size());
        // Compared as sets because the rows' order is not fixed; the null jid is the open slot.
        assertEquals(new HashSet<>(Arrays.asList(null, me)), new HashSet<>(Arrays.asList(players.get(0).getJid(), players.get(1).getJid())));
        List<GameMapEntity> maps = gameService.db.gameMapDao.queryForGame(gameId);
        assertEquals(1, maps.size());
        // The service's own game gets one map with a valid coordinate.
        assertTrue(maps.get(0).isCoordinateValid());
        // leaves no free place behind on the shared server
        gameService.abortGame(gameService.openGames.get(gameId));
    }

    /**
     * A tall screen, so that every row of the creator's lists is laid out.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aCustomGameStartsWithTheFriendAndThePickedMapTypesCitiesOnly() throws Exception {
        String me = registerAndLogin("cus");
        TestPlayer friend = player("cus");
        // The wait holds until the friend is in the map and its roster entry type is no longer
        // none.
        gameService.createFriend(friend.name);
        waitFor(() -> gameService.friends.containsKey(friend.name)
                && gameService.friends.get(friend.name).getRosterEntry().getType() != RosterPacket.ItemType.none);
        GameCreatorActivity activity = start(GameCreatorActivity.class, null);

        // Clicks row 0 of the player list, then the friend's row in the list that appears.
        clickRow(activity, R.id.playerList, 0);
        clickRow(activity, android.R.id.list, friend.name);
        waitFor(() -> shown(activity.findViewById(R.id.addMapButton)));
        activity.findViewById(R.id.addMapButton).performClick();
        activity.findViewById(R.id.addMapButton).performClick();
        // After two adds the list has four rows. Removing the one at index 2 leaves three, as the
        // later wait checks.
        waitFor(() -> ((ListView) activity.findViewById(R.id.mapList)).getChildCount() == 4);
        ((ListView) activity.findViewById(R.id.mapList)).getChildAt(2).findViewById(R.id.removeMapButton).performClick();
        // Map rows 0 and 1 get France and Italy, matching the picked array's order.
        clickRow(activity, R.id.mapList, 0);
        clickRow(activity, android.R.id.list, "France");
        clickRow(activity, R.id.mapList, 1);
        clickRow(activity, android.R.id.list, "Italy");
        waitFor(() -> activity.getMainFragment().bound && ((ListView) activity.findViewById(R.id.mapList)).getChildCount() == 3);
        ((CheckBox) activity.findViewById(R.id.onlyCitiesCheckBox)).setChecked(true);
        activity.findViewById(R.id.startGameButton).performClick();

        UUID gameId = UUID.fromString(started(activity, GameActivity.class).getStringExtra("gameId"));
        // The creator screen finishes once the game has started.
        assertTrue(activity.isFinishing());
        GameEntity invite = friend.await("ON_GAME_INVITE").getObject("game", GAME);
        assertEquals(gameId, invite.getId());
        assertEquals(2, invite.gamePlayers.size());
        assertTrue(row(invite, me).isCreator());
        assertEquals(GamePlayerStatus.INVITE_PENDING, row(invite, friend.name).getStatus());
        assertEquals(2, invite.gameMaps.size());
        String[] picked = {"France", "Italy"};
        // Each map's coordinate must be one of the cities of the map type picked for its order
        // index. For example, order index 1 has to be an Italy city. Coordinates are compared as
        // "lat,lng" strings.
        for (GameMapEntity map : invite.gameMaps) {
            List<String> cities = new ArrayList<>();
            for (CoordinateCollectionEntity city : gameService.db.coordinateCollectionDao.queryForMapType(mapType(picked[map.getOrderIndex()]).getId())) {
                cities.add(city.getLatitude() + "," + city.getLongitude());
            }
            assertTrue(map.getOrderIndex() + ": " + cities, cities.contains(map.getLatitude() + "," + map.getLongitude()));
        }
    }

    @Test
    public void anInviteOnTheMainScreenIsAcceptedAndTheGameOpens() throws Exception {
        String me = registerAndLogin("acc");
        TestPlayer other = player("acc");
        MainActivity activity = main();
        GameEntity game = createGame(other, me);

        // Clicking the name on the game's row accepts the invite and opens the game.
        View row = waitForRow(activity, game.getId());
        row.findViewById(R.id.name).performClick();
        assertEquals(game.getId().toString(), started(activity, GameActivity.class).getStringExtra("gameId"));
        GameEntity accepted = other.await("ON_ACCEPT_INVITE").getObject("game", GAME);
        assertEquals(GameStatus.RUNNING, accepted.getStatus());
        assertEquals(GamePlayerStatus.PLAYING, row(accepted, me).getStatus());
    }

    @Test
    public void anInviteOnTheMainScreenIsDeclinedAndItsRowGoes() throws Exception {
        String me = registerAndLogin("dec");
        TestPlayer other = player("dec");
        MainActivity activity = main();
        GameEntity game = createGame(other, me);

        GameEntity declined = removeFromItsRow(activity, game.getId(), other);
        assertEquals(game.getId(), declined.getId());
        // A declined invite closes the game as DECLINED_CLOSED.
        assertEquals(GameStatus.DECLINED_CLOSED, declined.getStatus());
        assertEquals(GamePlayerStatus.INVITE_DECLINED, row(declined, me).getStatus());
    }

    @Test
    public void aRunningGameIsAbortedFromItsRow() throws Exception {
        String me = registerAndLogin("abo");
        TestPlayer other = player("abo");
        // The game runs before the main screen starts, so its row is there from the first load.
        GameEntity game = runningGame(other, me);
        MainActivity activity = main();

        GameEntity aborted = removeFromItsRow(activity, game.getId(), other);
        assertEquals(GameStatus.ABORTED_CLOSED, aborted.getStatus());
        assertEquals(GamePlayerStatus.ABORTED, row(aborted, me).getStatus());
    }

    @Test
    public void aRunningGameTheOtherPlayerAbortsMovesToTheFinishedGames() throws Exception {
        String me = registerAndLogin("oab");
        TestPlayer other = player("oab");
        GameEntity game = runningGame(other, me);
        MainActivity activity = main();
        waitForRow(activity, game.getId());

        // The other player marks its own row aborted and sends that to the server.
        GamePlayerEntity theirs = row(game, other.name);
        theirs.setStatus(GamePlayerStatus.ABORTED);
        other.send(Request.CANCEL_GAME_PLAYER, "gamePlayer", new TypeToken<GamePlayerEntity>() {}, theirs);
        ViewGroup closed = activity.findViewById(R.id.closedGamesContainer);
        // The game's row must leave the open games and become the only child of the closed games
        // container, tagged with the game's id.
        waitFor(() -> row(activity, game.getId()) == null && closed.getChildCount() == 1);
        assertEquals(game.getId(), closed.getChildAt(0).getTag());
    }

    @Test
    public void theStatisticsChartsCountAClosedGame() throws Exception {
        String me = registerAndLogin("sta");
        TestPlayer other = player("sta");
        GameEntity game = createGame(other, me);
        // The user accepts, opens the game and finishes its round at the map's exact coordinate.
        accept(game.getId());
        gameService.openGame(game.getId());
        GameMapEntity map = gameService.currentMap;
        gameService.finishRound(new LatLng(map.getLatitude(), map.getLongitude()));
        GamePlayerEntity theirs = row(game, other.name);
        // The other player's round scores 100, with its start and end both set to now.
        GameMapPlayerEntity round = new GameMapPlayerEntity(map.getId(), theirs.getId());
        round.setStart(new Date());
        round.setEnd(new Date());
        round.setScores(100);
        other.send(Request.UPDATE_MAP_PLAYER, "mapPlayer", new TypeToken<GameMapPlayerEntity>() {}, round);
        theirs.setStatus(GamePlayerStatus.FINISHED);
        // The close command carries the other's finished row and the game id as a parameter.
        JsonCommand close = new JsonCommand(Request.CLOSE_GAME.name());
        close.addObject("gamePlayer", new TypeToken<GamePlayerEntity>() {}, theirs);
        close.putParameter("gameId", game.getId().toString());
        other.send(close);
        waitFor(() -> gameService.closedGames.containsKey(game.getId()));
        // The game counts as a win for the user. The charts below show 5000 for the user's round
        // against the other's 100.
        assertEquals(ResultType.WIN, gameService.closedGames.get(game.getId()).getResultType());

        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.actionStatistics);
        waitFor(() -> data(activity, R.id.winLoseChart) != null && data(activity, R.id.mapScoreTrendChart) != null
                && data(activity, R.id.takersScoreChart) != null);
        assertEquals(Arrays.asList(activity.getString(R.string.label_wins)), data(activity, R.id.winLoseChart).getXVals());
        // The win/lose chart has only the wins label, and its slices sum to 1 game.
        assertEquals(1f, data(activity, R.id.winLoseChart).getDataSets().get(0).getYValueSum(), 0f);
        assertEquals(1, data(activity, R.id.mapScoreTrendChart).getYValCount());
        // One map score point, with a maximum of 5000.
        assertEquals(5000f, data(activity, R.id.mapScoreTrendChart).getYMax(), 0f);
        ChartData<?> takers = data(activity, R.id.takersScoreChart);
        // The other's upper-cased name is the only x value. The first data set sums to 100 and the
        // second to 5000, the two rounds' scores.
        assertEquals(Arrays.asList(other.name.toUpperCase()), takers.getXVals());
        assertEquals(100f, takers.getDataSets().get(0).getYValueSum(), 0f);
        assertEquals(5000f, takers.getDataSets().get(1).getYValueSum(), 0f);
    }

    /**
     * A jid is looked up as it is, not as a pattern, and each win/draw/lose slice points at its own
     * label.
     */
    @Test
    public void jidLookupsMatchTheJidExactlyAndEachWinLoseSliceHasItsLabel() throws Exception {
        String me = registerAndLogin("jid");
        // In an SQL LIKE pattern, "_" matches any one character. If me is "jid12", for example,
        // the pattern is "_id12", which would match the user if used as a pattern.
        String pattern = "_" + me.substring(1);
        // A null result shows the account lookup matched the jid exactly.
        assertNull(gameService.db.accountDao.queryForJid(pattern));
        // Two finished rows: a win for the user, and a loss for the pattern jid.
        GamePlayerEntity won = new GamePlayerEntity(me, UUID.randomUUID(), GamePlayerStatus.FINISHED, false);
        won.setResultType(ResultType.WIN);
        gameService.db.gamePlayerDao.create(won);
        GamePlayerEntity lost = new GamePlayerEntity(pattern, UUID.randomUUID(), GamePlayerStatus.FINISHED, false);
        lost.setResultType(ResultType.LOSE);
        gameService.db.gamePlayerDao.create(lost);
        PieData data = gameService.getStatistics().queryWinLoseData(pattern);
        assertEquals(Arrays.asList(gameService.getString(R.string.label_loses)), data.getXVals());
        // The pattern jid has only the loss, so its one label is loses, and its slice's x index is
        // 0, pointing at that label.
        assertEquals(0, data.getDataSet().getYVals().get(0).getXIndex());
    }

    @Test
    public void theMapTypesScreenListsTheMapTypesByName() throws Exception {
        registerAndLogin("map");
        MapTypesActivity activity = start(MapTypesActivity.class, null);
        // The expected names are in alphabetical order.
        List<String> expected = Arrays.asList("Europe", "France", "Germany", "Italy", "Spain", "United Kingdom");
        waitFor(() -> names(activity.findViewById(android.R.id.list)).equals(expected));
    }

    // region helpers

    private MainActivity main() throws Exception {
        // Waits until the container holds a MainFragment that is bound, so its game rows can
        // appear.
        MainActivity activity = start(MainActivity.class, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment
                && ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).bound);
        return activity;
    }

    /**
     * A throwaway player takes every free random place other tests left on the shared server.
     */
    private void drainRandomGames() throws Exception {
        // Each CHECK_FREE_PLACE reply with a game means the drain player took a free place. The
        // loop stops at the first null reply, when none is left.
        TestPlayer drain = player("drain");
        do {
            drain.send(new JsonCommand(Request.CHECK_FREE_PLACE.name()));
        } while (drain.await("ON_CHECK_FREE_PLACE").getObject("game", GAME) != null);
    }

    /**
     * The creator's game with one map, inviting the named players (null: a free random slot).
     */
    private static GameEntity createGame(TestPlayer creator, String... invited) throws Exception {
        // The creator plays and has the creator flag. Each invited jid gets a pending row, and a
        // null jid is a free random slot.
        GameEntity game = new GameEntity();
        game.gamePlayers.add(new GamePlayerEntity(creator.name, game.getId(), GamePlayerStatus.PLAYING, true));
        for (String jid : invited) {
            game.gamePlayers.add(new GamePlayerEntity(jid, game.getId(), GamePlayerStatus.INVITE_PENDING, false));
        }
        GameMapEntity map = new GameMapEntity(game.getId(), null);
        // Fixed coordinate, set with the flag true.
        map.setCoordinate(50.11, 8.68, true);
        game.gameMaps.add(map);
        creator.send(Request.CREATE_GAME, "game", GAME, game);
        // Returns the game as the server confirms it in ON_CREATE_GAME.
        return creator.await("ON_CREATE_GAME").getObject("game", GAME);
    }

    /**
     * The creator's game with one map, which the app's user has accepted.
     */
    private GameEntity runningGame(TestPlayer creator, String me) throws Exception {
        // Returns only after the creator hears the user's accept, so the game is running.
        GameEntity game = createGame(creator, me);
        accept(game.getId());
        creator.await("ON_ACCEPT_INVITE");
        return game;
    }

    /**
     * Compares with jid.equals, so rows with a null jid never match. Throws an AssertionError if
     * no row has the jid.
     */
    private static GamePlayerEntity row(GameEntity game, String jid) {
        for (GamePlayerEntity gamePlayer : game.gamePlayers) {
            if (jid.equals(gamePlayer.getJid())) {
                return gamePlayer;
            }
        }
        throw new AssertionError("no row of " + jid);
    }

    /**
     * Finds the open game row whose tag is the game id, or returns null.
     */
    private static View row(Activity activity, UUID gameId) {
        ViewGroup container = activity.findViewById(R.id.openGamesContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (gameId.equals(container.getChildAt(i).getTag())) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    private View waitForRow(Activity activity, UUID gameId) throws Exception {
        waitFor(() -> row(activity, gameId) != null);
        return row(activity, gameId);
    }

    private Intent started(Activity activity, Class<?> activityClass) throws Exception {
        Intent[] intent = new Intent[1];
        // A one-element array lets the lambda keep the intent. Each poll takes the next started
        // intent from the shadow activity.
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(activityClass.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /**
     * Clicks yes in the dialog that shows.
     */
    private void accept(UUID gameId) throws Exception {
        // Waits until the service has the game open, then accepts through the service with the
        // open game player and the game read from the database.
        waitFor(() -> gameService.openGames.containsKey(gameId));
        gameService.acceptGameInvite(gameService.openGames.get(gameId), gameService.db.gameDao.queryForId(gameId));
    }

    /**
     * The row's remove button and Yes in its dialog; the game as the other player hears of it.
     */
    private GameEntity removeFromItsRow(Activity activity, UUID gameId, TestPlayer other) throws Exception {
        // Clicks the row's remove button and confirms. It waits until the row is gone, then
        // returns the game from the other player's cancel notice.
        waitForRow(activity, gameId).findViewById(R.id.removeButton).performClick();
        confirm();
        waitFor(() -> row(activity, gameId) == null);
        return other.await("ON_CANCEL_GAME_PLAYER").getObject("game", GAME);
    }

    private void confirm() throws Exception {
        // The latest dialog must be showing. The positive button is clicked, then the method waits
        // until the dialog closes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Clicks the name of the list's row at that position, or the row with that name, once shown.
     */
    private void clickRow(Activity activity, int listId, Object positionOrName) throws Exception {
        View[] name = new View[1];
        // Polls the list's laid-out children. An Integer matches by child index, because i is
        // boxed to an Integer; a String matches by the exact text. The first match is clicked once
        // it is found.
        waitFor(() -> {
            ListView list = activity.findViewById(listId);
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View candidate = list.getChildAt(i).findViewById(R.id.name);
                if (candidate != null && (positionOrName.equals(i) || positionOrName.equals(((TextView) candidate).getText().toString()))) {
                    name[0] = candidate;
                    return true;
                }
            }
            return false;
        });
        name[0].performClick();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty list, so a wait can poll before the screen exists. Only
        // laid-out children are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Looks up a map type by its English name and throws an AssertionError if no map type has that
     * name.
     */
    private MapTypeEntity mapType(String name) {
        for (MapTypeEntity mapType : gameService.mapTypes.values()) {
            if (name.equals(mapType.getName(Locale.ENGLISH))) {
                return mapType;
            }
        }
        throw new AssertionError("no map type " + name);
    }

    private static ChartData<?> data(Activity activity, int chartId) {
        Chart chart = activity.findViewById(chartId);
        // Null while the chart is missing or has no data yet, so a wait can poll it.
        return chart == null ? null : chart.getData();
    }

    // endregion
}
