/*
 * A plain carrier that DeviceClient passes to a DeviceCallback. The constructor stores its three
 * arguments as public, non-final fields, so a receiver sees exactly what the sender built.
 */
package app.device;

/**
 * What DeviceClient hands to a DeviceCallback: the device's DID, and either a connection status
 * (0 disconnected, 1 connecting, 2 connected, 3 wrong password) or a command reply in response.
 */
public class DeviceEvent {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_WRONG_PASSWORD = 3;

    public String did;
    /**
     * Holds one of the four STATUS_ values above; the constructor accepts any int without checking
     * it.
     */
    public int status;
    public ResponseData response;

    public DeviceEvent(String did, int status, ResponseData response) {
        this.did = did;
        this.status = status;
        this.response = response;
    }
}
