/*
 * ORMLite DAO for GameEntity rows keyed by UUID. It adds nothing to BaseDaoImpl's generic create,
 * query, update and delete methods.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.GameEntity;

import java.sql.SQLException;
import java.util.UUID;

public class GameDao extends BaseDaoImpl<GameEntity, UUID>
{
	public GameDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, GameEntity.class);
	}
}
