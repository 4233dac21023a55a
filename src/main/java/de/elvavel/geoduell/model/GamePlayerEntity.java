/*
 * Stores one player's part in one game as an ORMLite row in gd_game_player, keyed by a random UUID
 * and linked to its game only through the gameId column. The public constructor fills what a new
 * participation needs. ORMLite uses the package-private no-arg constructor to rebuild rows and
 * then sets the fields from the columns. Status is the only field read and written under the
 * object's monitor. Result type, scores and avatar are plain setters, and ORMLite gets the DAO
 * class named in the table annotation for this entity.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.GamePlayerDao;

import java.util.UUID;

@DatabaseTable(tableName = GamePlayerEntity.TABLE_NAME, daoClass = GamePlayerDao.class)
public class GamePlayerEntity {

    /**
     * The field annotations below use these public column-name constants, and query code can use
     * them too.
     */
    public static final String TABLE_NAME = "gd_game_player";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GAME_ID = "game_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_RESULT_TYPE = "result_type";
    public static final String COLUMN_RESULT_SCORES = "result_scores";
    public static final String COLUMN_JID = "jid";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_CREATOR = "creator";

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_JID)
    private String jid;

    @DatabaseField(columnName = COLUMN_GAME_ID)
    private UUID gameId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_STATUS)
    private GamePlayerStatus status;

    @DatabaseField(columnName = COLUMN_RESULT_TYPE)
    private ResultType resultType;

    /**
     * The column is not nullable, which is why the public constructor starts scores at 0 rather
     * than leaving them null.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_RESULT_SCORES)
    private Integer resultScores;

    @DatabaseField(canBeNull = false, columnName = COLUMN_CREATOR)
    private boolean creator;

    @DatabaseField(columnName = COLUMN_AVATAR)
    private String avatar;

    /**
     * ORMLite needs a no-arg constructor to create objects for loaded rows; being package-private
     * keeps other code on the public constructor.
     */
    GamePlayerEntity() {
    }

    public GamePlayerEntity(String jid, UUID gameId, GamePlayerStatus status, boolean creator) {
        this.jid = jid;
        this.gameId = gameId;
        this.status = status;
        this.resultScores = 0;
        this.creator = creator;
    }

    public UUID getId() {
        return id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public UUID getGameId() {
        return gameId;
    }

    /**
     * Getter and setter share the object's lock, so a status written on one thread is seen by a
     * reader on another; the other accessors give no such guarantee.
     */
    public synchronized GamePlayerStatus getStatus() {
        return status;
    }

    public synchronized void setStatus(GamePlayerStatus status) {
        this.status = status;
    }

    public boolean isCreator() {
        return creator;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public Integer getResultScores() {
        return resultScores;
    }

    public void setResultScores(Integer resultScores) {
        this.resultScores = resultScores;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
