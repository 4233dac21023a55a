/*
 * Maps one coordinate of gd_coordinate_collection via CoordinateCollectionDao, a
 * latitude/longitude pair tied to a map-type id. Unlike CoordinateAreaEntity it has no order
 * index, so the rows for one map type carry no sequence. Each instance gets a random UUID key, and
 * its values are fixed once it is constructed.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.CoordinateCollectionDao;

import java.util.UUID;

@DatabaseTable(daoClass = CoordinateCollectionDao.class, tableName = CoordinateCollectionEntity.TABLE_NAME)
public class CoordinateCollectionEntity {

    // region constants
    public static final String TABLE_NAME = "gd_coordinate_collection";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAP_TYPE_ID = "map_type_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    // endregion

    CoordinateCollectionEntity() {
    }

    /**
     * Coordinates are stored as given with no range check; a null map-type id is accepted, since
     * that column sets no canBeNull = false.
     */
    public CoordinateCollectionEntity(UUID mapTypeId, double latitude, double longitude) {
        this.mapTypeId = mapTypeId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_MAP_TYPE_ID)
    private UUID mapTypeId;

    /**
     * Primitive doubles can never be null, so canBeNull = false only shapes the column; an
     * unfilled instance reads 0.0.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LONGITUDE)
    private double longitude;

    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public UUID getMapTypeId() {
        return mapTypeId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // endregion
}
