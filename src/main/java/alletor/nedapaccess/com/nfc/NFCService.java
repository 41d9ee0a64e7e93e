/*
 * Contract for checking NFC support and for activating or deactivating one NFC identity.
 */
package alletor.nedapaccess.com.nfc;

import java.util.concurrent.Future;

public interface NFCService {

    boolean nfcSupported();
    Future<Void> activateNFC(String identityUUID);
    void deactivateNFC();
    String getActiveNFCIdentityUUID();
}
