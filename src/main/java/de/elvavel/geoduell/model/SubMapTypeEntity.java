/*
 * A link row in gd_sub_map_type that records one map type as a child of another by storing both
 * map type UUIDs. Neither id column is marked non-null, so a row may hold a null parent or child.
 * There are no setters, so only the constructor or ORMLite loading a row sets the ids.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.SubMapTypeDao;

import java.util.UUID;

@DatabaseTable(tableName = SubMapTypeEntity.TABLE_NAME, daoClass = SubMapTypeDao.class)
public class SubMapTypeEntity {

    public static final String TABLE_NAME = "gd_sub_map_type";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_CHILD_ID = "child_id";

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_PARENT_ID)
    private UUID parentMapTypeId;

    @DatabaseField(columnName = COLUMN_CHILD_ID)
    private UUID childMapTypeId;

    SubMapTypeEntity() {
    }

    public SubMapTypeEntity(UUID parentMapTypeId, UUID childMapTypeId) {
        this.parentMapTypeId = parentMapTypeId;
        this.childMapTypeId = childMapTypeId;
    }

    public UUID getId() {
        return id;
    }

    public UUID getParentMapTypeId() {
        return parentMapTypeId;
    }

    public UUID getChildMapTypeId() {
        return childMapTypeId;
    }

}
