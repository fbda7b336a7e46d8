/*
 * A single-method interface, so each device's listener can be a lambda registered under that
 * device's DID.
 */
package app.listener;

/**
 * Takes one device's notices (DeviceClient.setListener(did, listener)), whatever screen holds the
 * client's callback: msgType 0 a door station rings, 2 the door unit list changed. Called on the
 * main thread; data starts with msgType.
 */
public interface EventSource {
    void onNotify(String did, int msgType, int channel, byte[] data);
}
