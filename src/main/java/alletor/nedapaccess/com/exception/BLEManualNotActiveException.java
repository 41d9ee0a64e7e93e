package alletor.nedapaccess.com.exception;

/**
 * Exception for controlling the BLE scanning manually that was not armed
 */
public class BLEManualNotActiveException extends Exception {
}
