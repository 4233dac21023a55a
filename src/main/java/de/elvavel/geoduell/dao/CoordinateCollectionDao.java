/*
 * ORMLite DAO for coordinate collection entities keyed by UUID, adding a lookup of the collections
 * that belong to one map type.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.CoordinateCollectionEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class CoordinateCollectionDao extends BaseDaoImpl<CoordinateCollectionEntity, UUID>
{
	public CoordinateCollectionDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, CoordinateCollectionEntity.class);
	}

	public List<CoordinateCollectionEntity> queryForMapType(UUID mapTypeId) throws SQLException
	{
		// Rows are matched on map_type_id and returned in ascending _id order, and an unknown map
		// type gives an empty list.
		return queryBuilder().orderBy("_id", true).where()
				.eq("map_type_id", mapTypeId).query();
	}
}
