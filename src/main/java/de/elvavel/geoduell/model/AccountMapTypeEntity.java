/*
 * Maps one row of gd_account_map_type through ORMLite via AccountMapTypeDao, linking one account
 * id to one map-type id. The primary key is a fresh random UUID for each instance. The class has
 * only getters, so the pair is fixed once it is constructed.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.AccountMapTypeDao;

import java.util.UUID;

@DatabaseTable(daoClass = AccountMapTypeDao.class, tableName = AccountMapTypeEntity.TABLE_NAME)
public class AccountMapTypeEntity {

    // region constants
    public static final String TABLE_NAME = "gd_account_map_type";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_MAP_TYPE_ID = "map_type_id";
    // endregion

    AccountMapTypeEntity() {
    }

    /**
     * Neither id is checked; a null is stored as given, since neither link column sets canBeNull =
     * false.
     */
    public AccountMapTypeEntity(UUID accountId, UUID mapTypeId) {
        this.accountId = accountId;
        this.mapTypeId = mapTypeId;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(columnName = COLUMN_ACCOUNT_ID)
    private UUID accountId;

    @DatabaseField(columnName = COLUMN_MAP_TYPE_ID)
    private UUID mapTypeId;

    // endregion

    public UUID getId() {
        return id;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public UUID getMapTypeId() {
        return mapTypeId;
    }
}
