/*
 * Plain data holder with public, nullable fields; boxed numeric types let each value be absent
 * instead of defaulting to zero.
 */
package alletor.nedapaccess.com.identity;

public class Identity {
    public String key;
    public String name;
    public String uuid;
    public Long automaticRevocationTime;
    public Double near;
    public Double far;
    public Double immediate;
    public Integer maxOfflineUsage;
    public Long lastSynchronised;
    public String companyName;
    public String logoUrl;
    public String companyColor;

    public String humanReadable;
}
