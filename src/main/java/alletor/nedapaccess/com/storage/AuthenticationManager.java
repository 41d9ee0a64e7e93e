package alletor.nedapaccess.com.storage;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.storage.keys.KeyProvider;
import alletor.nedapaccess.com.storage.keys.KeyStoreKeyProvider;
import alletor.nedapaccess.com.storage.keys.RsaWrappedKeyProvider;
import alletor.nedapaccess.com.user.Credentials;

/**
 * Keeps the stored credentials and identities in the SQLite database "identities_db". With secure
 * storage the password and each identity key are stored AES-encrypted (random IV in front, Base64)
 * with the key the KeyProvider supplies, and reading the stored credentials first asks the app for
 * user authentication.
 */
public final class AuthenticationManager {

    /**
     * Answers a USER_AUTHENTICATION_REQUIRED broadcast; AlleTor.userAuthenticationComplete and
     * userAuthenticationFailed call it.
     */
    public interface AuthenticationCallback {
        void onSuccess();

        void onError(SecureStorageException e);
    }

    private static final String IDENTITIES = "identities";
    private static final String CREDENTIALS = "credentials";

    public final Context context;

    /**
     * Set by the first getStoredCredentials; cleared by tryDeleteStoredPassword.
     */
    public Credentials cachedCredentials;

    /**
     * Set while getStoredCredentials waits for the app's answer.
     */
    public AuthenticationCallback authenticationCallback;

    private final boolean useSecureStorage;
    private final SQLiteOpenHelper database;
    private Future<SecretKey> key;
    private List<IdentityRecord> records = new ArrayList<>();

    public AuthenticationManager(final Context context, final boolean useSecureStorage) {
        this.context = context;
        this.useSecureStorage = useSecureStorage;
        if (useSecureStorage) {
            // Requested before the database is opened: a provider that has to make a new key
            // deletes the database first.
            final KeyProvider keyProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? new KeyStoreKeyProvider(context) : new RsaWrappedKeyProvider(context, true);
            this.key = keyProvider.requestKey();
        }
        this.database = new SQLiteOpenHelper(context, "identities_db", null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL(createTable(IDENTITIES, IdentityRecord.columnNames));
                db.execSQL(createTable(CREDENTIALS, CredentialRecord.columnNames));
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                // Only version 1 exists.
            }
        };
    }

    public synchronized void storePassword(final Credentials credentials) {
        try {
            final ContentValues values = new ContentValues();
            values.put("emailAddress", credentials.emailAddress);
            values.put("password", encrypt(credentials.password));
            final SQLiteDatabase db = database.getWritableDatabase();
            db.delete(CREDENTIALS, null, null);
            db.insert(CREDENTIALS, null, values);
        } catch (SecureStorageException e) {
            String.format("Storing credentials failed");
        }
    }

    /**
     * Null when nothing is stored. With secure storage the app must authenticate the user first.
     */
    public Credentials getStoredCredentials() throws SecureStorageException {
        if (cachedCredentials != null) {
            return cachedCredentials;
        }
        final CredentialRecord record;
        synchronized (this) {
            final Cursor cursor = database.getReadableDatabase().query(CREDENTIALS, CredentialRecord.columnNames, null, null, null, null, null);
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                record = new CredentialRecord(cursor);
            } finally {
                cursor.close();
            }
        }
        if (useSecureStorage) {
            authenticateUser();
        }
        final Credentials credentials = new Credentials();
        credentials.emailAddress = record.emailAddress;
        credentials.password = decrypt(record.password);
        cachedCredentials = credentials;
        return credentials;
    }

    public synchronized void tryDeleteStoredPassword() {
        cachedCredentials = null;
        database.getWritableDatabase().delete(CREDENTIALS, null, null);
    }

    /**
     * Replaces the stored identities.
     */
    public synchronized void storeIdentities(final List<Identity> identities) {
        records = new ArrayList<>();
        for (final Identity identity : identities) {
            records.add(new IdentityRecord(identity));
        }
        saveRecords();
    }

    public Identity getIdentity(final String uuid) throws SecureStorageException {
        for (final IdentityRecord record : readRecords()) {
            if (record.uuid.equals(uuid)) {
                return record.toIdentity();
            }
        }
        return null;
    }

    public List<Identity> getIdentities() throws SecureStorageException {
        final List<Identity> identities = new ArrayList<>();
        for (final IdentityRecord record : readRecords()) {
            identities.add(record.toIdentity());
        }
        return identities;
    }

    /**
     * The list it completes with is the one saveRecords writes back.
     */
    public synchronized Future<List<IdentityRecord>> loadRecords() {
        final SettableFuture<List<IdentityRecord>> result = new SettableFuture<>();
        try {
            records = readRecords();
            result.set(records);
        } catch (SecureStorageException e) {
            result.setException(e);
        }
        return result;
    }

    public synchronized void saveRecords() {
        final SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(IDENTITIES, null, null);
            for (final IdentityRecord record : records) {
                final ContentValues values = new ContentValues();
                values.put("uuid", record.uuid);
                values.put("name", record.name);
                values.put("key", encrypt(record.key));
                values.put("companyName", record.companyName);
                values.put("companyColor", record.companyColor);
                values.put("logoUrl", record.logoUrl);
                values.put("humanReadable", record.humanReadable);
                values.put("immediate", record.immediateDistance);
                values.put("near", record.nearDistance);
                values.put("far", record.farDistance);
                values.put("maxTimeOfflineUsage", record.maxOfflineUsage);
                values.put("lastSynchronisedTime", record.lastSynchronised);
                values.put("automaticRevocationTime", record.automaticRevocationTime);
                record.rowId = db.insert(IDENTITIES, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SecureStorageException e) {
            String.format("Storing identities failed");
        } finally {
            db.endTransaction();
        }
    }

    private synchronized List<IdentityRecord> readRecords() throws SecureStorageException {
        final List<IdentityRecord> result = new ArrayList<>();
        final Cursor cursor = database.getReadableDatabase().query(IDENTITIES, IdentityRecord.columnNames, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                final IdentityRecord record = new IdentityRecord(cursor);
                record.key = decrypt(record.key);
                result.add(record);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Broadcasts USER_AUTHENTICATION_REQUIRED and blocks until the app answers through
     * authenticationCallback. Without a secure lock screen the user cannot be authenticated.
     */
    private void authenticateUser() throws SecureStorageException {
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MaceBroadcasts.USER_AUTHENTICATION_NOT_ENABLED));
            throw new SecureStorageException();
        }
        final SettableFuture<Void> answer = new SettableFuture<>();
        authenticationCallback = new AuthenticationCallback() {
            @Override
            public void onSuccess() {
                answer.set(null);
            }

            @Override
            public void onError(final SecureStorageException e) {
                answer.setException(e);
            }
        };
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MaceBroadcasts.USER_AUTHENTICATION_REQUIRED));
        try {
            answer.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new SecureStorageException();
        }
    }

    private String encrypt(final String value) throws SecureStorageException {
        if (!useSecureStorage || value == null) {
            return value;
        }
        try {
            final byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key.get(), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            final byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException | InterruptedException | ExecutionException e) {
            throw new SecureStorageException();
        }
    }

    private String decrypt(final String value) throws SecureStorageException {
        if (!useSecureStorage || value == null) {
            return value;
        }
        try {
            final byte[] stored = Base64.decode(value, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.get(), new IvParameterSpec(stored, 0, 16));
            return new String(cipher.doFinal(stored, 16, stored.length - 16), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException | InterruptedException | ExecutionException e) {
            throw new SecureStorageException();
        }
    }

    private static String createTable(final String table, final String[] columnNames) {
        final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (final String column : columnNames) {
            if (!column.equals("id")) {
                sql.append(", \"").append(column).append('"');
            }
        }
        return sql.append(')').toString();
    }
}
