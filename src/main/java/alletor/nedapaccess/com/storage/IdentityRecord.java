/*
 * Converts identity data between a database cursor row and an Identity object, field by field in
 * both directions. The cursor constructor reads the current row by column name, the Identity
 * constructor copies values ready for writing, and toIdentity builds a fresh Identity from the
 * record. The database row id lives only on the record: it is filled from a cursor, left null when
 * built from an Identity, and not copied into an Identity.
 */
package alletor.nedapaccess.com.storage;

import android.database.Cursor;
import android.support.annotation.NonNull;

import alletor.nedapaccess.com.identity.Identity;

public final class IdentityRecord {

    /**
     * Column names as stored, several of which differ from the field names, such as immediate for
     * immediateDistance and maxTimeOfflineUsage for maxOfflineUsage, so queries must use these
     * names.
     */
    public static final String[] columnNames = {"id", "uuid", "name", "key", "companyName", "companyColor", "logoUrl", "humanReadable",
            "immediate", "near", "far", "maxTimeOfflineUsage", "lastSynchronisedTime", "automaticRevocationTime"};
    /**
     * The database id of this record.
     */
    public Long rowId;

    public String uuid;

    public String name;

    public String key;

    public String companyName;

    public String companyColor;

    public String logoUrl;

    public String humanReadable;

    public Double immediateDistance;

    public Double nearDistance;

    public Double farDistance;

    public Integer maxOfflineUsage;

    public Long lastSynchronised;

    public Long automaticRevocationTime;

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row; numeric
     * columns are read as primitives and boxed into the wrapper fields.
     */
    public IdentityRecord(@NonNull final Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("id"));
        this.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.key = cursor.getString(cursor.getColumnIndex("key"));
        this.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
        this.companyColor = cursor.getString(cursor.getColumnIndex("companyColor"));
        this.logoUrl = cursor.getString(cursor.getColumnIndex("logoUrl"));
        this.humanReadable = cursor.getString(cursor.getColumnIndex("humanReadable"));
        this.immediateDistance = cursor.getDouble(cursor.getColumnIndex("immediate"));
        this.nearDistance = cursor.getDouble(cursor.getColumnIndex("near"));
        this.farDistance = cursor.getDouble(cursor.getColumnIndex("far"));
        this.maxOfflineUsage = cursor.getInt(cursor.getColumnIndex("maxTimeOfflineUsage"));
        this.lastSynchronised = cursor.getLong(cursor.getColumnIndex("lastSynchronisedTime"));
        this.automaticRevocationTime = cursor.getLong(cursor.getColumnIndex("automaticRevocationTime"));
    }

    /**
     * Copies every field except rowId, which stays null because no database row is known for a
     * plain Identity.
     */
    public IdentityRecord(@NonNull final Identity identity) {
        this.uuid = identity.uuid;
        this.name = identity.name;
        this.key = identity.key;
        this.companyName = identity.companyName;
        this.companyColor = identity.companyColor;
        this.logoUrl = identity.logoUrl;
        this.humanReadable = identity.humanReadable;
        this.immediateDistance = identity.immediate;
        this.nearDistance = identity.near;
        this.farDistance = identity.far;
        this.maxOfflineUsage = identity.maxOfflineUsage;
        this.lastSynchronised = identity.lastSynchronised;
        this.automaticRevocationTime = identity.automaticRevocationTime;
    }

    /**
     * Builds a new Identity on each call and copies every field but rowId back, mapping
     * immediateDistance, nearDistance and farDistance to immediate, near and far.
     */
    public final Identity toIdentity() {
        Identity identity = new Identity();
        identity.uuid = this.uuid;
        identity.name = this.name;
        identity.key = this.key;
        identity.companyName = this.companyName;
        identity.companyColor = this.companyColor;
        identity.logoUrl = this.logoUrl;
        identity.humanReadable = this.humanReadable;
        identity.immediate = this.immediateDistance;
        identity.near = this.nearDistance;
        identity.far = this.farDistance;
        identity.maxOfflineUsage = this.maxOfflineUsage;
        identity.lastSynchronised = this.lastSynchronised;
        identity.automaticRevocationTime = this.automaticRevocationTime;
        return identity;
    }

}
