/*
 * Holds one sensor; the protocol readers fill it field by field through the setters. The fields
 * are protected so subclasses can use them directly, and szDevID is public. The setters store
 * arrays by reference, so a caller that later writes into a passed buffer changes this bean too.
 */
package com.raltazo.acebell.bean;

/**
 * What every sensor layout of the alarm host has in common (id, name, radio state, switch and
 * links), filled by the layouts in ProtocolMessages.
 */
public class SensorBaseBean {
    /** Sensor id, 12 bytes (read directly by SensorListAdapter). */
    public byte[] szDevID;
    protected byte[] szDevName;
    protected int signal;
    protected int battery;
    /** 1 on, 0 off. */
    protected int SensorSwitch;
    protected int sensitivity;
    protected int linkCamera;
    protected int camPreset;
    /** Linked socket / siren id, 20 bytes; all zero (none) in the 44-byte records, which carry no links. */
    protected byte[] linkSocket = new byte[20];
    protected int socketActivated;
    /**
     * Gets the same default as linkSocket: 20 zero bytes rather than null.
     */
    protected byte[] linkAlarm = new byte[20];
    /** Which list the sensor came from, set by the reader (SensorType codes: 5, 6, 7, 0, 13 socket, 14 siren). */
    protected int type;

    /**
     * Keeps the caller's array itself, and getSzDevID returns that same array.
     */
    public void setSzDevID(byte[] szDevID) {
        this.szDevID = szDevID;
    }

    public void setSzDevName(byte[] szDevName) {
        this.szDevName = szDevName;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setSensorSwitch(int sensorSwitch) {
        this.SensorSwitch = sensorSwitch;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setLinkCamera(int linkCamera) {
        this.linkCamera = linkCamera;
    }

    public void setCamPreset(int camPreset) {
        this.camPreset = camPreset;
    }

    /**
     * Replaces the default zero array with the caller's array, keeping whatever length it has.
     */
    public void setLinkSocket(byte[] linkSocket) {
        this.linkSocket = linkSocket;
    }

    public void setSocketActivated(int socketActivated) {
        this.socketActivated = socketActivated;
    }

    /**
     * Like setLinkSocket, this stores the given array as is, with no length check against 20.
     */
    public void setLinkAlarm(byte[] linkAlarm) {
        this.linkAlarm = linkAlarm;
    }

    public byte[] getSzDevID() {
        return szDevID;
    }

    public byte[] getSzDevName() {
        return szDevName;
    }

    public int getSignal() {
        return signal;
    }

    public int getBattery() {
        return battery;
    }

    public int getSensorSwitch() {
        return SensorSwitch;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getLinkCamera() {
        return linkCamera;
    }

    public int getCamPreset() {
        return camPreset;
    }

    public byte[] getLinkSocket() {
        return linkSocket;
    }

    public int getSocketActivated() {
        return socketActivated;
    }

    /**
     * Returns the stored array itself, so writing into the result changes the bean.
     */
    public byte[] getLinkAlarm() {
        return linkAlarm;
    }

    public int getType() {
        return type;
    }

    /**
     * type is set by the reader, not from the record bytes. It stays 0 until this is called, and 0
     * is also one of the listed codes.
     */
    public void setType(int type) {
        this.type = type;
    }
}
