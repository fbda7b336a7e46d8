/*
 * One alert number. id and pushPhone come only from the parsed reply, and state is the one value
 * the screen changes, e.g. from 1 to 0 when alerts to that number stop.
 */
package com.raltazo.acebell.dto;

/**
 * One alert phone number of the account: its id on the server, the number, and whether alerts go to
 * it (state 1) or not (state 0).
 */
public class UserPushPhone {

    private int id;
    private String pushPhone;
    private int state;

    public int getId() {
        return id;
    }

    public String getPushPhone() {
        return pushPhone;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
