package alletor.nedapaccess.com.ble.impl.connection;

/**
 * Simple listener for reporting status updates about the connection
 */
public interface ConnectionListener {
     /**
      * Reported once the finish message arrives, by whether its response verifies.
      */
     void onAuthSuccess();
     void onAuthFailure();

     /**
      * Reported when the lock acknowledges the NFC timeout.
      */
     void onNfcAccepted();

     /**
      * Called after the connection is closed
      */
     void onDisconnected();
}
