package alletor.nedapaccess.com.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES exchange shared by the BLE and NFC responders; subclasses frame the messages.
 */
public abstract class BaseChallengeResponder {
    protected byte[] key;
    protected byte[] nonce;

    public abstract byte[] buildChallenge(byte[] plainText);

    public abstract boolean verifyResponse(byte[] encryptedMsg);

    protected final byte[] createChallengeResponse(byte[] plainText) {
        // Generate random bytes
        nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        new StringBuilder("Randomly generated: ").append(HexUtils.bytesToHex(nonce));

        byte[] challenge = HexUtils.rotate(plainText);
        byte[] paddedBytes = HexUtils.concat(nonce, challenge);
        new StringBuilder("RNDA + RNDB2: ").append(HexUtils.bytesToHex(paddedBytes));

        // Encrypt the result
        byte[] encryptedMsg = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding ");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encryptedMsg = cipher.doFinal(paddedBytes);

            new StringBuilder("Encrypted message:").append(HexUtils.bytesToHex(encryptedMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedMsg;
    }

    public final void setKey(String key) {
        // An empty key (no active identity) clears the one set before.
        this.key = key != null && !key.isEmpty() ? HexUtils.hexToBytes(key) : null;
    }

    protected final boolean checkResponse(byte[] encryptedMsg) {

        boolean valid = false;

        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding ");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // Decrypt the response
            byte[] decryptedMsg = cipher.doFinal(encryptedMsg);

            new StringBuilder("Decrypted message: ").append(HexUtils.bytesToHex(decryptedMsg));

            // Comparing the response
            byte[] responseRNDB2 = new byte[8];
            System.arraycopy(decryptedMsg, 0, responseRNDB2, 0, decryptedMsg.length / 2);

            valid = Arrays.equals(HexUtils.rotate(nonce), responseRNDB2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }
}
