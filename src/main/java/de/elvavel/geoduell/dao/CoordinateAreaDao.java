/*
 * ORMLite DAO for coordinate area entities keyed by UUID, adding a lookup of the areas that belong
 * to one map type.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.CoordinateAreaEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class CoordinateAreaDao extends BaseDaoImpl<CoordinateAreaEntity, UUID>
{
	public CoordinateAreaDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, CoordinateAreaEntity.class);
	}

	public List<CoordinateAreaEntity> queryForMapType(UUID mapTypeId) throws SQLException
	{
		// Results come in ascending order_index, so callers get areas in their stored sequence,
		// and no match gives an empty list.
		return queryBuilder().orderBy("order_index", true).where()
				.eq("map_type_id", mapTypeId).query();
	}
}
