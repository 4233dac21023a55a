/*
 * Maps one stored chat message in gd_chat_message via ChatMessageDao: a chat id, the sender jid, a
 * timestamp and the message text, each in a column declared non-null. Every instance receives a
 * random UUID key when it is created. Apart from construction there are no setters, so a message
 * does not change after it is built. The public no-arg constructor leaves all four fields null
 * until ORMLite fills them from a row.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.ChatMessageDao;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(daoClass = ChatMessageDao.class, tableName = ChatMessageEntity.TABLE_NAME)
public class ChatMessageEntity {

    // region constants
    public static final String TABLE_NAME = "gd_chat_message";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CHAT_ID = "chat_id";
    public static final String COLUMN_JID = "jid";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_MESSAGE = "message";
    // endregion

    public ChatMessageEntity() {
    }

    /**
     * None of the four arguments is checked here, yet every column forbids null, so all must be
     * non-null before the row is saved.
     */
    public ChatMessageEntity(String chatId, String jid, Date timestamp, String message) {
        this.chatId = chatId;
        this.jid = jid;
        this.timestamp = timestamp;
        this.message = message;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(canBeNull = false, columnName = COLUMN_CHAT_ID)
    private String chatId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_JID)
    private String jid;

    /**
     * A message placed in a timestamp-ordered collection needs this value set; comparing a null
     * Date throws.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_TIMESTAMP)
    private Date timestamp;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MESSAGE)
    private String message;
    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public String getChatId() {
        return chatId;
    }

    public String getJid() {
        return jid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }
    // endregion
}
