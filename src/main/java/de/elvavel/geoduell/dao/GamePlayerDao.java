/*
 * ORMLite DAO for game player entities keyed by UUID. It looks up players by jid or by game,
 * optionally skipping INVITE_DECLINED rows. A subquery on game_id finds the other players who
 * share a game with a given jid.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class GamePlayerDao extends BaseDaoImpl<GamePlayerEntity, UUID>
{
	public GamePlayerDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, GamePlayerEntity.class);
	}

	/**
	 * Matches jid exactly.
	 */
	public List<GamePlayerEntity> queryForJid(String jid) throws SQLException
	{
		return queryBuilder().orderBy("_id", true).where().eq("jid", jid)
				.query();
	}

	public List<GamePlayerEntity> queryForGame(UUID gameId) throws SQLException
	{
		// Defaults to leaving out declined invitations.
		return queryForGame(gameId, false);
	}

	public List<GamePlayerEntity> queryForGame(UUID gameId, boolean withDeclined)
			throws SQLException
	{
		QueryBuilder<GamePlayerEntity, UUID> builder = queryBuilder().orderBy(
				"jid", true);
		Where<GamePlayerEntity, UUID> where = builder.where();

		where.eq("game_id", gameId);

		// The SQL inequality also drops rows whose status is null, since a comparison with null is
		// never true.
		if (!withDeclined)
		{
			where.and().ne("status", GamePlayerStatus.INVITE_DECLINED);
		}

		return builder.query();
	}

	public List<GamePlayerEntity> queryAllTakers(String jid, boolean onlyClosedGames)
			throws SQLException
	{
		QueryBuilder<GamePlayerEntity, UUID> subQuery = queryBuilder();

		// Selects the game_id of every row for jid, so the outer query can restrict to those
		// games.
		subQuery.selectColumns("game_id").where()
				.eq("jid", jid);

		QueryBuilder<GamePlayerEntity, UUID> builder = queryBuilder().orderBy(
				"jid", true);
		Where<GamePlayerEntity, UUID> where = builder.where();

		where.isNotNull("jid");

		where.and().not().eq("jid", jid);

		// Keeps only rows whose result_type is set.
		if (onlyClosedGames)
		{
			where.and().isNotNull("result_type");
		}

		where.and().ne("status", GamePlayerStatus.INVITE_DECLINED);

		// Subselect
		where.and().in("game_id", subQuery);

		// Example: if A plays games G1 and G2 with B and C, this returns B's and C's rows for
		// those games sorted by jid, and a partner in both games appears twice.
		return builder.query();
	}
}
