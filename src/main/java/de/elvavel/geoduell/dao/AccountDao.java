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
	 * Compares jid exactly; returns only the first match, or null when none.
	 */
	public AccountEntity queryForJid(String jid) throws SQLException
	{
		return queryBuilder().where().eq("jid", jid).queryForFirst();
	}
}
