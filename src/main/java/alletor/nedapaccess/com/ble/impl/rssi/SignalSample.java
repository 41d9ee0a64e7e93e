package alletor.nedapaccess.com.ble.impl.rssi;

/**
 * Helper class for keeping track of the peak RSSI of a discovered ble device and reporting that value.
 */
public final class SignalSample {

    public double linear = 0.0;
    public long lastSighting = 0;
    public long connectStarted = 0;

    /**
     * Converts decibels to linear power: -30 dB gives 10^-3, which is 0.001.
     */
    public static Double dbToLinear(double dbValue) {
        return Math.pow(10.0, dbValue / 10.0);
    }
}
