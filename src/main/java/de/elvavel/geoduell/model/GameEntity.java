/*
 * Maps one game in gd_game via GameDao: an optional name, start and end dates, a status that
 * begins at PENDING, and a notice count that begins at zero. The gameMaps and gamePlayers lists
 * carry no @DatabaseField, so ORMLite neither stores nor loads them; they start empty, ready for
 * related rows to be attached. Name, dates and status are read and written under the instance
 * lock, so a thread sees the latest value another thread set; the notice count has no lock.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.GameDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = GameDao.class, tableName = GameEntity.TABLE_NAME)
public class GameEntity {

    // region constants
    public static final String TABLE_NAME = "gd_game";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_END = "end";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_NOTICE_COUNT = "notice_count";
    // endregion

    // region attributes
    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(canBeNull = true, columnName = COLUMN_START)
    private Date start;

    @DatabaseField(canBeNull = true, columnName = COLUMN_END)
    private Date end;

    /**
     * Starts at PENDING, so a new game stores a non-null status even if setStatus is never called.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_STATUS)
    private GameStatus status = GameStatus.PENDING;

    /**
     * Boxed, but it starts at 0 so the non-null column has a value for a newly built game.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NOTICE_COUNT)
    private Integer noticeCount = 0;
    // endregion

    // region relations
    public List<GameMapEntity> gameMaps = new ArrayList<>();
    public List<GamePlayerEntity> gamePlayers = new ArrayList<>();
    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public synchronized Date getStart() {
        return start;
    }

    /**
     * Each synchronized accessor locks only for its own call; a read followed by a write, such as
     * checking the status and then setting it, is not atomic unless the caller holds this object's
     * lock around both.
     */
    public synchronized void setStart(Date start) {
        this.start = start;
    }

    public synchronized Date getEnd() {
        return end;
    }

    public synchronized void setEnd(Date end) {
        this.end = end;
    }

    public synchronized GameStatus getStatus() {
        return status;
    }

    public synchronized void setStatus(GameStatus status) {
        this.status = status;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike the fields above, these accessors take no lock, so a write from one thread is not
     * guaranteed to be visible to another.
     */
    public Integer getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(Integer noticeCount) {
        this.noticeCount = noticeCount;
    }
    // endregion
}
