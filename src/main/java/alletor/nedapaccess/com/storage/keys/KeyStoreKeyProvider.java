/*
 * Provides an AES key that is kept in shared preferences, encrypted under a second AES key held in
 * the Android key store. requestKey queues each caller's Future in waiters under lock and either
 * completes it from the cached key or runs initialize. initialize decrypts the stored key when it
 * can; otherwise it creates one through generateAndStoreKey, which also deletes the identities
 * database, after first reporting any read error to the pending futures. notifyWaiters settles
 * queued futures with the key and fail settles them with an exception, and both empty the queue.
 */
package alletor.nedapaccess.com.storage.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import alletor.nedapaccess.com.crypto.SettableFuture;

@RequiresApi(api = Build.VERSION_CODES.M)
public final class KeyStoreKeyProvider implements KeyProvider {

    /**
     * Sixteen bytes, one AES block as CBC needs; the same IV wraps the key in generateAndStoreKey
     * and unwraps it in initialize, so changing it leaves a stored key undecryptable and forces a
     * new one.
     */
    private static final byte[] iv = new byte[]{0x2C, 0x19, 0x4E, 0x02, 0x77, 0x0E, 0x0E, 0x47, 0x14, 0x65, 0x56, 0x11, 0x0A, 0x0E, 0x24, 0x34};
    @NonNull
    private final Context context;
    /**
     * Futures waiting for the key; the copy-on-write list lets the settle loops iterate a snapshot
     * and then clear it.
     */
    private final List<SettableFuture<SecretKey>> waiters = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    /**
     * Cached key, null until initialize succeeds and null again if generateAndStoreKey returns
     * null, in which case the next requestKey runs initialize once more.
     */
    private SecretKey key;

    public KeyStoreKeyProvider(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Every request is added to waiters, and completed waiters are dropped. When a key is cached,
     * all waiters are completed with it at once. Otherwise initialize runs synchronously under
     * the lock on the caller's thread, so the future is usually complete when it is returned.
     */
    @Override
    @NonNull
    public Future<SecretKey> requestKey() {
        final SettableFuture<SecretKey> future = new SettableFuture<>();
        synchronized (this.lock) {
            if (this.key != null) {
                this.waiters.add(future);
                this.notifyWaiters();
            } else {
                this.waiters.add(future);
                this.initialize();
            }

            return future;
        }
    }

    @Override
    public void initialize() {
        byte[] encrypted = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("mace_storage", Context.MODE_PRIVATE);
        final String encoded = sharedPreferences.getString("mace_storage", null);
        // No stored key yet, so one is created; if that returns null, notifyWaiters completes the
        // pending futures with null.
        if (encoded == null) {
            this.key = generateAndStoreKey(context);
            this.notifyWaiters();
        } else {
            encrypted = Base64.decode(encoded, Base64.DEFAULT);

            try {
                final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);

                // The wrapping key uses the same alias as the preference key; a missing entry or
                // an entry of another type leads to the regeneration branch.
                final KeyStore.Entry entry = store.getEntry("mace_storage", null);
                if(entry instanceof KeyStore.SecretKeyEntry) {
                    final SecretKey secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

                    // For a key made by generateAndStoreKey this yields 32 bytes, since the
                    // 48-byte ciphertext is one full PKCS7 block longer than the 256-bit key.
                    final byte[] keyBytes = cipher.doFinal(encrypted);
                    this.key = new SecretKeySpec(keyBytes, "AES");
                    this.notifyWaiters();
                } else {
                    // fail empties waiters before the new key is made, so the pending futures end
                    // with the exception while the replacement key is cached for later requests.
                    this.fail(new InvalidKeyException());
                    this.key = generateAndStoreKey(context);
                }
            } catch (final KeyStoreException
                    | CertificateException
                    | NoSuchAlgorithmException
                    | IOException
                    | UnrecoverableEntryException
                    | NoSuchPaddingException
                    | InvalidKeyException
                    | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException
                    | BadPaddingException e) {
                // As in the entry check, pending futures get the error and only later requests see
                // the regenerated key.
                this.fail(e);

                this.key = generateAndStoreKey(context);
            }
        }
    }

    @Override
    public void fail(@NonNull final Exception e) {
        // Each waiter gets the same exception, and clearing afterwards keeps any future from being
        // settled twice.
        for (final SettableFuture<SecretKey> waiter : this.waiters) {
            waiter.setException(e);
        }
        this.waiters.clear();
    }

    private void notifyWaiters() {
        // Completes every queued future with the current key, which may be null, then empties the
        // queue.
        for (final SettableFuture<SecretKey> waiter : this.waiters) {
            waiter.set(this.key);
        }
        this.waiters.clear();
    }

    /**
     * Creates a new AES key, clears the identities database and stores the key encrypted
     * with a second AES key that is kept in the Android key store. Null when that cannot be
     * stored, since the key could not be read again after a restart.
     */
    @Nullable
    private static SecretKey generateAndStoreKey(@NonNull final Context context) {
        SecretKey key = null;
        // Runs before key generation, so the database is deleted even when generation then fails
        // and null is returned.
        context.deleteDatabase("identities_db");
        try {
            final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            key = keyGen.generateKey();
        } catch (final NoSuchAlgorithmException ignored) {
            return key;
        }

        try {
            final byte[] rawKey = key.getEncoded();

            final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);

            final SecretKey secretKey = keyGen.generateKey();
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(rawKey);


            final String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            final SharedPreferences sharedPreferences = context.getSharedPreferences("mace_storage", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("mace_storage", encoded);
            // commit writes synchronously; the ciphertext is saved before the wrapping key is put
            // in the key store, so a failure in setEntry leaves ciphertext without a matching key
            // in the store.
            editor.commit();

            // Purpose flags are bits, so adding them combines encrypt and decrypt; block mode and
            // padding must match the AES/CBC/PKCS7Padding cipher that initialize uses with this
            // key.
            final KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT + KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // No user authentication is needed, so initialize can decrypt without prompting the
            // user.
            builder.setUserAuthenticationRequired(false);
            final KeyProtection keyProtection = builder.build();

            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.setEntry("mace_storage", new KeyStore.SecretKeyEntry(secretKey), keyProtection);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException |
                NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ignored) {
            key = null;
        }

        return key;
    }

}
