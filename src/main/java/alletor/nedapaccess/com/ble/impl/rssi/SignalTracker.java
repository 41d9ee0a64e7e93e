package alletor.nedapaccess.com.ble.impl.rssi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the Discovered BLE devices and their RSSI levels.
 * Each time the clearValues is called, all the tracked RSSI values are reset.
 */
public final class SignalTracker {

    /**
     * Thresholds are in dB and run from strongest to weakest, each one lower than the one before
     * it.
     */
    public final Double personalThreshold = -28.0;
    public Double smallThreshold = -46.0;
    public Double mediumThreshold = -54.0;
    public Double largeThreshold = -63.0;

    /**
     * Keeps track of the tracked Entries, keyed as format(Name/Address).
     */
    private final Map<String, SignalSample> entries = new ConcurrentHashMap<>();

    /**
     * Clear each of the tracked Entries for the running average signal strengths.
     */
    public final void clearValues() {
        // Only the linear value is reset. Entries and their seen times stay in the map.
        for (SignalSample value : entries.values()) {
            value.linear = 0.0;
        }
    }

    /**
     * Returns the Entry with current Peak RSSI in Linear Scale, creating it if it does not exist yet.
     *
     * @param name    Name of the reader
     * @param address Address of the reader
     * @return SignalSample Instance that stores the peak RSSI value in linear scale
     */
    public final SignalSample getEntry(String name, String address) {

        // The key is "name/address", so two names sharing an address get separate samples.
        String key = String.format("%s/%s", name, address);

        SignalSample sample = entries.get(key);
        // A missing key gets a fresh sample whose fields are all zero.
        if (sample == null) {
            sample = new SignalSample();
            entries.put(key, sample);
        }

        return sample;
    }
}
