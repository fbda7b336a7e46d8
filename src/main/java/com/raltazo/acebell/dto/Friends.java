/*
 * A friend relation that screens pass as a Parcelable. The Parcel constructor must read the fields
 * in exactly the order writeToParcel writes them, and the nested User travels as its own
 * Parcelable inside the same parcel.
 */
package com.raltazo.acebell.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend relation (/friend/applylist.html): id is its share id, userId the account that asked,
 * friendId the other account, friendNickName the name its owner gave the friend, user the account
 * shown. added is set on screen once a request is confirmed.
 */
public class Friends implements Parcelable {
    private int id;
    private int userId;
    private int friendId;
    private String friendNickName;
    private User user;
    private boolean added;

    public Friends() {
    }

    /**
     * Reads the fields in writeToParcel's order: three ints, the nickname string, the User, then
     * one byte. A field added to one method must be added at the same place in the other, or every
     * later value is read wrongly.
     */
    protected Friends(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        friendId = in.readInt();
        friendNickName = in.readString();
        // User's class loader is passed so its CREATOR can be found. A null user is written as
        // null and read back as null.
        user = in.readParcelable(User.class.getClassLoader());
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel; any
        // nonzero byte reads as true.
        added = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * parcel.
     */
    public static final Creator<Friends> CREATOR = new Creator<Friends>() {
        @Override
        public Friends createFromParcel(Parcel in) {
            return new Friends(in);
        }

        @Override
        public Friends[] newArray(int size) {
            return new Friends[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getFriendId() {
        return friendId;
    }

    public String getFriendNickName() {
        return friendNickName;
    }

    public User getUser() {
        return user;
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * Only the screen sets added; it travels through the parcel but is not part of the server
     * reply.
     */
    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeInt(friendId);
        dest.writeString(friendNickName);
        dest.writeParcelable(user, flags);
        dest.writeByte((byte) (added ? 1 : 0));
    }
}
