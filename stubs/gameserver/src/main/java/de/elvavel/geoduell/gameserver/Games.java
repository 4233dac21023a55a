/*
 * GeoDuell game-server stand-in (NOT the real game server): all game state in memory and the
 * answers to the clients' JsonCommand requests, as the agreed client/server protocol describes.
 */
package de.elvavel.geoduell.gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.communication.Sync;
import de.elvavel.geoduell.model.AccountEntity;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapMessageEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;
import de.elvavel.geoduell.model.GameStatus;
import de.elvavel.geoduell.model.MapTypeEntity;
import de.elvavel.geoduell.model.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Accounts, games (full graphs) and map types, kept in memory. {@link #handle} takes one request
 * body from a sender's full JID and returns the messages to send (answer first, then notices).
 * Not thread-safe by itself; callers go through the synchronized methods.
 */
final class Games {

    static final TypeToken<AccountEntity> ACCOUNT = new TypeToken<AccountEntity>() { };
    static final TypeToken<GameEntity> GAME = new TypeToken<GameEntity>() { };
    static final TypeToken<List<GameEntity>> GAMES = new TypeToken<List<GameEntity>>() { };
    static final TypeToken<List<MapTypeEntity>> MAP_TYPES = new TypeToken<List<MapTypeEntity>>() { };
    static final TypeToken<List<Sync>> SYNCS = new TypeToken<List<Sync>>() { };
    static final TypeToken<GamePlayerEntity> GAME_PLAYER = new TypeToken<GamePlayerEntity>() { };
    static final TypeToken<GameMapPlayerEntity> MAP_PLAYER = new TypeToken<GameMapPlayerEntity>() { };
    static final TypeToken<GameMapMessageEntity> MAP_MESSAGE = new TypeToken<GameMapMessageEntity>() { };

    /** Player rows in these states no longer take part in the game. */
    private static final Set<GamePlayerStatus> LEFT =
            EnumSet.of(GamePlayerStatus.INVITE_DECLINED, GamePlayerStatus.ABORTED);

    /** One stanza to send: a JsonCommand to a full JID. */
    static final class Outgoing {
        final String to;
        final JsonCommand command;

        Outgoing(String to, JsonCommand command) {
            this.to = to;
            this.command = command;
        }
    }

    /** A request the stand-in refuses, with a readable message for the client. */
    static final class RequestException extends Exception {
        RequestException(String message) {
            super(message);
        }
    }

    private final String domain;
    private final List<MapTypeEntity> mapTypes;
    /** Accounts by lower-case local part. */
    private final Map<String, AccountEntity> accounts = new LinkedHashMap<>();
    /** Local parts that sent LOGIN; the user search lists these. */
    private final Set<String> loggedIn = new TreeSet<>();
    /** Last full JID each player wrote from. */
    private final Map<String, String> lastJid = new HashMap<>();
    /** Games by id, oldest first. */
    private final Map<UUID, GameEntity> games = new LinkedHashMap<>();

    private final Gson gson = new Gson();

    Games(String domain, List<MapTypeEntity> mapTypes) {
        this.domain = domain;
        this.mapTypes = mapTypes;
    }

    // region entry points

    /** Result of one request: what to send, and one line for the log. */
    static final class Result {
        final List<Outgoing> out = new ArrayList<>();
        String log = "";
    }

    synchronized Result handle(String fromFullJid, String body) {
        Result result = new Result();
        String local = localpart(fromFullJid);
        JsonCommand request;
        try {
            request = gson.fromJson(body, JsonCommand.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || request.getCommand() == null) {
            String requestId = requestIdOf(body);
            result.out.add(new Outgoing(fromFullJid,
                    error(requestId, Response.ON_EXCEPTION.name(), "not a JsonCommand")));
            result.log = local + " ? (unparsable body) -> error";
            return result;
        }
        lastJid.put(local, fromFullJid);
        String responseName = responseNameFor(request.getCommand());
        result.log = local + " " + request.getCommand() + " [" + request.getRequestId() + "]";
        try {
            Request command;
            try {
                command = Request.valueOf(request.getCommand());
            } catch (IllegalArgumentException e) {
                throw new RequestException("unknown command " + request.getCommand());
            }
            int before = result.out.size();
            dispatch(command, local, fromFullJid, request, result.out);
            int sent = result.out.size() - before;
            result.log += sent == 0 ? " -> no answer" : " -> " + describe(result.out, fromFullJid);
        } catch (Exception e) {
            String message = e instanceof RequestException ? e.getMessage() : e.toString();
            result.out.clear();
            result.out.add(new Outgoing(fromFullJid, error(request.getRequestId(), responseName, message)));
            result.log += " -> error " + responseName + ": " + message;
            if (!(e instanceof RequestException)) {
                e.printStackTrace(System.out);
            }
        }
        return result;
    }

    /** Bare JIDs of the players that sent LOGIN whose local part contains the text. */
    synchronized List<String> search(String text) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<String> jids = new ArrayList<>();
        for (String local : loggedIn) {
            if (local.contains(needle)) {
                jids.add(local + "@" + domain);
            }
        }
        return jids;
    }

    // endregion

    private void dispatch(Request command, String local, String from, JsonCommand request,
                          List<Outgoing> out) throws RequestException {
        switch (command) {
            case LOGIN:
                login(local, from, request, out);
                break;
            case SYNC:
                sync(local, from, request, out);
                break;
            case CHECK_FREE_PLACE:
                checkFreePlace(local, from, request, out);
                break;
            case CREATE_GAME:
                createGame(local, from, request, out);
                break;
            case ACCEPT_INVITE:
                acceptInvite(local, from, request, out);
                break;
            case CANCEL_GAME_PLAYER:
                cancelGamePlayer(local, from, request, out);
                break;
            case ADD_MAP_PLAYER:
            case UPDATE_MAP_PLAYER:
                storeMapPlayer(command, local, request, out);
                break;
            case UPDATE_MAP_MESSAGE:
                storeMapMessage(local, request, out);
                break;
            case CLOSE_GAME:
                closeGame(local, from, request, out);
                break;
            case SET_AVATAR:
                setAvatar(local, request);
                break;
            default:
                throw new RequestException(command + " is not supported by the game-server stand-in");
        }
    }

    // region requests

    private void login(String local, String from, JsonCommand request, List<Outgoing> out) {
        loggedIn.add(local);
        JsonCommand answer = answer(request, Response.ON_LOGIN);
        answer.addObject("account", ACCOUNT, account(local));
        out.add(new Outgoing(from, answer));
    }

    private void sync(String local, String from, JsonCommand request, List<Outgoing> out) {
        List<Sync> syncs = request.getObject("syncs", SYNCS);
        if (syncs == null) {
            syncs = List.of(Sync.values());
        }
        JsonCommand answer = answer(request, Response.ON_SYNC);
        if (syncs.contains(Sync.ACCOUNT)) {
            answer.addObject("account", ACCOUNT, account(local));
        }
        if (syncs.contains(Sync.GAMES)) {
            List<GameEntity> own = new ArrayList<>();
            for (GameEntity game : games.values()) {
                if (row(game, local) != null) {
                    own.add(withAvatars(game));
                }
            }
            answer.addObject("games", GAMES, own);
        }
        if (syncs.contains(Sync.MAP_TYPES)) {
            answer.addObject("mapTypes", MAP_TYPES, mapTypes);
        }
        out.add(new Outgoing(from, answer));
    }

    private void checkFreePlace(String local, String from, JsonCommand request, List<Outgoing> out) {
        JsonCommand answer = answer(request, Response.ON_CHECK_FREE_PLACE);
        for (GameEntity game : games.values()) {
            if (game.getStatus() != GameStatus.PENDING || row(game, local) != null) {
                continue;
            }
            GamePlayerEntity creator = creator(game);
            if (creator == null || creator.getJid() == null || creator.getJid().equals(local)) {
                continue;
            }
            GamePlayerEntity slot = null;
            for (GamePlayerEntity player : game.gamePlayers) {
                if (player.getJid() == null && player.getStatus() == GamePlayerStatus.INVITE_PENDING) {
                    slot = player;
                    break;
                }
            }
            if (slot == null) {
                continue;
            }
            slot.setJid(local);
            slot.setStatus(GamePlayerStatus.PLAYING);
            slot.setAvatar(account(local).getAvatar());
            game.setStatus(GameStatus.RUNNING);
            withAvatars(game);
            answer.addObject("game", GAME, game);
            out.add(new Outgoing(from, answer));
            for (String other : otherPlayers(game, local)) {
                JsonCommand notice = new JsonCommand(Response.ON_ADD_GAME_PLAYER.name());
                notice.addObject("game", GAME, game);
                notify(other, notice, out);
            }
            return;
        }
        out.add(new Outgoing(from, answer));
    }

    private void createGame(String local, String from, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GameEntity game = request.getObject("game", GAME);
        if (game == null || game.getId() == null) {
            throw new RequestException("CREATE_GAME without a game");
        }
        if (game.gamePlayers.isEmpty() || game.gameMaps.isEmpty()) {
            throw new RequestException("a game needs players and maps");
        }
        for (GamePlayerEntity player : game.gamePlayers) {
            if (player.getJid() != null) {
                player.setJid(player.getJid().toLowerCase(Locale.ROOT));
            }
        }
        for (GameMapEntity map : game.gameMaps) {
            if (map.mapPlayers == null) {
                map.mapPlayers = new ArrayList<>();
            }
            if (map.mapMessages == null) {
                map.mapMessages = new ArrayList<>();
            }
        }
        game.setStatus(GameStatus.PENDING);
        game.setStart(new Date());
        games.put(game.getId(), game);
        withAvatars(game);

        JsonCommand answer = answer(request, Response.ON_CREATE_GAME);
        answer.addObject("game", GAME, game);
        out.add(new Outgoing(from, answer));
        Set<String> invited = new LinkedHashSet<>();
        for (GamePlayerEntity player : game.gamePlayers) {
            if (player.getJid() != null && !player.getJid().equals(local)
                    && player.getStatus() == GamePlayerStatus.INVITE_PENDING) {
                invited.add(player.getJid());
            }
        }
        for (String jid : invited) {
            JsonCommand notice = new JsonCommand(Response.ON_GAME_INVITE.name());
            notice.addObject("game", GAME, game);
            notify(jid, notice, out);
        }
    }

    private void acceptInvite(String local, String from, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GamePlayerEntity sent = request.getObject("gamePlayer", GAME_PLAYER);
        if (sent == null) {
            throw new RequestException("ACCEPT_INVITE without a gamePlayer");
        }
        GameEntity game = gameOfPlayer(sent);
        if (isClosed(game)) {
            throw new RequestException("the game is already closed");
        }
        GamePlayerEntity player = playerById(game, sent.getId());
        player.setStatus(GamePlayerStatus.PLAYING);
        game.setStatus(GameStatus.RUNNING);
        withAvatars(game);

        JsonCommand answer = answer(request, Response.ON_ACCEPT_INVITE);
        answer.addObject("game", GAME, game);
        out.add(new Outgoing(from, answer));
        for (String other : otherPlayers(game, local)) {
            JsonCommand notice = new JsonCommand(Response.ON_ACCEPT_INVITE.name());
            notice.addObject("game", GAME, game);
            notify(other, notice, out);
        }
    }

    private void cancelGamePlayer(String local, String from, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GamePlayerEntity sent = request.getObject("gamePlayer", GAME_PLAYER);
        if (sent == null) {
            throw new RequestException("CANCEL_GAME_PLAYER without a gamePlayer");
        }
        GamePlayerStatus status = sent.getStatus();
        if (!LEFT.contains(status)) {
            throw new RequestException("CANCEL_GAME_PLAYER needs status INVITE_DECLINED or ABORTED, not " + status);
        }
        GameEntity game = gameOfPlayer(sent);
        GamePlayerEntity player = playerById(game, sent.getId());
        player.setStatus(status);
        int remaining = 0;
        for (GamePlayerEntity row : game.gamePlayers) {
            if (!LEFT.contains(row.getStatus())) {
                remaining++;
            }
        }
        if (remaining < 2 && !isClosed(game)) {
            game.setStatus(status == GamePlayerStatus.INVITE_DECLINED
                    ? GameStatus.DECLINED_CLOSED : GameStatus.ABORTED_CLOSED);
            game.setEnd(new Date());
        }
        withAvatars(game);

        JsonCommand answer = answer(request, Response.ON_CANCEL_GAME_PLAYER);
        answer.addObject("game", GAME, game);
        out.add(new Outgoing(from, answer));
        for (String other : otherPlayers(game, local)) {
            JsonCommand notice = new JsonCommand(Response.ON_CANCEL_GAME_PLAYER.name());
            notice.addObject("game", GAME, game);
            notify(other, notice, out);
        }
    }

    private void storeMapPlayer(Request command, String local, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GameMapPlayerEntity mapPlayer = request.getObject("mapPlayer", MAP_PLAYER);
        if (mapPlayer == null || mapPlayer.getId() == null) {
            throw new RequestException(command + " without a mapPlayer");
        }
        GameEntity game = gameOfMap(mapPlayer.getGameMapId());
        GameMapEntity map = mapById(game, mapPlayer.getGameMapId());
        replaceOrAdd(map.mapPlayers, mapPlayer);

        Response response = command == Request.ADD_MAP_PLAYER
                ? Response.ON_ADD_MAP_PLAYER : Response.ON_UPDATE_MAP_PLAYER;
        for (String other : otherPlayers(game, local)) {
            JsonCommand notice = new JsonCommand(response.name());
            notice.addObject("mapPlayer", MAP_PLAYER, mapPlayer);
            notice.putParameter("gameId", game.getId().toString());
            notify(other, notice, out);
        }
    }

    private void storeMapMessage(String local, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GameMapMessageEntity mapMessage = request.getObject("mapMessage", MAP_MESSAGE);
        if (mapMessage == null || mapMessage.getId() == null) {
            throw new RequestException("UPDATE_MAP_MESSAGE without a mapMessage");
        }
        GameEntity game = gameOfMap(mapMessage.getGameMapId());
        GameMapEntity map = mapById(game, mapMessage.getGameMapId());
        replaceOrAdd(map.mapMessages, mapMessage);

        for (String other : otherPlayers(game, local)) {
            JsonCommand notice = new JsonCommand(Response.ON_UPDATE_MAP_MESSAGE.name());
            notice.addObject("mapMessage", MAP_MESSAGE, mapMessage);
            notice.putParameter("gameId", game.getId().toString());
            notify(other, notice, out);
        }
    }

    private void closeGame(String local, String from, JsonCommand request, List<Outgoing> out)
            throws RequestException {
        GamePlayerEntity sent = request.getObject("gamePlayer", GAME_PLAYER);
        if (sent == null) {
            throw new RequestException("CLOSE_GAME without a gamePlayer");
        }
        String gameId = request.getParameter("gameId");
        GameEntity game = gameId != null ? games.get(UUID.fromString(gameId)) : gameOfPlayer(sent);
        if (game == null) {
            throw new RequestException("unknown game " + gameId);
        }
        if (game.getStatus() == GameStatus.NORMAL_CLOSED) {
            // Already closed earlier (a repeated CLOSE_GAME): tell the sender the result again.
            JsonCommand answer = answer(request, Response.ON_CLOSE_GAME);
            answer.addObject("game", GAME, withAvatars(game));
            answer.addObject("account", ACCOUNT, account(local));
            out.add(new Outgoing(from, answer));
            return;
        }
        GamePlayerEntity player = playerById(game, sent.getId());
        player.setStatus(GamePlayerStatus.FINISHED);
        if (isClosed(game) || !everyoneFinished(game)) {
            return;
        }

        game.setStatus(GameStatus.NORMAL_CLOSED);
        game.setEnd(new Date());
        int best = Integer.MIN_VALUE;
        int bestCount = 0;
        for (GamePlayerEntity row : game.gamePlayers) {
            int sum = 0;
            for (GameMapEntity map : game.gameMaps) {
                for (GameMapPlayerEntity mapPlayer : map.mapPlayers) {
                    if (row.getId().equals(mapPlayer.getGamePlayerId()) && mapPlayer.getScores() != null) {
                        sum += mapPlayer.getScores();
                    }
                }
            }
            row.setResultScores(sum);
            if (!LEFT.contains(row.getStatus())) {
                if (sum > best) {
                    best = sum;
                    bestCount = 1;
                } else if (sum == best) {
                    bestCount++;
                }
            }
        }
        for (GamePlayerEntity row : game.gamePlayers) {
            if (LEFT.contains(row.getStatus()) || row.getResultScores() < best) {
                row.setResultType(ResultType.LOSE);
            } else {
                row.setResultType(bestCount == 1 ? ResultType.WIN : ResultType.DRAW);
            }
            if (row.getJid() != null) {
                AccountEntity account = account(row.getJid());
                account.setTotalScores(account.getTotalScores() + row.getResultScores());
            }
        }
        withAvatars(game);

        JsonCommand answer = answer(request, Response.ON_CLOSE_GAME);
        answer.addObject("game", GAME, game);
        answer.addObject("account", ACCOUNT, account(local));
        out.add(new Outgoing(from, answer));
        for (String other : otherPlayers(game, local)) {
            JsonCommand notice = new JsonCommand(Response.ON_CLOSE_GAME.name());
            notice.addObject("game", GAME, game);
            notice.addObject("account", ACCOUNT, account(other));
            notify(other, notice, out);
        }
    }

    private void setAvatar(String local, JsonCommand request) {
        String avatar = request.getParameter("avatar");
        account(local).setAvatar(avatar);
        for (GameEntity game : games.values()) {
            for (GamePlayerEntity row : game.gamePlayers) {
                if (local.equals(row.getJid())) {
                    row.setAvatar(avatar);
                }
            }
        }
    }

    // endregion

    // region helpers

    /** Every row that has not left has a jid, is FINISHED and has an ended map player on every map. */
    private static boolean everyoneFinished(GameEntity game) {
        for (GamePlayerEntity row : game.gamePlayers) {
            if (LEFT.contains(row.getStatus())) {
                continue;
            }
            if (row.getJid() == null || row.getStatus() != GamePlayerStatus.FINISHED) {
                return false;
            }
            for (GameMapEntity map : game.gameMaps) {
                boolean ended = false;
                for (GameMapPlayerEntity mapPlayer : map.mapPlayers) {
                    if (row.getId().equals(mapPlayer.getGamePlayerId()) && mapPlayer.getEnd() != null) {
                        ended = true;
                        break;
                    }
                }
                if (!ended) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isClosed(GameEntity game) {
        return game.getStatus() != GameStatus.PENDING && game.getStatus() != GameStatus.RUNNING;
    }

    /** The account of a player, created on first use (total scores 0), with its current rank. */
    private AccountEntity account(String local) {
        AccountEntity account = accounts.computeIfAbsent(local, AccountEntity::new);
        int higher = 0;
        for (AccountEntity other : accounts.values()) {
            if (other.getTotalScores() > account.getTotalScores()) {
                higher++;
            }
        }
        account.setRank(1 + higher);
        return account;
    }

    /** Puts each player's current account avatar into its row; returns the game. */
    private GameEntity withAvatars(GameEntity game) {
        for (GamePlayerEntity row : game.gamePlayers) {
            if (row.getJid() != null) {
                AccountEntity account = accounts.get(row.getJid());
                if (account != null && account.getAvatar() != null) {
                    row.setAvatar(account.getAvatar());
                }
            }
        }
        return game;
    }

    private static GamePlayerEntity row(GameEntity game, String local) {
        for (GamePlayerEntity player : game.gamePlayers) {
            if (local.equals(player.getJid())) {
                return player;
            }
        }
        return null;
    }

    private static GamePlayerEntity creator(GameEntity game) {
        for (GamePlayerEntity player : game.gamePlayers) {
            if (player.isCreator()) {
                return player;
            }
        }
        return null;
    }

    /** Distinct jids of the game's players other than the given one. */
    private static Set<String> otherPlayers(GameEntity game, String local) {
        Set<String> others = new LinkedHashSet<>();
        for (GamePlayerEntity player : game.gamePlayers) {
            if (player.getJid() != null && !player.getJid().equals(local)) {
                others.add(player.getJid());
            }
        }
        return others;
    }

    private GameEntity gameOfPlayer(GamePlayerEntity sent) throws RequestException {
        if (sent.getGameId() != null && games.containsKey(sent.getGameId())) {
            return games.get(sent.getGameId());
        }
        for (GameEntity game : games.values()) {
            for (GamePlayerEntity player : game.gamePlayers) {
                if (player.getId().equals(sent.getId())) {
                    return game;
                }
            }
        }
        throw new RequestException("unknown game " + sent.getGameId());
    }

    private static GamePlayerEntity playerById(GameEntity game, UUID id) throws RequestException {
        for (GamePlayerEntity player : game.gamePlayers) {
            if (player.getId().equals(id)) {
                return player;
            }
        }
        throw new RequestException("unknown game player " + id);
    }

    private GameEntity gameOfMap(UUID mapId) throws RequestException {
        for (GameEntity game : games.values()) {
            for (GameMapEntity map : game.gameMaps) {
                if (map.getId().equals(mapId)) {
                    return game;
                }
            }
        }
        throw new RequestException("unknown game map " + mapId);
    }

    private static GameMapEntity mapById(GameEntity game, UUID mapId) {
        for (GameMapEntity map : game.gameMaps) {
            if (map.getId().equals(mapId)) {
                return map;
            }
        }
        throw new IllegalStateException("map " + mapId + " vanished");
    }

    private static void replaceOrAdd(List<GameMapPlayerEntity> list, GameMapPlayerEntity item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(item.getId())) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    private static void replaceOrAdd(List<GameMapMessageEntity> list, GameMapMessageEntity item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(item.getId())) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    /** A notice to a player's last known full JID; players never seen are skipped. */
    private void notify(String local, JsonCommand notice, List<Outgoing> out) {
        String to = lastJid.get(local);
        if (to != null) {
            out.add(new Outgoing(to, notice));
        }
    }

    private static JsonCommand answer(JsonCommand request, Response response) {
        return new JsonCommand(request.getRequestId(), response.name());
    }

    static JsonCommand error(String requestId, String responseName, String message) {
        JsonCommand error = new JsonCommand(requestId, responseName);
        error.setError(true);
        error.putParameter("message", message);
        return error;
    }

    /** ON_&lt;request&gt; where the Response enum has it, else ON_EXCEPTION. */
    static String responseNameFor(String command) {
        try {
            return Response.valueOf("ON_" + command).name();
        } catch (IllegalArgumentException | NullPointerException e) {
            return Response.ON_EXCEPTION.name();
        }
    }

    private static String requestIdOf(String body) {
        try {
            JsonElement element = new JsonParser().parse(body);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("requestId") && object.get("requestId").isJsonPrimitive()) {
                    return object.get("requestId").getAsString();
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON at all
        }
        return null;
    }

    static String localpart(String jid) {
        int at = jid.indexOf('@');
        String local = at < 0 ? "" : jid.substring(0, at);
        return local.toLowerCase(Locale.ROOT);
    }

    private static String describe(List<Outgoing> out, String from) {
        StringBuilder text = new StringBuilder();
        int notices = 0;
        for (Outgoing outgoing : out) {
            if (outgoing.to.equals(from) && text.length() == 0) {
                text.append(outgoing.command.getCommand());
            } else {
                notices++;
            }
        }
        if (notices > 0) {
            text.append(text.length() == 0 ? "" : " + ").append(notices).append(" notice(s)");
        }
        return text.toString();
    }

    // endregion
}
