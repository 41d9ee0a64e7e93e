/*
 * Reads one credential row from a database cursor into immutable fields, looking up each column by
 * name so the query's column order does not matter; columnNames lists those three columns.
 */
package alletor.nedapaccess.com.storage;

import android.database.Cursor;
import android.support.annotation.NonNull;

public final class CredentialRecord {

    public static final String[] columnNames = {"id", "emailAddress", "password"};

    public final Long rowId;

    public final String emailAddress;

    public final String password;

    public CredentialRecord(@NonNull final Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("id"));
        this.emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
        this.password = cursor.getString(cursor.getColumnIndex("password"));
    }

}
