/*
 * Maps one map of a game in gd_game_map via GameMapDao. A row holds the game id, the map's
 * position in the game, a target coordinate with a validity flag, a notice text about map types,
 * and an only-cities flag. Both constructors call init, so the three relation lists for players,
 * map types and messages are never null; they are plain fields that ORMLite does not persist. The
 * coordinate, its validity and the notice are accessed under the instance lock, and messages sit
 * in a synchronized list, so readers on other threads see updates.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.GameMapDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = GameMapDao.class, tableName = GameMapEntity.TABLE_NAME)
public class GameMapEntity {

    // region constants
    public static final String TABLE_NAME = "gd_game_map";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GAME_ID = "game_id";
    public static final String COLUMN_ORDER_INDEX = "order_index";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_COORDINATE_VALID = "coordinate_valid";
    public static final String COLUMN_MAP_TYPES_NOTICE = "map_types_notice";
    public static final String COLUMN_ONLY_CITIES = "only_cities";
    // endregion

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_GAME_ID)
    private UUID gameId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_ORDER_INDEX)
    private int orderIndex;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LONGITUDE)
    private double longitude;

    @DatabaseField(canBeNull = false, columnName = COLUMN_COORDINATE_VALID)
    private boolean coordinateValid;

    @DatabaseField(columnName = COLUMN_MAP_TYPES_NOTICE)
    private String mapTypesNotice;

    /**
     * Starts false, so a map built without calling setOnlyCities stores false in this non-null
     * column.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_ONLY_CITIES)
    private boolean onlyCities = false;

    // region relations
    public List<GameMapPlayerEntity> mapPlayers;
    public List<MapTypeEntity> mapTypes;
    public List<GameMapMessageEntity> mapMessages;

    /**
     * Runs init, so an entity that ORMLite loads through this constructor also gets empty,
     * non-null relation lists.
     */
    GameMapEntity() {
        init();
    }

    /**
     * The given map types are added into the fresh list from init, so later changes to the
     * caller's list do not reach this entity; for example, passing [a, b] yields a new ArrayList
     * holding [a, b], and passing null leaves it empty.
     */
    public GameMapEntity(UUID gameId, List<MapTypeEntity> mapTypes) {
        this.gameId = gameId;
        init();
        if(mapTypes != null) {
            this.mapTypes.addAll(mapTypes);
        }
    }

    /**
     * init must run before mapTypes is touched; otherwise the lists are null and addAll would
     * throw.
     */
    private void init() {
        this.mapPlayers = new ArrayList<>();
        this.mapTypes = new ArrayList<>();
        // Only the messages list is wrapped; per Collections.synchronizedList, iterating it still
        // needs a synchronized block on the list itself.
        this.mapMessages = Collections.synchronizedList(new ArrayList<GameMapMessageEntity>());
    }
    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public UUID getGameId() {
        return gameId;
    }

    /**
     * The order index takes no lock, unlike the coordinate accessors.
     */
    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    /**
     * Writes all three values under one lock, so no single synchronized getter sees a half-written
     * update; two separate getter calls can still fall on either side of an update.
     */
    public synchronized void setCoordinate(double latitude, double longitude, boolean valid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateValid = valid;
    }

    public synchronized boolean isCoordinateValid() {
        return coordinateValid;
    }

    public synchronized String getMapTypesNotice() {
        return mapTypesNotice;
    }

    public synchronized void setMapTypesNotice(String mapTypesNotice) {
        this.mapTypesNotice = mapTypesNotice;
    }

    public void setOnlyCities(boolean onlyCities) {
        this.onlyCities = onlyCities;
    }

    public boolean isOnlyCities() {
        return onlyCities;
    }
    // endregion
}
