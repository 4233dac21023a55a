package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.AccountEntity;

import java.sql.SQLException;
import java.util.UUID;

public class AccountDao extends BaseDaoImpl<AccountEntity, UUID>
{
	public AccountDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, AccountEntity.class);
	}

	/**
	 * Uses like, so percent and underscore in jid act as wildcards; returns only the first match,
	 * or null when none.
	 */
	public AccountEntity queryForJid(String jid) throws SQLException
	{
		return queryBuilder().where().like("jid", jid).queryForFirst();
	}
}
