/*
 * Opens the app's local SQLite database through ORMLite, creating the entity tables on first use
 * and rebuilding them when the schema version rises. The constructor creates one DAO per entity
 * and keeps them in public fields, which the query methods below and outside callers share.
 * loadFullGame assembles a game with its players, maps, map players and map messages from separate
 * queries. The remaining methods combine DAO lookups or build player queries filtered by game
 * status through a subquery on the games table.
 */
package de.elvavel.geoduell;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.elvavel.geoduell.dao.AccountDao;
import de.elvavel.geoduell.dao.AccountMapTypeDao;
import de.elvavel.geoduell.dao.ChatMessageDao;
import de.elvavel.geoduell.dao.CoordinateAreaDao;
import de.elvavel.geoduell.dao.CoordinateCollectionDao;
import de.elvavel.geoduell.dao.GameDao;
import de.elvavel.geoduell.dao.GameMapDao;
import de.elvavel.geoduell.dao.GameMapMessageDao;
import de.elvavel.geoduell.dao.GameMapPlayerDao;
import de.elvavel.geoduell.dao.GamePlayerDao;
import de.elvavel.geoduell.dao.MapTypeDao;
import de.elvavel.geoduell.dao.SubMapTypeDao;
import de.elvavel.geoduell.model.AccountEntity;
import de.elvavel.geoduell.model.AccountMapTypeEntity;
import de.elvavel.geoduell.model.ChatMessageEntity;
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
import de.elvavel.geoduell.model.SubMapTypeEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "geoduell.db";	
	/**
	 * Raising this number makes SQLite call onUpgrade on the next open, which drops the listed
	 * tables and recreates them, so rows in those tables are lost rather than migrated.
	 */
	private static final int DATABASE_VERSION = 11;

	// refs to DAOs
	public AccountDao accountDao;
	public AccountMapTypeDao accountMapTypeDao;
	public CoordinateAreaDao coordinateAreaDao;
	public CoordinateCollectionDao coordinateCollectionDao;
	public GameDao gameDao;
	public GameMapDao gameMapDao;
	public GameMapPlayerDao mapPlayerDao;
	public GameMapMessageDao mapMessageDao;
	public GamePlayerDao gamePlayerDao;
	public MapTypeDao mapTypeDao;
	public SubMapTypeDao subMapTypeDao;
	public ChatMessageDao chatMessageDao;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// init runs in the constructor so the DAO fields are set before any caller can use the
		// helper; a failure to create a DAO surfaces here as a RuntimeException.
		init();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created only if absent, so running this again from onUpgrade leaves any table
		// that still exists untouched; SQLException is logged and rethrown unchecked because this
		// override cannot declare it.
		try {
			TableUtils.createTableIfNotExists(connectionSource, AccountEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, AccountMapTypeEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, CoordinateAreaEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, CoordinateCollectionEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GameEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GamePlayerEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GameMapEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GameMapPlayerEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GameMapMessageEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, MapTypeEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, SubMapTypeEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, ChatMessageEntity.class);
		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(DBHelper.class.getName(), "onUpgrade");

			// The true argument ignores errors, so a table that does not exist yet does not abort
			// the upgrade.
			TableUtils.dropTable(connectionSource, AccountEntity.class, true);
			TableUtils.dropTable(connectionSource, AccountMapTypeEntity.class, true);
			TableUtils.dropTable(connectionSource, CoordinateAreaEntity.class, true);
			TableUtils.dropTable(connectionSource, CoordinateCollectionEntity.class, true);
			TableUtils.dropTable(connectionSource, GameEntity.class, true);
			TableUtils.dropTable(connectionSource, GamePlayerEntity.class, true);
			TableUtils.dropTable(connectionSource, GameMapEntity.class, true);
			TableUtils.dropTable(connectionSource, GameMapPlayerEntity.class, true);
			TableUtils.dropTable(connectionSource, GameMapMessageEntity.class, true);
			TableUtils.dropTable(connectionSource, MapTypeEntity.class, true);
			TableUtils.dropTable(connectionSource, SubMapTypeEntity.class, true);
			// Recreates the dropped tables from the current entity definitions.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	private void init() {
		try {
			accountDao = DaoManager.createDao(connectionSource, AccountEntity.class);
			accountMapTypeDao = DaoManager.createDao(connectionSource, AccountMapTypeEntity.class);
			coordinateAreaDao = DaoManager.createDao(connectionSource, CoordinateAreaEntity.class);
			coordinateCollectionDao = DaoManager.createDao(connectionSource, CoordinateCollectionEntity.class);
			gameDao = DaoManager.createDao(connectionSource, GameEntity.class);
			gameMapDao = DaoManager.createDao(connectionSource, GameMapEntity.class);
			mapPlayerDao = DaoManager.createDao(connectionSource, GameMapPlayerEntity.class);
			mapMessageDao = DaoManager.createDao(connectionSource, GameMapMessageEntity.class);
			gamePlayerDao = DaoManager.createDao(connectionSource, GamePlayerEntity.class);
			mapTypeDao = DaoManager.createDao(connectionSource, MapTypeEntity.class);
			subMapTypeDao = DaoManager.createDao(connectionSource, SubMapTypeEntity.class);
			chatMessageDao = DaoManager.createDao(connectionSource, ChatMessageEntity.class);
		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "Can't create DAOs", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		super.close();
	}

	// public methods for direct queries
	public GameEntity loadFullGame(UUID id) throws SQLException {
		// The game row comes first, and its players are loaded before the map loop because that
		// loop looks up one map-player row per game player.
		GameEntity game = gameDao.queryForId(id);

		game.gamePlayers.addAll(gamePlayerDao.queryForGame(id));

		for (GameMapEntity gameMap : gameMapDao.queryForGame(id)) {
			// add map players
			for (GamePlayerEntity gamePlayer : game.gamePlayers) {
				// One query runs per map and player pair, and a player without a row for this map
				// is skipped, so mapPlayers can hold fewer entries than gamePlayers; for example,
				// 3 maps and 2 players cost 6 lookups.
				GameMapPlayerEntity gameMapPlayer = mapPlayerDao.queryForGamePlayer(gameMap.getId(), gamePlayer.getId());
				if (null != gameMapPlayer) {
					gameMap.mapPlayers.add(gameMapPlayer);
				}
			}

			// add messages
			gameMap.mapMessages.addAll(mapMessageDao.queryForGameMap(gameMap.getId()));

			// The map is attached only after its players and messages are filled, and maps keep
			// the order returned by queryForGame.
			game.gameMaps.add(gameMap);
		}

		return game;
	}

	public List<MapTypeEntity> loadMapTypesForAccount(UUID accountId) throws SQLException {
		List<MapTypeEntity> mapTypes = new ArrayList<MapTypeEntity>();

		// Each link row costs its own map-type query, and the result keeps the order of the link
		// rows; an account with no links yields an empty list.
		for (AccountMapTypeEntity accountMapType : accountMapTypeDao.queryForAccount(accountId))
			mapTypes.add(mapTypeDao.queryForId(accountMapType.getMapTypeId()));

		return mapTypes;
	}
	
	public GameMapEntity getCurrentMap(UUID gameId, UUID playerId) throws SQLException {
		// The current map index is looked up by player alone, then combined with the game id to
		// select that game's map at that index.
		long index = mapPlayerDao.getCurrentMapIndex(playerId);
		return gameMapDao.queryForGame(gameId, index);
	}
	
	public List<GamePlayerEntity> queryOpenGames(String jid) throws SQLException {
		QueryBuilder<GameEntity, UUID> gameBuilder = gameDao.queryBuilder();
		// Subquery returning the ids of games that are still pending or running; the outer query
		// keeps player rows whose game_id is among them.
		gameBuilder.selectColumns("_id").where().eq("status", GameStatus.PENDING).or().eq("status", GameStatus.RUNNING);
		QueryBuilder<GamePlayerEntity, UUID> gamePlayerBuilder = gamePlayerDao.queryBuilder();
		
		// Returns the caller's player rows in ascending row id order, leaving out players who
		// declined the invite or aborted.
		return gamePlayerBuilder.orderBy("_id", true).where().eq("jid", jid).and().
								 ne("status", GamePlayerStatus.INVITE_DECLINED).and().
								 ne("status", GamePlayerStatus.ABORTED).and().
								 in("game_id", gameBuilder).query();		
	}
	
	public List<GamePlayerEntity> queryClosedGames(String jid) throws SQLException {
		QueryBuilder<GameEntity, UUID> gameBuilder = gameDao.queryBuilder();
		// Subquery of the ids of the 15 most recently ended games in any of the four closed
		// states, taken across all players; the jid filter applies afterwards, so a player with no
		// games among those 15 gets no rows.
		gameBuilder.selectColumns("_id").orderBy("end", false).limit(15L).
					where().eq("status", GameStatus.NORMAL_CLOSED).
							or().eq("status", GameStatus.ABORTED_CLOSED).
							or().eq("status", GameStatus.DECLINED_CLOSED).
							or().eq("status", GameStatus.TIME_CLOSED);
		QueryBuilder<GamePlayerEntity, UUID> gamePlayerBuilder = gamePlayerDao.queryBuilder();
		
		// Applies the same player filter as queryOpenGames but sets no ordering, so row order is
		// left to the database.
		return gamePlayerBuilder.where().eq("jid", jid).and().
								 ne("status", GamePlayerStatus.INVITE_DECLINED).and().
								 ne("status", GamePlayerStatus.ABORTED).and().
								 in("game_id", gameBuilder).query();
	}
}
