/*
 * Stand-in for the door's NFC reader, which is a device and cannot be had here. It is not that
 * reader: it plays the reader's side of the exchange that IdentityApduHandler answers, sending each
 * command through a transceive function (in the tests, CustomHostAdpuService.processCommandApdu):
 * select the AID, read the record (the identity's uuid), send an 8-byte challenge in 80 AF 00 00,
 * check the phone's AES answer with the identity's key, answer the phone's nonce in 80 AF 01 00.
 */
package stubs.nfc;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class NfcReader {
    private static final byte[] SELECT = hex("00A4040007A0000007151001");
    private static final byte[] READ_RECORD = hex("00B2010C00");
    private static final byte[] OK = hex("9000");
    private static final byte[] MORE = hex("90AF");

    private final byte[] key;
    /** The uuid read from the phone, as hex text. */
    public String uuid;
    /** Whether the phone's answer to the challenge decrypted to the rotated challenge. */
    public boolean phoneVerified;

    public NfcReader(String keyHex) {
        this.key = hex(keyHex);
    }

    /**
     * Runs one exchange and returns the phone's last answer: 9000 when the phone accepted the
     * reader's proof, otherwise the answer that ended the exchange (null when the phone sent none).
     */
    public byte[] tap(UnaryOperator<byte[]> phone) throws Exception {
        byte[] answer = phone.apply(SELECT);
        if (!Arrays.equals(answer, OK)) {
            return answer;
        }
        answer = phone.apply(READ_RECORD);
        if (answer == null || !endsWith(answer, OK)) {
            return answer;
        }
        uuid = text(Arrays.copyOf(answer, answer.length - 2));

        byte[] challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        answer = phone.apply(concat(hex("80AF000008"), challenge));
        if (answer == null || answer.length != 18 || !endsWith(answer, MORE)) {
            return answer;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(answer, 16));
        phoneVerified = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(challenge));

        // The proof is sent even when the phone's answer did not check out, so the phone's own
        // check of the reader decides the outcome it reports.
        byte[] proof = aes(Cipher.ENCRYPT_MODE, concat(rotate(Arrays.copyOf(plain, 8)), challenge));
        return phone.apply(concat(hex("80AF010010"), proof));
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] bytes) {
        byte[] rotated = Arrays.copyOfRange(bytes, 1, bytes.length + 1);
        rotated[bytes.length - 1] = bytes[0];
        return rotated;
    }

    private static boolean endsWith(byte[] bytes, byte[] tail) {
        return bytes.length >= tail.length
                && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - tail.length, bytes.length), tail);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String text(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
