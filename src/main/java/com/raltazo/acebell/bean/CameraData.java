/*
 * Plain public fields, read and written directly. HostDevBean extends this class, and its
 * constructor fills did and pw.
 */
package com.raltazo.acebell.bean;

/**
 * What every screen needs to reach a device: its DID, its password and its connection state
 * (0 disconnected, 1 connecting, 2 online, 3 wrong password).
 */
public class CameraData {
    public String did;
    public String pw;
    public int online;
}
