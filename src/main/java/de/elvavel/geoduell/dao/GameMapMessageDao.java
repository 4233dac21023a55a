/*
 * ORMLite DAO for per-map message entities keyed by UUID. It deletes or lists every message of one
 * game map, or fetches a single player's message on that map.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.GameMapMessageEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class GameMapMessageDao extends BaseDaoImpl<GameMapMessageEntity, UUID>
{
	public GameMapMessageDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, GameMapMessageEntity.class);
	}

	public int deleteForGameMap(UUID gameMapId) throws SQLException
	{
		// Returns the number of deleted rows, which is zero when the map has no messages.
		DeleteBuilder<GameMapMessageEntity, UUID> deleteBuilder = deleteBuilder();

		deleteBuilder.where().eq("map_id", gameMapId);

		return deleteBuilder.delete();
	}

	public List<GameMapMessageEntity> queryForGameMap(UUID gameMapId) throws SQLException
	{
		// Messages come grouped in ascending player_id order, and an unknown map gives an empty
		// list.
		return queryBuilder().orderBy("player_id", true).where()
				.eq("map_id", gameMapId).query();
	}

	public GameMapMessageEntity queryForGamePlayer(UUID gameMapId, UUID gamePlayerId) throws SQLException
	{
		// If a player has several messages on the map, the one with the lowest _id is returned. If
		// there are none, the result is null.
		return queryBuilder().orderBy("_id", true).where()
				.eq("map_id", gameMapId).and()
				.eq("player_id", gamePlayerId).queryForFirst();
	}
}
