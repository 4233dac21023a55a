/*
 * ORMLite DAO for map type entities keyed by UUID, adding a lookup by name and a queryForAll that
 * sorts by name.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.MapTypeEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class MapTypeDao extends BaseDaoImpl<MapTypeEntity, UUID>
{
	public MapTypeDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, MapTypeEntity.class);
	}

	public List<MapTypeEntity> queryForName(String name) throws SQLException
	{
		// Returns every row whose name matches exactly, in ascending _id order.
		return queryBuilder().orderBy("_id", true).where()
				.eq("name", name).query();
	}

	/**
	 * Replaces the unsorted base version, so every caller of queryForAll gets map types in
	 * ascending name order.
	 */
	@Override
	public List<MapTypeEntity> queryForAll() throws SQLException
	{
		return queryBuilder().orderBy("name", true).query();
	}
}
