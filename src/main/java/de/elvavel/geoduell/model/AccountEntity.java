/*
 * Maps one row of the gd_account table through ORMLite, with AccountDao as its DAO. Each instance
 * gets a random UUID key when it is constructed. The jid column is required, total scores start at
 * zero, and rank and avatar may stay null. The accountMapTypes list has no @DatabaseField, so
 * ORMLite neither stores nor loads it; it starts empty and related rows must be put into it
 * separately.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.AccountDao;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = AccountDao.class, tableName = AccountEntity.TABLE_NAME)
public class AccountEntity {

    // region constants
    public static final String TABLE_NAME = "gd_account";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JID = "jid";
    public static final String COLUMN_TOTAL_SCORES = "total_scores";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_AVATAR = "avatar";
    // endregion

    AccountEntity() {
    }

    /**
     * The jid is not checked here, but it must be non-null before saving, because its column
     * forbids null and getJid lowercases it.
     */
    public AccountEntity(String jid) {
        this.jid = jid;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(canBeNull = false, columnName = COLUMN_JID)
    private String jid;

    @DatabaseField(canBeNull = false, columnName = COLUMN_TOTAL_SCORES)
    private Integer totalScores = 0;

    @DatabaseField(columnName = COLUMN_RANK)
    private Integer rank;

    @DatabaseField(columnName = COLUMN_AVATAR)
    private String avatar;

    // endregion

    // region relations
    public List<AccountMapTypeEntity> accountMapTypes = new ArrayList<>();
    // endregion

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public String getJid() {
        // Returns the lowercased form by default, so callers comparing jids get a case-insensitive
        // value; a null jid throws NullPointerException here.
        return getJid(true);
    }

    /**
     * With toLowerCase false the stored value comes back as it was set; for example "Alice@Host"
     * stays "Alice@Host" instead of becoming "alice@host".
     */
    public String getJid(boolean toLowerCase) {
        return toLowerCase ? jid.toLowerCase() : jid;
    }

    public Integer getTotalScores() {
        return totalScores;
    }

    public void setTotalScores(Integer totalScores) {
        this.totalScores = totalScores;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    // endregion
}
