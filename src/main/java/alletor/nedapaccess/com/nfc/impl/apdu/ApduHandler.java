/*
 * Contract for one APDU protocol: recognize its opening command, then answer commands.
 */
package alletor.nedapaccess.com.nfc.impl.apdu;

public interface ApduHandler {
    boolean matches(byte[] apdu);

    byte[] process(byte[] apdu);
}
