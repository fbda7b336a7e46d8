/*
 * Holds one parsed camera list entry as public, mutable fields. values keeps the caller's own
 * array, so later changes to that array show here.
 */
package app.device;

/**
 * One camera / door unit behind a host, read from the host's camera list reply (33111: int count,
 * then 48-byte entries of 4 ints and a 32-byte name).
 */
public class DeviceInfo {
    public String did;
    public int index;
    public int[] values;
    public String name;

    public DeviceInfo(String did, int index, int[] values, String name) {
        this.did = did;
        this.index = index;
        this.values = values;
        this.name = name;
    }
}
