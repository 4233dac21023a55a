/*
 * Maps one player's result on one game map in gd_game_map_player via GameMapPlayerDao. A row built
 * with the public constructor starts with scores 0; the guessed coordinate, the distance, and the
 * start and end dates stay null until they are set. The getters and setters for scores,
 * coordinate, distance and dates are synchronized on the instance, and setCoordinate writes
 * latitude and longitude under one lock.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.GameMapPlayerDao;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(daoClass = GameMapPlayerDao.class, tableName = GameMapPlayerEntity.TABLE_NAME)
public class GameMapPlayerEntity {

    // region constants
    public static final String TABLE_NAME = "gd_game_map_player";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAP_ID = "map_id";
    public static final String COLUMN_PLAYER_ID = "player_id";
    public static final String COLUMN_SCORES = "scores";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_END = "end";
    // endregion

    GameMapPlayerEntity() {
    }

    /**
     * Sets scores to 0 because that column forbids null while the boxed field has no initializer;
     * the no-arg constructor used by ORMLite leaves scores null until the row is read.
     */
    public GameMapPlayerEntity(UUID gameMapId, UUID gamePlayerId) {
        this.gameMapId = gameMapId;
        this.gamePlayerId = gamePlayerId;
        this.scores = 0;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_MAP_ID)
    private UUID gameMapId;

    @DatabaseField(columnName = COLUMN_PLAYER_ID)
    private UUID gamePlayerId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_SCORES)
    private Integer scores;

    /**
     * Null until setDistance is called, so a missing distance (null) stays distinct from a
     * recorded distance of 0.0.
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_DISTANCE)
    private Double distance;

    @DatabaseField(canBeNull = true, columnName = COLUMN_LATITUDE)
    private Double latitude;

    @DatabaseField(canBeNull = true, columnName = COLUMN_LONGITUDE)
    private Double longitude;

    @DatabaseField(canBeNull = true, columnName = COLUMN_START)
    private Date start;

    @DatabaseField(canBeNull = true, columnName = COLUMN_END)
    private Date end;

    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public UUID getGameMapId() {
        return gameMapId;
    }

    public UUID getGamePlayerId() {
        return gamePlayerId;
    }

    public synchronized Double getLatitude() {
        return latitude;
    }

    public synchronized Double getLongitude() {
        return longitude;
    }

    /**
     * The primitive arguments are boxed, so after this call neither coordinate getter returns
     * null.
     */
    public synchronized void setCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public synchronized Integer getScores() {
        return scores;
    }

    /**
     * Takes an int, so scores cannot be set back to null through this setter.
     */
    public synchronized void setScores(int scores) {
        this.scores = scores;
    }

    public synchronized Double getDistance() {
        return distance;
    }

    /**
     * The primitive argument means the distance, once set, never returns to null through this
     * class.
     */
    public synchronized void setDistance(double distance) {
        this.distance = distance;
    }

    public synchronized Date getStart() {
        return start;
    }

    /**
     * The start and end dates are nullable, so either can be left unset; nothing here checks that
     * end comes after start.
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
    // endregion

}
