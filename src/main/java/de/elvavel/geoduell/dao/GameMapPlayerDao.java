/*
 * ORMLite DAO for entities that link a game map to a game player, keyed by UUID. It lists them per
 * map, fetches one per map and player, and counts a player's rows that have an end value.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.GameMapPlayerEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class GameMapPlayerDao extends BaseDaoImpl<GameMapPlayerEntity, UUID>
{
	public GameMapPlayerDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, GameMapPlayerEntity.class);
	}

	public List<GameMapPlayerEntity> queryForGameMap(UUID gameMapId) throws SQLException
	{
		return queryBuilder().orderBy("player_id", true).where()
				.eq("map_id", gameMapId).query();
	}

	public GameMapPlayerEntity queryForGamePlayer(UUID gameMapId, UUID gamePlayerId)
			throws SQLException
	{
		// On duplicates the row with the lowest _id wins, and null means the player has no row for
		// this map.
		return queryBuilder().orderBy("_id", true).where()
				.eq("map_id", gameMapId).and()
				.eq("player_id", gamePlayerId).queryForFirst();
	}

	public long getCurrentMapIndex(UUID gamePlayerId) throws SQLException
	{
		// The index is the number of this player's rows whose end is set. For example, two such
		// rows give 2, the zero-based position after them.
		return queryBuilder().where().eq("player_id", gamePlayerId).and()
				.isNotNull("end").countOf();
	}
}
