/*
 * An account carried inside Friends as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same order: the id, then username, phone and email.
 */
package com.raltazo.acebell.dto;

import android.os.Parcel;
import android.os.Parcelable;

/** An account as the friend requests carry it: id, user name, phone, e-mail. */
public class User implements Parcelable {
    private int id;
    private String username;
    private String phone;
    private String email;

    public User() {
    }

    /**
     * Reads the id, then the three strings, in writeToParcel's order. A string written as null
     * comes back null, so these getters can return null.
     */
    protected User(Parcel in) {
        id = in.readInt();
        username = in.readString();
        phone = in.readString();
        email = in.readString();
    }

    /**
     * Android finds this field by name when Friends calls readParcelable with User's class loader.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the read order in User(Parcel).
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(phone);
        dest.writeString(email);
    }
}
