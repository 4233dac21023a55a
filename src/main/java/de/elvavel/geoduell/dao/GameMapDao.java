/*
 * ORMLite DAO for game map entities keyed by UUID. Its queries list all maps of a game in
 * order_index order, count them, or pick one by its index.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.GameMapEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class GameMapDao extends BaseDaoImpl<GameMapEntity, UUID>
{
	public GameMapDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, GameMapEntity.class);
	}

	public List<GameMapEntity> queryForGame(UUID gameId) throws SQLException
	{
		return queryBuilder().orderBy("order_index", true).where()
				.eq("game_id", gameId).query();
	}

	public long queryMapCount(UUID gameId) throws SQLException
	{
		// The count runs as a SQL count, so no rows are loaded.
		return queryBuilder().where().eq("game_id", gameId).countOf();
	}

	public GameMapEntity queryForGame(UUID gameId, long index) throws SQLException
	{
		// Returns null when no map of the game has that index, and only the first row if several
		// match.
		return queryBuilder().where().eq("game_id", gameId).and()
				.eq("order_index", index).queryForFirst();
	}
}
