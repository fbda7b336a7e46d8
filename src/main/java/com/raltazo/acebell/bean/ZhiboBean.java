/*
 * One room for either of two list screens. Each constructor fills only the fields of its own
 * screen and leaves the rest null or 0. There are no setters, so an instance never changes after
 * construction.
 */
package com.raltazo.acebell.bean;

/**
 * A live-streaming room of the streaming demo screens: its picture, name and audience count, the
 * stream address, its live state "0"/"1", and for the start reminders its category, room number and
 * whether a reminder is set ("0"/"1").
 */
public class ZhiboBean {
    private String remind;
    private String icon;
    private String type;
    private String name;
    private String roomId;
    private int count;
    private String url;
    private String state;

    /** A room in the reminder list (PlayAlarmActivity). */
    public ZhiboBean(String remind, String icon, String type, String name, String roomId, String state) {
        // count stays 0 and url stays null for a room built for the reminder list.
        this.remind = remind;
        this.icon = icon;
        this.type = type;
        this.name = name;
        this.roomId = roomId;
        this.state = state;
    }

    /** A subscribed room (DingYueActivity). */
    public ZhiboBean(String icon, String name, int count, String url, String state) {
        // remind, type and roomId stay null here, so getRemind and getRoomId return null for a
        // subscribed room.
        this.icon = icon;
        this.name = name;
        this.count = count;
        this.url = url;
        this.state = state;
    }

    public String getRemind() {
        return remind;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getCount() {
        return count;
    }
}
