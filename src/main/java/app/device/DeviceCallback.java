/*
 * Defines the listener that DeviceClient reports to, always on the main thread. Only onResponse
 * and onConnectionStatus must be implemented; every other method has an empty default, so a screen
 * overrides only the notices it needs. DeviceClient posts each call through its main-thread
 * handler and reads the registered callback only when the post runs, so a callback set in the
 * meantime gets the calls still pending. Replies, commands the device sends on its own, notices
 * and sent commands all arrive as a DeviceEvent carrying a ResponseData.
 */
package app.device;

import java.util.ArrayList;

/**
 * What DeviceClient calls, always on the main thread. Register with DeviceClient.setCallback;
 * only the last registered callback is called (a host's channel list, 1096, also reaches the
 * device's listener when that is a DeviceCallback: see DeviceClient.setListener).
 */
public interface DeviceCallback {

    /** A command reply, or a command the device sent on its own: response.codes[0] is its id. */
    void onResponse(DeviceEvent event);

    /** Connection state changed: event.status 0 disconnected, 1 connecting, 2 connected, 3 wrong password. */
    void onConnectionStatus(DeviceEvent event);

    /** A command has been written to the device: response.codes[0] is its id, data its payload. */
    default void onRequestSent(DeviceEvent event) {
    }

    /** The device's notice (NOTIFY): response.codes = {msgType, channel}, data = the bytes after msgType. The notice itself goes to the device's EventSource (DeviceClient.setListener). */
    default void onDeviceEvent(DeviceEvent event) {
    }

    /** The cameras / door units of a host, parsed from its camera list reply (33111). */
    default void onDeviceList(ArrayList<DeviceInfo> devices) {
    }

    /** Recording start result: 1 the file is open and frames are written to it, 0 it could not be opened. */
    default void onInitMp4Res(int result) {
    }

    /** Once a second while video arrives: frame height, frames in the last second, kbit/s. */
    default void onUpdateFpsAndOnlines(int videoResolution, int fps, int videoDataRate) {
    }

    /* Notices some screens override; DeviceClient sends none of them, so they do nothing. */

    default void onDeviceStatus(DeviceEvent event) {
    }

    default void onDeviceMessage(DeviceEvent event) {
    }

    default void onDeviceNotify(DeviceEvent event) {
    }

    default void onDeviceData(DeviceEvent event) {
    }

    default void onDeviceReport(DeviceEvent event) {
    }

    default void onSessionEvent(DeviceEvent event) {
    }

    default void onSessionOpened(DeviceEvent event) {
    }

    default void onSessionClosed(DeviceEvent event) {
    }

    default void onConnected(DeviceEvent event) {
    }

    default void onConnectState(DeviceEvent event) {
    }

    default void onStatus(DeviceEvent event) {
    }

    default void onError(DeviceEvent event) {
    }

    default void onTimeout(DeviceEvent event) {
    }

    default void onCommandSent(DeviceEvent event) {
    }

    default void onCommandFailed(DeviceEvent event) {
    }

    default void onCommandTimeout(DeviceEvent event) {
    }

    default void onAck(DeviceEvent event) {
    }

    default void onRequestDone(DeviceEvent event) {
    }

    default void onRequestFinished(DeviceEvent event) {
    }

    default void onRequestCancelled(DeviceEvent event) {
    }

    default void onResponseDone(DeviceEvent event) {
    }

    /**
     * Takes a long state instead of a DeviceEvent; like the rest of this group, it is never called
     * by DeviceClient.
     */
    default void onUserState(long state) {
    }
}
