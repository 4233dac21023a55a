/*
 * ORMLite DAO for sub map type entities keyed by UUID, with a lookup of the children of one map
 * type.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.SubMapTypeEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class SubMapTypeDao extends BaseDaoImpl<SubMapTypeEntity, UUID>
{
	public SubMapTypeDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, SubMapTypeEntity.class);
	}

	public List<SubMapTypeEntity> queryForMapType(UUID mapTypeId) throws SQLException
	{
		// Children are matched on parent_id and returned in ascending _id order, and an unknown
		// parent gives an empty list.
		return queryBuilder().orderBy("_id", true).where()
				.eq("parent_id", mapTypeId).query();
	}
}
