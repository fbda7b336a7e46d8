/*
 * One user a device is shared with. The phone and email getters turn null into "", so a list can
 * show them without null checks.
 */
package com.raltazo.acebell.bean;

/** A user a device is shared with (/deviceShare/shareUserList.html). */
public class UserDto {
    private int id;
    private int sharedId;
    private String phone;
    private String email;
    private int access;

    public int getId() {
        return id;
    }

    public int getSharedId() {
        return sharedId;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    /**
     * The only setter: access is changed on screen, while the other fields come only from the
     * parsed reply.
     */
    public void setAccess(int access) {
        this.access = access;
    }
}
