/*
 * Holds one reader seen over BLE as an immutable value: its name, address, signal strength and
 * in-range flag. All four are fixed at construction and exposed both as public final fields and as
 * getters. Equality and hashing cover every field and are null-safe, so two sightings of the same
 * address with different RSSI count as different keys in sets and maps.
 */
package alletor.nedapaccess.com.ble;

import java.io.Serializable;

/**
 * Reader detected over BLE
 */
public class DetectedReader implements Serializable {
    public final String readerName;
    public final String readerAddress;
    /**
     * Boxed, so it may be null; equals and hashCode treat null as a value of its own.
     */
    public final Double rssi;
    public final boolean isInRange;

    public DetectedReader(String readerName, String readerAddress, Double rssi, boolean isInRange) {
        this.readerName = readerName;
        this.readerAddress = readerAddress;
        this.rssi = rssi;
        this.isInRange = isInRange;
    }

    public String getReaderName() {
        return readerName;
    }

    public String getReaderAddress() {
        return readerAddress;
    }

    public Double getRssi() {
        return rssi;
    }

    public boolean isInRange() {
        return isInRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // DetectedReader, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        DetectedReader that = (DetectedReader) o;

        if (isInRange != that.isInRange) return false;
        if (readerName != null ? !readerName.equals(that.readerName) : that.readerName != null)
            return false;
        if (readerAddress != null ? !readerAddress.equals(that.readerAddress) : that.readerAddress != null)
            return false;
        return rssi != null ? rssi.equals(that.rssi) : that.rssi == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination, with 0 for a null field and 1 or 0 for the
        // flag; for example, all fields null and in range gives 0, 0, 0 and then 31*0+1 = 1.
        int result = readerName != null ? readerName.hashCode() : 0;
        result = 31 * result + (readerAddress != null ? readerAddress.hashCode() : 0);
        result = 31 * result + (rssi != null ? rssi.hashCode() : 0);
        result = 31 * result + (isInRange ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DetectedReader{" +
                "readerName='" + readerName + '\'' +
                ", readerAddress='" + readerAddress + '\'' +
                ", rssi=" + rssi +
                ", isInRange=" + isInRange +
                '}';
    }
}
