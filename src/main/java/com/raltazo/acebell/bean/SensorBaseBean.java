package com.raltazo.acebell.bean;

/**
 * What every sensor layout of the alarm host has in common (id, name, radio state, switch and
 * links), filled by the layouts in ProtocolMessages.
 */
public class SensorBaseBean {
    protected byte[] szDevID;
    protected byte[] szDevName;
    protected int signal;
    protected int battery;
    /** 1 on, 0 off. */
    protected int SensorSwitch;
    protected int sensitivity;
    protected int linkCamera;
    protected int camPreset;
    protected byte[] linkSocket;
    protected int socketActivated;
    protected byte[] linkAlarm;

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

    public void setLinkSocket(byte[] linkSocket) {
        this.linkSocket = linkSocket;
    }

    public void setSocketActivated(int socketActivated) {
        this.socketActivated = socketActivated;
    }

    public void setLinkAlarm(byte[] linkAlarm) {
        this.linkAlarm = linkAlarm;
    }
}
