/*
 * ORMLite DAO for AccountMapTypeEntity rows keyed by UUID, adding a lookup of all rows for one
 * account.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.AccountMapTypeEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class AccountMapTypeDao extends BaseDaoImpl<AccountMapTypeEntity, UUID>
{
	public AccountMapTypeDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, AccountMapTypeEntity.class);
	}

	public List<AccountMapTypeEntity> queryForAccount(UUID accountId) throws SQLException
	{
		// Ascending _id order keeps the list order stable across calls, and an unknown account
		// yields an empty list.
		return queryBuilder().orderBy("_id", true).where()
				.eq("account_id", accountId).query();
	}
}
