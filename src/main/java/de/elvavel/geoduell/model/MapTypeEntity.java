/*
 * Describes a map type owned by an account, stored by ORMLite in gd_map_type with an optional
 * German name and country code. The three public lists carry no annotation, so ORMLite neither
 * stores nor loads them. They start empty on every object and hold related sub-map-type, area and
 * coordinate-collection objects only in memory, once some caller fills them.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.MapTypeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@DatabaseTable(tableName = MapTypeEntity.TABLE_NAME, daoClass = MapTypeDao.class)
public class MapTypeEntity {

    public static final String TABLE_NAME = "gd_map_type";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_OWNER_ID = "owner_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NAME_DE = "name_de";
    public static final String COLUMN_COUNTRY_CODE = "country_code";

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(canBeNull = false, columnName = COLUMN_OWNER_ID)
    private UUID accountId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_DE)
    private String nameDE;

    @DatabaseField(canBeNull = true, columnName = COLUMN_COUNTRY_CODE)
    private String countryCode;

    public List<SubMapTypeEntity> subMapTypes = new ArrayList<>();

    public List<CoordinateAreaEntity> coordinateArea = new ArrayList<>();

    public List<CoordinateCollectionEntity> coordinateCollection = new ArrayList<>();

    MapTypeEntity() {
    }

    public MapTypeEntity(UUID accountId, String name) {
        this.accountId = accountId;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwnerId() {
        return accountId;
    }

    /**
     * The German name is used only when the locale equals Locale.GERMANY exactly and a German name
     * exists. For example, de_DE with a German name set returns nameDE, while de_AT, plain de, or
     * de_DE with nameDE null all return name.
     */
    public String getName(Locale currentLocale) {
        if (Locale.GERMANY.equals(currentLocale) && this.nameDE != null) {
            return this.nameDE;
        }
        return this.name;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

}
