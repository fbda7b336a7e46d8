/*
 * Gathers what the app holds about one host in a single mutable object: the inherited connection
 * fields, account and sharing data, settings, and two lists of P2P entries. Most fields are public
 * and written directly. The lists grow through addStCamera and addCamera and shrink only through
 * the clear methods, so a refresh should clear a list before adding the new reply's entries, or
 * the entries pile up.
 */
package com.raltazo.acebell.bean;

import java.util.ArrayList;

import app.util.ProtocolMessages;

/**
 * A host (doorbell gateway / NVR) of the account: the backend's record, the local database row id
 * and what the device reported over P2P (door units / cameras, channel list, power, signal...).
 */
public class HostDevBean extends CameraData {
    /** Row id in the local ConfigStore. */
    public int id;
    /** The backend's id of the device. */
    public int remoteid;
    public String name;
    public String dev_type;
    public boolean isShareDevice;
    public int shareDeviceId;
    public int shareMasterId;
    /** Snapshot (or current recording folder) of the device. */
    public String path;
    public String filename;
    /** Local recording length setting (pref "<did>recordduration"). */
    public int phonestroetime;
    /** True for devices that use the new push subscription. */
    public boolean newpush;
    /** Channel asked for in the camera list request (33110). */
    public int ch;
    /** 1 armed, 0 disarmed. */
    public int guard;
    public int flg_show_menu;
    public boolean iswrongpwd;
    public int power;
    public int signal;
    public int led_temp;

    /** Door units / cameras of the host (reply 33111 and notify type 2): 48-byte entries. */
    /** Chosen in the shop's device list (MoreServiceDetailsActivity). */
    private boolean isCheck;

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    /**
     * Public, and also returned by getstCamList, so callers can change the list directly as well
     * as through addStCamera and clearstCamList.
     */
    public ArrayList<ProtocolMessages.AuthHeader> stCamerasList = new ArrayList<>();
    /** Channel list (reply 1096): 92-byte entries. */
    private final ArrayList<ProtocolMessages.ChannelInfo> camList = new ArrayList<>();
    /** P2P platform of the device ("ppcs"). */
    private String platForm = "";

    /**
     * Sets only the identity fields; online, the settings and both lists keep their defaults (0,
     * false, empty) until they are set.
     */
    public HostDevBean(int id, String did, String pw, String name, String dev_type, boolean isShareDevice) {
        this.id = id;
        this.did = did;
        this.pw = pw;
        this.name = name;
        this.dev_type = dev_type;
        this.isShareDevice = isShareDevice;
    }

    public ArrayList<ProtocolMessages.AuthHeader> getstCamList() {
        return stCamerasList;
    }

    public void addStCamera(ProtocolMessages.AuthHeader camera) {
        stCamerasList.add(camera);
    }

    public void clearstCamList() {
        stCamerasList.clear();
    }

    public void addCamera(ProtocolMessages.ChannelInfo channel) {
        camList.add(channel);
    }

    /**
     * Returns the live list, not a copy. The field is final, so the reference stays the same and
     * clearCamList empties it in place.
     */
    public ArrayList<ProtocolMessages.ChannelInfo> getCamList() {
        return camList;
    }

    public void clearCamList() {
        camList.clear();
    }

    public String getPlatForm() {
        return platForm;
    }

    public void setPlatForm(String platForm) {
        // A null is stored as "", so getPlatForm never returns null.
        this.platForm = platForm == null ? "" : platForm;
    }

    @Override
    public String toString() {
        // Shows the size of stCamerasList rather than its entries, and leaves out pw.
        return "HostDevBean{id=" + id + ", did=" + did + ", name=" + name + ", dev_type=" + dev_type
                + ", online=" + online + ", share=" + isShareDevice + ", cameras=" + stCamerasList.size() + "}";
    }
}
