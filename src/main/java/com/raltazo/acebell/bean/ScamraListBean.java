/*
 * Decodes one fixed-layout camera record from a byte array into fixed ID, IP and port values.
 * After construction only isAdded changes, and it stays false until setIsAdded is called.
 */
package com.raltazo.acebell.bean;

import app.util.ByteUtil;
import app.util.ProtocolMessages;

/**
 * A camera an NVR host found on its LAN (one 56-byte record of the search reply 1299): camera ID
 * 0-32, IP address 32-52, port int at 52, in the order the add-camera request (1097) carries them.
 */
public class ScamraListBean {
    private final String camID;
    private final String ip;
    private final int port;
    private boolean isAdded;

    /**
     * The record is read from index 0, so each record must be passed as its own array or copied to
     * the front first. With fewer than 52 bytes, System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public ScamraListBean(byte[] data) {
        byte[] id = new byte[32];
        byte[] address = new byte[20];
        System.arraycopy(data, 0, id, 0, 32);
        System.arraycopy(data, 32, address, 0, 20);
        camID = ProtocolMessages.decodeUtf8Terminated(id);
        ip = ProtocolMessages.decodeUtf8Terminated(address);
        port = ByteUtil.readInt(data, 52);
    }

    public String getCamID() {
        return camID;
    }

    public String getIP() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setIsAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }
}
