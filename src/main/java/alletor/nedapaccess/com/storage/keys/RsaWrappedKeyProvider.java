/*
 * Provides an AES key made of 16 random bytes, stored in shared preferences encrypted with an RSA
 * key pair kept in the Android key store. requestKey queues each caller's Future in waiters under
 * lock and either completes it from the cached key or runs initialize. initialize creates the key
 * pair and the wrapped key when they are missing, then unwraps the stored value through unwrapKey,
 * which relies on the keyStore field that initialize has just loaded. notifyWaiters or fail
 * settles the queued futures and empties the queue.
 */
package alletor.nedapaccess.com.storage.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import alletor.nedapaccess.com.crypto.SettableFuture;

public final class RsaWrappedKeyProvider implements KeyProvider {

    @NonNull
    private final Context context;

    private final boolean enabled;

    private final List<SettableFuture<SecretKey>> waiters = new CopyOnWriteArrayList<>();

    private final Object lock = new Object();

    /**
     * Loaded by initialize and read by unwrapKey, so unwrapKey must not run before initialize has
     * set it.
     */
    private KeyStore keyStore;

    /**
     * Cached key, null until an initialize call succeeds; while it is null, each requestKey runs
     * initialize again.
     */
    private SecretKey key;

    public RsaWrappedKeyProvider(@NonNull final Context context, boolean enabled) {
        this.context = context;

        this.enabled = enabled;
    }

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
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded, with a null parameter, before its entries can
            // be read.
            this.keyStore.load(null);

            if (!keyStore.containsAlias("mace_storage")) {
                final Calendar start = Calendar.getInstance();
                final Calendar end = Calendar.getInstance();
                // The certificate is valid from now until 30 years on; the spec builder needs a
                // subject, a serial number and both dates.
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
                builder.setAlias("mace_storage");
                builder.setSubject(new X500Principal("CN=mace_storage"));
                builder.setSerialNumber(BigInteger.TEN);
                builder.setStartDate(start.getTime());
                builder.setEndDate(end.getTime());
                KeyPairGeneratorSpec keyPairGeneratorSpec = builder.build();
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyGen.initialize(keyPairGeneratorSpec);
                // The key store keeps the new pair under the alias, so the returned KeyPair is not
                // used.
                keyGen.generateKeyPair();
            }

            final SharedPreferences sharedPreferences = this.context.getSharedPreferences("MacePersistencePreferences", Context.MODE_PRIVATE);
            String encoded;
            encoded = sharedPreferences.getString("Mace", null);
            if(encoded == null) {
                // Runs only when no wrapped key is stored, as on first use or after the catch
                // below removed it, so identity data is dropped whenever a new AES key is created.
                this.context.deleteDatabase("identities_db");

                // New random AES key, stored encrypted with the RSA public key
                byte[] rand = new byte[16];
                // Sixteen bytes give an AES-128 key, well under the PKCS1 limit of modulus length
                // minus 11 bytes for one RSA block.
                final SecureRandom random = new SecureRandom();
                random.nextBytes(rand);

                final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry("mace_storage", null);
                final Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                final CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);

                cipherOutputStream.write(rand);
                // close finishes the cipher; the RSA ciphertext, as long as the modulus, is
                // produced only then, so without it the stream would hold nothing.
                cipherOutputStream.close();

                byte[] vals = outputStream.toByteArray();
                encoded = Base64.encodeToString(vals, Base64.DEFAULT);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Mace", encoded);
                editor.commit();
            }

            // Both branches read the value back from preferences, so a newly created key goes
            // through the same unwrap as a stored one.
            byte[] vals = Base64.decode(sharedPreferences.getString("Mace", null), Base64.DEFAULT);

            final byte[] keyBytes = unwrapKey(vals);
            // unwrapKey returns the 16 bytes written earlier, so the SecretKeySpec is a 128-bit
            // AES key.
            this.key = new SecretKeySpec(keyBytes, "AES");

            this.notifyWaiters();
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException |
                UnrecoverableEntryException | NoSuchPaddingException | InvalidKeyException
                | NoSuchProviderException | CertificateException | InvalidAlgorithmParameterException e) {
            // Pending requests get the exception, and the key pair and the wrapped key are removed
            // so that the next initialize creates new ones.
            this.fail(e);
            // With the wrapped key removed, the next initialize also deletes the identities
            // database before making a new one.
            this.context.getSharedPreferences("MacePersistencePreferences", Context.MODE_PRIVATE).edit().remove("Mace").commit();
            try {
                this.keyStore.deleteEntry("mace_storage");
            } catch (final KeyStoreException ignored) {
            }
        }
    }

    @Override
    public void fail(@NonNull final Exception e) {
        // Each queued future receives the exception, then the list is cleared so none is settled
        // twice.
        for (final SettableFuture<SecretKey> waiter : this.waiters) {
            waiter.setException(e);
        }
        this.waiters.clear();
    }

    private void notifyWaiters() {
        // Completes every queued future with the cached key, then empties the queue.
        for (final SettableFuture<SecretKey> waiter : this.waiters) {
            waiter.set(this.key);
        }
        this.waiters.clear();
    }

    /**
     * Decrypts the stored key bytes with the RSA private key from the Android key store.
     */
    @NonNull
    private byte[] unwrapKey(@NonNull byte[] wrapped) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry("mace_storage", null);
        // Uses the same transformation and provider as the encryption in initialize, with the
        // private half of the pair.
        final Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        final CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(wrapped), output);
        final ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // Reads one decrypted byte at a time until the stream ends, so the result is exactly the
        // plaintext: 16 bytes for a key created by initialize.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }


}
