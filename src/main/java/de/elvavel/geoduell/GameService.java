/*
 * The bound service every screen uses. It keeps the XMPP connection to AppHelper.SERVER_DOMAIN,
 * sends JsonCommands (command = a Request name) to the game server and stores what it answers
 * (command = a Response name) in the local database before broadcasting it under that name.
 * Network work runs on one background thread; answers, roster changes and chat messages are
 * handled on the main thread, so the public fields are only changed there.
 */
package de.elvavel.geoduell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import de.elvavel.geoduell.communication.AvatarExtension;
import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.communication.Sync;
import de.elvavel.geoduell.model.AccountEntity;
import de.elvavel.geoduell.model.ChatMessageEntity;
import de.elvavel.geoduell.model.ChatWrapper;
import de.elvavel.geoduell.model.CoordinateAreaEntity;
import de.elvavel.geoduell.model.CoordinateCollectionEntity;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapMessageEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;
import de.elvavel.geoduell.model.MapTypeEntity;
import de.elvavel.geoduell.model.RosterEntryWrapper;
import de.elvavel.geoduell.model.SubMapTypeEntity;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds two kinds of state: the connection and account, set up by login or register, and game data
 * cached from the database, which refillGames rebuilds after each change and the current fields
 * point into for the one game on screen. Screens call the public methods and listen for the
 * broadcasts. Failures are not thrown to callers; they become ON_EXCEPTION broadcasts through
 * handleException.
 */
public class GameService extends Service {
    /**
     * Names the host to connect to; without it the service connects to AppHelper.SERVER_IP.
     */
    public static final String SERVER_HOST_PROPERTY = "geoduell.server.host";
    /**
     * A full jid with its resource. The stanza filter in connect matches it exactly, so only
     * messages from this resource are read as commands, and chatCreated uses it as a prefix to
     * leave the server's messages to that filter.
     */
    public static final String GAME_SERVER_JID = "gameserver@" + AppHelper.SERVER_DOMAIN + "/GameServer";
    private static final String RESOURCE = "GeoDuell";
    private static final String NOTIFICATION_CHANNEL = "geoduell";
    /**
     * The most stored messages that addChat loads into a new chat's history.
     */
    private static final int CHAT_HISTORY_SIZE = 50;
    /**
     * A perfect guess scores MAX_SCORES; the score falls by the factor e every SCORE_DISTANCE
     * metres.
     */
    private static final int MAX_SCORES = 5000;
    private static final double SCORE_DISTANCE = 1000000;

    public DBHelper db;
    /**
     * The open game, the own player in it, the map of the current round and the own result on that
     * map. openGame and startRound set them and invalidateCurrentGame clears them; they are null
     * while no game is open, and the round methods read them without checks.
     */
    public GameEntity currentGame;
    public GamePlayerEntity currentGamePlayer;
    public GameMapEntity currentMap;
    public GameMapPlayerEntity currentMapPlayer;
    /**
     * Keyed by game id, each value being the own player row of that game. refillGames clears and
     * refills both maps, so a game that moved from open to closed is never in both.
     */
    public final Map<UUID, GamePlayerEntity> openGames = new ConcurrentHashMap<>();
    public final Map<UUID, GamePlayerEntity> closedGames = new ConcurrentHashMap<>();
    /**
     * Keyed by the friend's local part and changed only on the main thread, by onRosterChange and
     * the presence handler.
     */
    public final Map<String, RosterEntryWrapper> friends = new ConcurrentHashMap<>();
    /**
     * Keyed by chat id: a game chat's id comes from Utilities.computeChatId, a friend chat's id
     * joins the two local parts with a colon, and a chat opened by the other side is keyed by its
     * thread id.
     */
    public final Map<String, ChatWrapper> chats = new ConcurrentHashMap<>();
    /**
     * refillGames only adds entries to this map and never clears it. pickCoordinate draws from it
     * when a map names no map type.
     */
    public final Map<UUID, MapTypeEntity> mapTypes = new ConcurrentHashMap<>();

    private final IBinder binder = new LocalBinder();
    /**
     * A single thread, so connecting, logging in, sending and roster edits run one at a time and
     * in the order they were queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove itself while a notification loop is
     * iterating.
     */
    private final List<FriendsListener> friendsListeners = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    /**
     * connect replaces this field, and disconnect and onDestroy set it to null. Code that sends
     * copies it first, so a later swap does not change a task that is already queued.
     */
    private XMPPTCPConnection connection;
    private AccountEntity account;
    private Preferences preferences;
    /**
     * Set when a login or reconnect authenticates; the next ON_SYNC then also broadcasts
     * ON_RECONNECT, so every bound screen runs its initIfLogin with the synced data.
     */
    private boolean reconnecting;

    public class LocalBinder extends Binder {
        public GameService getService() {
            return GameService.this;
        }
    }

    /**
     * Roster callbacks, given the friends' local parts, the keys of the friends map.
     */
    public interface FriendsListener extends RosterListener {
    }

    /**
     * Key-value access to the app's shared preferences.
     */
    public static class Preferences {
        private final SharedPreferences sharedPreferences;

        Preferences(SharedPreferences sharedPreferences) {
            this.sharedPreferences = sharedPreferences;
        }

        public String getString(String key) {
            // Null when the key was never stored.
            return sharedPreferences.getString(key, null);
        }

        public void put(String key, String value) {
            // apply writes in the background, so the caller does not wait for the disk.
            sharedPreferences.edit().putString(key, value).apply();
        }

        public void removeValue(String key) {
            sharedPreferences.edit().remove(key).apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBHelper(this);
        preferences = new Preferences(getSharedPreferences("geoduell", MODE_PRIVATE));
        // The registration is global in Smack's ProviderManager and is made before any connection
        // exists. Presences carrying the avatar element then arrive as AvatarExtension objects
        // holding the name attribute, which presenceChanged reads.
        ProviderManager.addExtensionProvider(AvatarExtension.ELEMENT, AvatarExtension.NAMESPACE, new ExtensionElementProvider<AvatarExtension>() {
            @Override
            public AvatarExtension parse(XmlPullParser parser, int initialDepth) {
                return new AvatarExtension(parser.getAttributeValue("", "name"));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The field is cleared at once, so sends queued after this fail with NotConnectedException
        // instead of using the closing connection.
        final XMPPTCPConnection closing = connection;
        connection = null;
        network.execute(new Runnable() {
            @Override
            public void run() {
                if (closing != null) {
                    closing.disconnect();
                }
            }
        });
        // shutdown still runs tasks that are already queued, including the disconnect above, but
        // accepts no new ones.
        network.shutdown();
        db.close();
        super.onDestroy();
    }

    // region account

    public boolean isLoggedIn() {
        // All three must hold. An authenticated connection alone is not enough until a server
        // answer has carried the account into onCommand.
        return account != null && connection != null && connection.isAuthenticated();
    }

    public AccountEntity getAccount() {
        return account;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public StatisticsHelper getStatistics() {
        // A new helper on each call, working on the same database.
        return new StatisticsHelper(this, db);
    }

    /**
     * Returns at once. Success shows only later, through onAuthenticated and the LOGIN answer. A
     * failure closes the half-open connection and becomes ON_EXCEPTION; a wrong password, for
     * example, arrives as SASLErrorException and shows error_login.
     */
    public void login(final String username, final String password) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connect(username, password).login();
                } catch (Exception e) {
                    disconnect();
                    handleException(e);
                }
            }
        });
    }

    /**
     * In-band registration, then a login; a taken name reaches handleException as
     * UserExistsException.
     */
    public void register(final String username, final String password) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account is created on the connected but not yet authenticated
                    // connection, and then that same connection logs in.
                    XMPPTCPConnection registering = connect(username, password);
                    AccountManager accountManager = AccountManager.getInstance(registering);
                    accountManager.sensitiveOperationOverInsecureConnection(true);
                    try {
                        accountManager.createAccount(username, password);
                    } catch (XMPPException.XMPPErrorException e) {
                        // Only the conflict condition is translated. Any other server error is
                        // rethrown unchanged to the outer catch.
                        if (XMPPError.Condition.conflict.equals(e.getXMPPError().getCondition())) {
                            throw new UserExistsException();
                        }
                        throw e;
                    }
                    registering.login();
                } catch (Exception e) {
                    disconnect();
                    handleException(e);
                }
            }
        });
    }

    /**
     * Runs on the network thread: a fresh connection for the user, connected but not yet logged
     * in.
     */
    private XMPPTCPConnection connect(String username, String password) throws Exception {
        // Any earlier connection is closed first, so at most one exists, and only its listeners
        // feed onCommand and onAuthenticated.
        disconnect();
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(AppHelper.SERVER_DOMAIN)
                .setHost(System.getProperty(SERVER_HOST_PROPERTY, AppHelper.SERVER_IP))
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(username.toLowerCase(), password)
                .setResource(RESOURCE)
                .build();
        final XMPPTCPConnection newConnection = new XMPPTCPConnection(config);
        // With accept_all, Smack approves incoming subscription requests itself, so onRosterChange
        // only has to subscribe back.
        Roster.getInstanceFor(newConnection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // After a dropped link, the manager reconnects and logs in again, which fires
        // authenticated and so runs onAuthenticated again.
        ReconnectionManager.getInstanceFor(newConnection).enableAutomaticReconnection();
        newConnection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
                // Fires on every login of this connection: the first one and each one after an
                // automatic reconnect.
                onAuthenticated(newConnection);
            }
        });
        newConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The filter below admits only message stanzas, so this cast holds.
                final Message message = (Message) stanza;
                // A message without a body carries no command and is dropped.
                if (message.getBody() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Parsing and handling run on the main thread, so onCommand and the
                            // fields it changes are used from that one thread.
                            onCommand(new Gson().fromJson(message.getBody(), JsonCommand.class));
                        }
                    });
                }
            }
        }, new AndFilter(FromMatchesFilter.createFull(GAME_SERVER_JID), StanzaTypeFilter.MESSAGE));
        // The field is set before connecting, so if connect throws, the caller's disconnect finds
        // this connection and closes it.
        connection = newConnection;
        newConnection.connect();
        return newConnection;
    }

    /**
     * Runs on the calling thread; connect and the catch blocks of login and register call it on
     * the network thread.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * After a login or a reconnect: roster, chats and presence are set up on the main thread, then
     * LOGIN asks for the account, whose answer starts a full SYNC.
     */
    private void onAuthenticated(final XMPPTCPConnection authenticated) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A connection that a later login has replaced may still report authentication.
                // Its callback stops here, so it sets up no chats or roster for a stale
                // connection.
                if (authenticated != connection) {
                    return;
                }
                reconnecting = true;
                // chats is emptied here, before the roster and the later sync rebuild the friend
                // and game chats through addChat.
                setUpChats(authenticated);
                setUpRoster(authenticated);
                // The ON_LOGIN answer carries the account, and onCommand then sends presence and
                // asks for the full SYNC.
                send(new JsonCommand(Request.LOGIN.name()));
            }
        });
    }

    public void sync(List<Sync> syncs) {
        // Sent under the parameter name syncs with no game id, so no gameId parameter is added.
        // The list is copied into a new ArrayList first.
        send(Request.SYNC, "syncs", new TypeToken<List<Sync>>() {}, new ArrayList<>(syncs), null);
    }

    /**
     * Needs a logged-in account. The local row is updated first, then the server is told, then a
     * new presence carries the avatar so that friends' presenceChanged handlers pick it up.
     */
    public void setAvatar(String name) {
        try {
            account.setAvatar(name);
            db.accountDao.update(account);
            JsonCommand command = new JsonCommand(Request.SET_AVATAR.name());
            command.putParameter("avatar", name);
            send(command);
            sendPresence();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    private void sendPresence() {
        // An available presence, with the avatar extension only when an avatar is set.
        final Presence presence = new Presence(Presence.Type.available);
        if (account != null && account.getAvatar() != null) {
            presence.addExtension(new AvatarExtension(account.getAvatar()));
        }
        sendStanza(presence);
    }

    // endregion

    // region errors and notifications

    /**
     * Broadcasts ON_EXCEPTION with a readable errorMessage; safe to call from any thread.
     */
    public void handleException(Exception e) {
        String errorMessage;
        // The checks run in this order and the first match picks the message. Anything unmatched
        // shows its own message, or its toString when it has none. Example: sendStanza without a
        // connection throws NotConnectedException, a SmackException, so the user sees
        // error_connection.
        if (e instanceof UserExistsException) {
            errorMessage = getString(R.string.error_user_exists);
        } else if (e instanceof SASLErrorException) {
            errorMessage = getString(R.string.error_login);
        } else if (e instanceof SmackException || e instanceof IOException) {
            errorMessage = getString(R.string.error_connection);
        } else {
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        Log.w(GameService.class.getName(), errorMessage, e);
        Intent intent = new Intent(Response.ON_EXCEPTION.name());
        intent.putExtra("errorMessage", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts a notification that opens activityClass with the intent, on top of its parent stack.
     */
    public void sendNotification(String title, String text, Intent intent, Class<?> activityClass, boolean autoCancel) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 on, a notification needs a channel. Creating one again with the same id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pendingIntent = TaskStackBuilder.create(this).addParentStack(activityClass).addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel)
                .build();
        // The notification id comes from the title, so a new notification with the same title
        // replaces the one shown instead of adding another.
        notificationManager.notify(title.hashCode(), notification);
    }

    private void broadcast(Response response, String... extras) {
        Intent intent = new Intent(response.name());
        // Extras are read as name and value pairs, and a trailing name without a value is ignored.
        // Example: with ("gameId", "42", "mapId") the length is 3, so only i = 0 runs and one
        // extra is put.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // endregion

    // region game server

    /**
     * Sends one object under its parameter name, with the id of its game where there is one.
     */
    private <T> void send(Request request, String name, TypeToken<T> typeToken, T object, UUID gameId) {
        JsonCommand command = new JsonCommand(request.name());
        command.addObject(name, typeToken, object);
        // A null game id leaves the parameter out, as for SYNC.
        if (gameId != null) {
            command.putParameter("gameId", gameId.toString());
        }
        send(command);
    }

    private void send(JsonCommand command) {
        // Commands travel as chat messages whose body is the JSON text; onCommand parses the
        // replies the same way.
        Message message = new Message(GAME_SERVER_JID, Message.Type.chat);
        message.setBody(command.toJson());
        sendStanza(message);
    }

    private void sendStanza(final Stanza stanza) {
        // The connection is read now, on the calling thread, not when the task runs. If it is null
        // at this moment, the task throws NotConnectedException, which becomes ON_EXCEPTION with
        // error_connection.
        final XMPPTCPConnection sending = connection;
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sending == null) {
                        throw new SmackException.NotConnectedException();
                    }
                    sending.sendStanza(stanza);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        });
    }

    /**
     * Stores what an answer or notice carries, keeps the game maps right and broadcasts it under
     * its Response name.
     */
    private void onCommand(JsonCommand command) {
        try {
            // An error reply carries its text in the message parameter. Throwing it sends it
            // through handleException like any local failure.
            if (command.isError()) {
                throw new Exception(command.getParameter("message"));
            }
            // An unknown command name makes valueOf throw IllegalArgumentException, which also
            // ends in handleException.
            Response response = Response.valueOf(command.getCommand());
            GameEntity game = command.getObject("game", new TypeToken<GameEntity>() {});
            AccountEntity newAccount = command.getObject("account", new TypeToken<AccountEntity>() {});
            // Any reply may carry the account or a game. Both are stored before the switch, so
            // every case below already finds them in the database.
            if (newAccount != null) {
                account = newAccount;
                db.accountDao.createOrUpdate(account);
            }
            if (game != null) {
                storeGame(game);
            }
            switch (response) {
                case ON_LOGIN:
                    sendPresence();
                    sync(Arrays.asList(Sync.values()));
                    return;
                case ON_SYNC:
                    List<GameEntity> games = command.getObject("games", new TypeToken<List<GameEntity>>() {});
                    for (GameEntity syncedGame : games != null ? games : Collections.<GameEntity>emptyList()) {
                        storeGame(syncedGame);
                    }
                    List<MapTypeEntity> syncedMapTypes = command.getObject("mapTypes", new TypeToken<List<MapTypeEntity>>() {});
                    for (MapTypeEntity mapType : syncedMapTypes != null ? syncedMapTypes : Collections.<MapTypeEntity>emptyList()) {
                        storeMapType(mapType);
                    }
                    // refillGames runs once, after all synced games and map types are stored, so
                    // the maps show the whole sync at once.
                    refillGames();
                    broadcast(Response.ON_SYNC);
                    if (reconnecting) {
                        reconnecting = false;
                        broadcast(Response.ON_RECONNECT);
                    }
                    return;
                case ON_CHECK_FREE_PLACE:
                    // No game in the answer means the server found no free place, so a new random
                    // game is built. It has one map with no map type, which makes pickCoordinate
                    // choose among all map types, and one place without a jid that waits as
                    // INVITE_PENDING. startNewGame then adds the own player in front.
                    if (game == null) {
                        GameEntity randomGame = new GameEntity();
                        randomGame.gameMaps.add(new GameMapEntity(randomGame.getId(), null));
                        randomGame.gamePlayers.add(new GamePlayerEntity(null, randomGame.getId(), GamePlayerStatus.INVITE_PENDING, false));
                        startNewGame(randomGame);
                        return;
                    }
                    // With a game, a place in an existing game was taken. That game was already
                    // stored above, and it is broadcast like the other answers.
                    break;
                case ON_ADD_MAP_PLAYER:
                case ON_UPDATE_MAP_PLAYER:
                    // The map player in a notice is stored on its own, with no game around it; the
                    // broadcast below then uses the gameId parameter.
                    db.mapPlayerDao.createOrUpdate(command.getObject("mapPlayer", new TypeToken<GameMapPlayerEntity>() {}));
                    break;
                case ON_UPDATE_MAP_MESSAGE:
                    GameMapMessageEntity mapMessage = command.getObject("mapMessage", new TypeToken<GameMapMessageEntity>() {});
                    db.mapMessageDao.createOrUpdate(mapMessage);
                    // Returns before refillGames, since a message does not change which games are
                    // open. The broadcast carries the game, map and message ids, so a screen can
                    // find the one message.
                    broadcast(response, "gameId", command.getParameter("gameId"),
                            "mapId", mapMessage.getGameMapId().toString(), "mapMessageId", mapMessage.getId().toString());
                    return;
                default:
                    break;
            }
            refillGames();
            // A cancel that closes the game reaches the players still in it as a close.
            if (response == Response.ON_CANCEL_GAME_PLAYER && closedGames.containsKey(game.getId())) {
                response = Response.ON_CLOSE_GAME;
            }
            // The game id comes from the game in the answer or else from the gameId parameter.
            // With neither, the extra is null.
            broadcast(response, "gameId", game != null ? game.getId().toString() : command.getParameter("gameId"));
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Writes the game row first, then its players and maps, each map followed by its map players
     * and messages, so every row is written after the row it belongs to. createOrUpdate serves new
     * games and updates of known ones alike.
     */
    private void storeGame(GameEntity game) throws SQLException {
        db.gameDao.createOrUpdate(game);
        for (GamePlayerEntity gamePlayer : game.gamePlayers) {
            db.gamePlayerDao.createOrUpdate(gamePlayer);
        }
        for (GameMapEntity gameMap : game.gameMaps) {
            db.gameMapDao.createOrUpdate(gameMap);
            for (GameMapPlayerEntity mapPlayer : gameMap.mapPlayers) {
                db.mapPlayerDao.createOrUpdate(mapPlayer);
            }
            for (GameMapMessageEntity mapMessage : gameMap.mapMessages) {
                db.mapMessageDao.createOrUpdate(mapMessage);
            }
        }
    }

    private void storeMapType(MapTypeEntity mapType) throws SQLException {
        // Same order as storeGame: the map type row first, then its sub map types, area vertices
        // and city coordinates.
        db.mapTypeDao.createOrUpdate(mapType);
        for (SubMapTypeEntity subMapType : mapType.subMapTypes) {
            db.subMapTypeDao.createOrUpdate(subMapType);
        }
        for (CoordinateAreaEntity area : mapType.coordinateArea) {
            db.coordinateAreaDao.createOrUpdate(area);
        }
        for (CoordinateCollectionEntity coordinate : mapType.coordinateCollection) {
            db.coordinateCollectionDao.createOrUpdate(coordinate);
        }
    }

    /**
     * Refills openGames, closedGames and mapTypes from the database and adds a chat for every game
     * with an opponent.
     */
    private void refillGames() throws SQLException {
        // Reads account.getJid, so an account must have been received first.
        openGames.clear();
        closedGames.clear();
        for (GamePlayerEntity gamePlayer : db.queryOpenGames(account.getJid())) {
            openGames.put(gamePlayer.getGameId(), gamePlayer);
        }
        for (GamePlayerEntity gamePlayer : db.queryClosedGames(account.getJid())) {
            closedGames.put(gamePlayer.getGameId(), gamePlayer);
        }
        for (MapTypeEntity mapType : db.mapTypeDao.queryForAll()) {
            mapTypes.put(mapType.getId(), mapType);
        }
        List<GamePlayerEntity> ownGames = new ArrayList<>(openGames.values());
        ownGames.addAll(closedGames.values());
        for (GamePlayerEntity ownGamePlayer : ownGames) {
            // Takes the first player of the game whose jid is set and differs from the own jid. A
            // place without a jid, such as the open place of a random game, is skipped, so a game
            // with no opponent yet gets no chat. The chat id comes from the game id, so both
            // players arrive at the same id.
            for (GamePlayerEntity opponent : db.gamePlayerDao.queryForGame(ownGamePlayer.getGameId())) {
                if (opponent.getJid() != null && !opponent.getJid().equalsIgnoreCase(account.getJid())) {
                    addChat(Utilities.computeChatId(ownGamePlayer.getGameId()), opponent.getJid());
                    break;
                }
            }
        }
    }

    // endregion

    // region games

    /**
     * Asks the server for a free place in another player's random game; where there is none, the
     * answer starts a new random game.
     */
    public void checkFreePlace() {
        // The answer is handled in onCommand under ON_CHECK_FREE_PLACE.
        send(new JsonCommand(Request.CHECK_FREE_PLACE.name()));
    }

    /**
     * Adds the own account as the creating player, gives every map its order and coordinate,
     * stores the game and sends it to the server.
     */
    public void startNewGame(GameEntity game) {
        try {
            // The own player goes in at index 0, ahead of any invited players, marked as creator
            // and already PLAYING.
            game.gamePlayers.add(0, new GamePlayerEntity(account.getJid(), game.getId(), GamePlayerStatus.PLAYING, true));
            game.gamePlayers.get(0).setAvatar(account.getAvatar());
            game.setStart(new Date());
            for (int i = 0; i < game.gameMaps.size(); i++) {
                GameMapEntity gameMap = game.gameMaps.get(i);
                // The order index follows list position: the first map is round 0, and isLastRound
                // compares it against the map count minus one.
                gameMap.setOrderIndex(i);
                pickCoordinate(gameMap);
            }
            // Reached only if every map got a coordinate. The game is stored locally before it is
            // sent, so it is in the database even if the send fails.
            storeGame(game);
            send(Request.CREATE_GAME, "game", new TypeToken<GameEntity>() {}, game, game.getId());
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * The map's own map type or, without one, a random one; a map type with sub map types hands
     * on to a random one of them. Cities come from the coordinate collection, other places from
     * inside the coordinate area.
     */
    private void pickCoordinate(GameMapEntity gameMap) throws Exception {
        List<MapTypeEntity> candidates = gameMap.mapTypes.isEmpty() ? new ArrayList<>(mapTypes.values()) : gameMap.mapTypes;
        if (candidates.isEmpty()) {
            throw new Exception(getString(R.string.error_no_map_types));
        }
        MapTypeEntity mapType = candidates.get(random.nextInt(candidates.size()));
        // The notice names the chosen top-level map type in the device language, even when the
        // coordinate then comes from one of its sub map types.
        gameMap.setMapTypesNotice(mapType.getName(Locale.getDefault()));
        UUID mapTypeId = mapType.getId();
        List<SubMapTypeEntity> subMapTypes = db.subMapTypeDao.queryForMapType(mapTypeId);
        // Descends until it reaches a map type without sub map types. For example, if type A has
        // children B and C, and B in turn has children, one of A's children is drawn, then one of
        // that child's children, and so on; the last type reached supplies the area and cities.
        while (!subMapTypes.isEmpty()) {
            mapTypeId = subMapTypes.get(random.nextInt(subMapTypes.size())).getChildMapTypeId();
            subMapTypes = db.subMapTypeDao.queryForMapType(mapTypeId);
        }
        List<CoordinateAreaEntity> area = db.coordinateAreaDao.queryForMapType(mapTypeId);
        List<CoordinateCollectionEntity> cities = db.coordinateCollectionDao.queryForMapType(mapTypeId);
        // Fewer than three area vertices make no polygon, so cities are then the only choice.
        // Example: 2 vertices and 10 cities give a city even without onlyCities; 5 vertices and no
        // cities give a point in the area; 2 vertices and no cities throw.
        if (!cities.isEmpty() && (gameMap.isOnlyCities() || area.size() < 3)) {
            CoordinateCollectionEntity city = cities.get(random.nextInt(cities.size()));
            gameMap.setCoordinate(city.getLatitude(), city.getLongitude(), true);
        } else if (area.size() >= 3) {
            double[] point = randomPointInArea(area);
            gameMap.setCoordinate(point[0], point[1], true);
        } else {
            throw new Exception(getString(R.string.error_no_map_types));
        }
    }

    /**
     * A random point of the polygon, by sampling its bounding box until a point lies inside.
     */
    private double[] randomPointInArea(List<CoordinateAreaEntity> area) {
        // Each bound starts at the opposite end of its range, so the first vertex sets all four
        // bounds.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (CoordinateAreaEntity vertex : area) {
            minLat = Math.min(minLat, vertex.getLatitude());
            maxLat = Math.max(maxLat, vertex.getLatitude());
            minLng = Math.min(minLng, vertex.getLongitude());
            maxLng = Math.max(maxLng, vertex.getLongitude());
        }
        double lat = area.get(0).getLatitude();
        double lng = area.get(0).getLongitude();
        // Stops at the first sample that falls inside, or after 1000 samples; either way the last
        // sample is returned.
        for (int tries = 0; tries < 1000; tries++) {
            lat = minLat + random.nextDouble() * (maxLat - minLat);
            lng = minLng + random.nextDouble() * (maxLng - minLng);
            boolean inside = false;
            // Ray casting: j trails i by one vertex and starts at the last vertex, so every edge,
            // including the closing one, is tested. An edge counts when it straddles the sample's
            // latitude and meets that latitude east of the sample, and an odd count means inside.
            // Example: for a square with corners at latitude 0 and 10 and longitude 0 and 10, and
            // the sample (5, 5), only the two edges at longitude 0 and 10 straddle latitude 5, and
            // only longitude 10 lies east, so one crossing means inside.
            for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
                CoordinateAreaEntity a = area.get(i);
                CoordinateAreaEntity b = area.get(j);
                if ((a.getLatitude() > lat) != (b.getLatitude() > lat)
                        && lng < (b.getLongitude() - a.getLongitude()) * (lat - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                    inside = !inside;
                }
            }
            if (inside) {
                break;
            }
        }
        return new double[]{lat, lng};
    }

    /**
     * The player plays at once; the server tells the other players.
     */
    public void acceptGameInvite(GamePlayerEntity gamePlayer, GameEntity game) {
        try {
            // The player and the game change in the database first, and refillGames rebuilds the
            // maps from those rows before the request is queued.
            gamePlayer.setStatus(GamePlayerStatus.PLAYING);
            db.gamePlayerDao.update(gamePlayer);
            game.setStatus(GameStatus.RUNNING);
            db.gameDao.update(game);
            refillGames();
            sendGamePlayer(Request.ACCEPT_INVITE, gamePlayer);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public void declineGameInvite(GamePlayerEntity gamePlayer) {
        // Declining and aborting differ only in the status written; both send CANCEL_GAME_PLAYER
        // with that player.
        cancelGamePlayer(gamePlayer, GamePlayerStatus.INVITE_DECLINED);
    }

    public void abortGame(GamePlayerEntity gamePlayer) {
        cancelGamePlayer(gamePlayer, GamePlayerStatus.ABORTED);
    }

    private void cancelGamePlayer(GamePlayerEntity gamePlayer, GamePlayerStatus status) {
        try {
            gamePlayer.setStatus(status);
            db.gamePlayerDao.update(gamePlayer);
            refillGames();
            sendGamePlayer(Request.CANCEL_GAME_PLAYER, gamePlayer);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    private void sendGamePlayer(Request request, GamePlayerEntity gamePlayer) {
        send(request, "gamePlayer", new TypeToken<GamePlayerEntity>() {}, gamePlayer, gamePlayer.getGameId());
    }

    /**
     * Makes the game current, at the own player's round.
     */
    public void openGame(UUID gameId) {
        try {
            currentGame = db.gameDao.queryForId(gameId);
            // The own player row is found through openGames, so only an open game can be opened.
            // For any other id, get returns null and the call ends in handleException.
            currentGamePlayer = db.gamePlayerDao.queryForId(openGames.get(gameId).getId());
            startRound();
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void startNextRound() {
        try {
            startRound();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    /**
     * The map at the player's round with its messages, and the player's map player, created with
     * its start time and sent to the server when the round is new.
     */
    private void startRound() throws SQLException {
        currentMap = db.getCurrentMap(currentGame.getId(), currentGamePlayer.getId());
        // The stored messages of this map are added to the map object just loaded.
        currentMap.mapMessages.addAll(db.mapMessageDao.queryForGameMap(currentMap.getId()));
        currentMapPlayer = db.mapPlayerDao.queryForGamePlayer(currentMap.getId(), currentGamePlayer.getId());
        // On the first visit to this round, a map player is created with its start time and
        // announced with ADD_MAP_PLAYER. Reopening an unfinished round finds the stored map player
        // and keeps its start time.
        if (currentMapPlayer == null) {
            currentMapPlayer = new GameMapPlayerEntity(currentMap.getId(), currentGamePlayer.getId());
            currentMapPlayer.setStart(new Date());
            db.mapPlayerDao.create(currentMapPlayer);
            sendMapPlayer(Request.ADD_MAP_PLAYER, currentMapPlayer);
        }
    }

    public int getRoundIndex() {
        return currentMap.getOrderIndex();
    }

    public boolean isLastRound() {
        try {
            // Example: with 5 maps the order indexes are 0 to 4, and 4 equals 5 minus 1, so round
            // 4 is the last. On a database error it reports false, so finishRound does not close
            // the game.
            return getRoundIndex() == db.gameMapDao.queryMapCount(currentGame.getId()) - 1;
        } catch (SQLException e) {
            handleException(e);
            return false;
        }
    }

    public boolean isRoundFinished() {
        return currentMapPlayer != null && currentMapPlayer.getEnd() != null;
    }

    /**
     * Ends the round: the guess, its distance and a score that falls with the distance (none
     * without a guess). After the last round the player has finished the game.
     */
    public void finishRound(LatLng guess) {
        try {
            currentMapPlayer.setEnd(new Date());
            // Set to zero first, so a null guess leaves the score at 0, with no coordinate and no
            // distance stored.
            currentMapPlayer.setScores(0);
            if (guess != null) {
                double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentMap.getLatitude(), currentMap.getLongitude()), guess);
                currentMapPlayer.setCoordinate(guess.latitude, guess.longitude);
                currentMapPlayer.setDistance(distance);
                // The distance is in metres. Examples: 0 m gives 5000; 500000 m gives 5000 ×
                // e^−0.5 ≈ 3032.7, rounded to 3033; 1000000 m gives 5000 × e^−1 ≈ 1839.4, rounded
                // to 1839; 3000000 m gives ≈ 248.9, rounded to 249.
                currentMapPlayer.setScores((int) Math.round(MAX_SCORES * Math.exp(-distance / SCORE_DISTANCE)));
            }
            db.mapPlayerDao.update(currentMapPlayer);
            sendMapPlayer(Request.UPDATE_MAP_PLAYER, currentMapPlayer);
            // UPDATE_MAP_PLAYER is queued before CLOSE_GAME on the single network thread, so the
            // server receives the last result before the close.
            if (isLastRound()) {
                currentGamePlayer.setStatus(GamePlayerStatus.FINISHED);
                db.gamePlayerDao.update(currentGamePlayer);
                refillGames();
                sendGamePlayer(Request.CLOSE_GAME, currentGamePlayer);
            }
        } catch (SQLException e) {
            handleException(e);
        }
    }

    private void sendMapPlayer(Request request, GameMapPlayerEntity mapPlayer) {
        // Uses currentGame's id, so a game must be open.
        send(request, "mapPlayer", new TypeToken<GameMapPlayerEntity>() {}, mapPlayer, currentGame.getId());
    }

    public void invalidateCurrentGame() {
        // Afterwards, startNextRound, finishRound and the round queries need openGame again before
        // use.
        currentGame = null;
        currentGamePlayer = null;
        currentMap = null;
        currentMapPlayer = null;
    }

    public void createOrUpdate(GameMapMessageEntity mapMessage) {
        try {
            db.mapMessageDao.createOrUpdate(mapMessage);
            // Sent under the open game's id, so currentGame must be set.
            send(Request.UPDATE_MAP_MESSAGE, "mapMessage", new TypeToken<GameMapMessageEntity>() {}, mapMessage, currentGame.getId());
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public List<MapTypeEntity> getAccountMapTypes() {
        try {
            // Returns an empty list on failure, after ON_EXCEPTION.
            return db.loadMapTypesForAccount(account.getId());
        } catch (SQLException e) {
            handleException(e);
            return new ArrayList<>();
        }
    }

    // endregion

    // region friends and chats

    private void setUpRoster(XMPPTCPConnection authenticated) {
        final Roster roster = Roster.getInstanceFor(authenticated);
        // One listener is registered per authenticated connection. Roster callbacks come from
        // Smack's threads, so each handler moves its work to the main thread, through
        // onRosterChange or the handler.
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(final Collection<String> addresses) {
                onRosterChange(roster, addresses, false);
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
                onRosterChange(roster, addresses, false);
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                onRosterChange(roster, addresses, true);
            }

            @Override
            public void presenceChanged(final Presence presence) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The key is the sender's local part, as in friends. A presence without
                        // the avatar extension leaves the stored avatar as it was.
                        RosterEntryWrapper friend = friends.get(XmppStringUtils.parseLocalpart(presence.getFrom()));
                        AvatarExtension avatar = presence.getExtension(AvatarExtension.ELEMENT, AvatarExtension.NAMESPACE);
                        if (friend != null && avatar != null) {
                            friend.setAvatar(avatar.getName());
                        }
                        for (FriendsListener listener : friendsListeners) {
                            listener.presenceChanged(presence);
                        }
                    }
                });
            }
        });
        // The entries already in the roster go through the same path as new ones, so friends fills
        // without waiting for a change.
        List<String> addresses = new ArrayList<>();
        for (RosterEntry entry : roster.getEntries()) {
            addresses.add(entry.getUser());
        }
        onRosterChange(roster, addresses, false);
    }

    /**
     * Keeps friends in step with the roster, keyed by local part, and answers a friend's
     * subscription with one of our own, so that both see each other.
     */
    private void onRosterChange(final Roster roster, final Collection<String> addresses, final boolean deleted) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> added = new ArrayList<>();
                List<String> updated = new ArrayList<>();
                List<String> removed = new ArrayList<>();
                for (String address : addresses) {
                    String localpart = XmppStringUtils.parseLocalpart(address);
                    RosterEntry entry = roster.getEntry(address);
                    // An entry whose subscriptions were both cancelled is no friend any more.
                    if (deleted || entry == null || (RosterPacket.ItemType.none.equals(entry.getType()) && entry.getStatus() == null)) {
                        friends.remove(localpart);
                        removed.add(localpart);
                        continue;
                    }
                    // Type from with no pending status means the friend subscribed to us but we
                    // are not subscribed to them; the subscribe closes that gap. A pending status
                    // keeps it from being sent again on every update.
                    if (RosterPacket.ItemType.from.equals(entry.getType()) && entry.getStatus() == null) {
                        Presence subscribe = new Presence(Presence.Type.subscribe);
                        subscribe.setTo(address);
                        sendStanza(subscribe);
                    }
                    RosterEntryWrapper friend = friends.get(localpart);
                    if (friend == null) {
                        // Both sides name a friend chat by the two local parts in order.
                        String own = XmppStringUtils.parseLocalpart(connection.getUser());
                        // Example: with the own local part y2 and the friend x1, and the other way
                        // round, both sides compute x1:y2.
                        String chatId = own.compareTo(localpart) < 0 ? own + ":" + localpart : localpart + ":" + own;
                        friends.put(localpart, new RosterEntryWrapper(entry, addChat(chatId, localpart)));
                        added.add(localpart);
                    } else {
                        // An update builds a new wrapper around the fresh roster entry but keeps
                        // the chat and the last avatar received through presence.
                        friends.put(localpart, new RosterEntryWrapper(entry, friend.getChatWrapper()));
                        friends.get(localpart).setAvatar(friend.getAvatar());
                        updated.add(localpart);
                    }
                }
                // Every listener gets all three lists on every change, and some of them may be
                // empty.
                for (FriendsListener listener : friendsListeners) {
                    listener.entriesAdded(added);
                    listener.entriesUpdated(updated);
                    listener.entriesDeleted(removed);
                }
            }
        });
    }

    public void addFriendsListener(FriendsListener listener) {
        friendsListeners.add(listener);
    }

    public void removeFriendsListener(FriendsListener listener) {
        friendsListeners.remove(listener);
    }

    /**
     * A roster entry for the player; its client accepts and subscribes back.
     */
    public void createFriend(final String localpart) {
        // The roster of the connection at the time of the call; the entry itself is created on the
        // network thread.
        final Roster roster = Roster.getInstanceFor(connection);
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The jid is localpart@SERVER_DOMAIN, the nickname is the local part, and no
                    // groups are given.
                    roster.createEntry(XmppStringUtils.completeJidFrom(localpart, AppHelper.SERVER_DOMAIN), localpart, null);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        });
    }

    public void removeFriend(final RosterEntry rosterEntry) {
        final Roster roster = Roster.getInstanceFor(connection);
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The deletion comes back through entriesDeleted, which removes the friend
                    // from friends.
                    roster.removeEntry(rosterEntry);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        });
    }

    /**
     * The jids of the players whose names contain the query, from the game server's user search.
     */
    public List<String> getUserListBySearch(String query) {
        // Runs on the calling thread and waits for the server. On any failure it broadcasts
        // ON_EXCEPTION and returns the jids gathered so far, which may be none.
        List<String> jids = new ArrayList<>();
        try {
            UserSearchManager searchManager = new UserSearchManager(connection);
            // The answer form is built from the search form the server returns, and only its
            // search field is filled in.
            Form answer = searchManager.getSearchForm(GAME_SERVER_JID).createAnswerForm();
            answer.setAnswer("search", query);
            for (ReportedData.Row row : searchManager.getSearchResults(answer, GAME_SERVER_JID).getRows()) {
                jids.addAll(row.getValues("jid"));
            }
        } catch (Exception e) {
            handleException(e);
        }
        return jids;
    }

    private void setUpChats(XMPPTCPConnection authenticated) {
        // Emptied on every authentication; game and friend chats come back through refillGames and
        // onRosterChange, each made anew by addChat.
        chats.clear();
        ChatManager.getInstanceFor(authenticated).addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(final Chat chat, boolean createdLocally) {
                // A chat the other side started, such as a game chat of a game not synced yet; the
                // listener is added at once, so that it gets the message that made the chat.
                if (!createdLocally && !chat.getParticipant().startsWith(GAME_SERVER_JID)) {
                    // Only chats that the other side opens get the listener here; chats made by
                    // addChat get it when they are created.
                    chat.addMessageListener(incomingMessages);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An existing wrapper, such as one made by addChat with its history,
                            // is kept.
                            if (!chats.containsKey(chat.getThreadID())) {
                                chats.put(chat.getThreadID(), new ChatWrapper(chat));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The chat with that id, made with its stored history if it does not exist yet.
     */
    private ChatWrapper addChat(String chatId, String localpart) {
        ChatWrapper chatWrapper = chats.get(chatId);
        // Returns the existing wrapper if there is one. Without a connection, no chat is made and
        // the result is null.
        if (chatWrapper == null && connection != null) {
            Chat chat = ChatManager.getInstanceFor(connection).createChat(
                    XmppStringUtils.completeJidFrom(localpart, AppHelper.SERVER_DOMAIN), chatId, incomingMessages);
            chatWrapper = new ChatWrapper(chat);
            try {
                // Loads up to CHAT_HISTORY_SIZE stored messages. If the load fails, the chat is
                // still kept, with its history empty.
                chatWrapper.getHistory().addAll(db.chatMessageDao.queryForChatId(chatId, CHAT_HISTORY_SIZE));
            } catch (SQLException e) {
                handleException(e);
            }
            chats.put(chatId, chatWrapper);
        }
        return chatWrapper;
    }

    /**
     * Stores each message of a chat, counts it as unread and broadcasts ON_USER_MESSAGE.
     */
    private final ChatMessageListener incomingMessages = new ChatMessageListener() {
        @Override
        public void processMessage(final Chat chat, final Message message) {
            // A message without a body has nothing to store or show.
            if (message.getBody() == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String chatId = chat.getThreadID();
                        // The sender is stored by local part, and the time is the moment the
                        // message is handled here.
                        ChatMessageEntity chatMessage = new ChatMessageEntity(chatId, XmppStringUtils.parseLocalpart(message.getFrom()), new Date(), message.getBody());
                        db.chatMessageDao.create(chatMessage);
                        ChatWrapper chatWrapper = chats.get(chatId);
                        // The message is stored even when chats has no wrapper for it, so addChat
                        // loads it into the history later; the broadcast below goes out either
                        // way.
                        if (chatWrapper != null) {
                            chatWrapper.getHistory().add(chatMessage);
                            chatWrapper.setUnreadMessageCount(chatWrapper.getUnreadMessageCount() + 1);
                        }
                        broadcast(Response.ON_USER_MESSAGE, "chatId", chatId);
                    } catch (SQLException e) {
                        handleException(e);
                    }
                }
            });
        }
    };

    // endregion
}
