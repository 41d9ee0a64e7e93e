package alletor.nedapaccess.com.crypto;

public interface Codec {
    public byte[] encrypt(byte[] key);

    public boolean verify(byte[] key);
}
