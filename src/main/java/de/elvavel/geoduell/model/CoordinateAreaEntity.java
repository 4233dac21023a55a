/*
 * Maps one point of gd_coordinate_area via CoordinateAreaDao, tying a latitude/longitude pair to a
 * map-type id along with an order index. Points that share a map-type id can be sorted by
 * orderIndex to rebuild the sequence they were stored in; this class stores the index but does no
 * sorting itself. Values are fixed at construction, and every instance gets a random UUID key.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.CoordinateAreaDao;

import java.util.UUID;

@DatabaseTable(daoClass = CoordinateAreaDao.class, tableName = CoordinateAreaEntity.TABLE_NAME)
public class CoordinateAreaEntity {

    // region constants
    public static final String TABLE_NAME = "gd_coordinate_area";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAP_TYPE_ID = "map_type_id";
    public static final String COLUMN_ORDER_INDEX = "order_index";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    // endregion

    CoordinateAreaEntity() {
    }

    /**
     * No range check is made on the index or the coordinates; for example, a latitude of 95.0 is
     * stored exactly as given.
     */
    public CoordinateAreaEntity(UUID mapTypeId, int orderIndex,
                                double latitude, double longitude) {
        this.mapTypeId = mapTypeId;
        this.orderIndex = orderIndex;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    /**
     * This is the only column here that accepts null, since it sets no canBeNull = false.
     */
    @DatabaseField(columnName = COLUMN_MAP_TYPE_ID)
    private UUID mapTypeId;

    /**
     * Primitive field, so an instance built through the no-arg constructor holds 0 until ORMLite
     * fills it from a row; the same holds for 0.0 in both coordinates.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_ORDER_INDEX)
    private int orderIndex;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LONGITUDE)
    private double longitude;

    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public int getOrderIndex() {
        return orderIndex;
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
