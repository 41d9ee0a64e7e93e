/*
 * Contract for encrypting a byte message and checking another, with a boolean result.
 */
package alletor.nedapaccess.com.crypto;

public interface Codec {
    public byte[] encrypt(byte[] message);

    public boolean verify(byte[] message);
}
