/*
 * ORMLite DAO for chat message entities keyed by UUID, with a query for the newest messages of one
 * chat.
 */
package de.elvavel.geoduell.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import de.elvavel.geoduell.model.ChatMessageEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class ChatMessageDao extends BaseDaoImpl<ChatMessageEntity, UUID>
{
	public ChatMessageDao(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ChatMessageEntity.class);
	}

	public List<ChatMessageEntity> queryForChatId(String chatId, long lastMessageCount)
			throws SQLException
	{
		// Sorting by timestamp descending before the limit picks the newest rows. For example,
		// lastMessageCount 20 gives at most the 20 latest messages, with the newest at index zero.
		return queryBuilder().orderBy("timestamp", false).limit(lastMessageCount).where()
				.eq("chat_id", chatId).query();
	}
}
