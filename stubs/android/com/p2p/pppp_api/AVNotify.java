/*
 * Stands in for the P2P SDK's AVNotify class (the vendor P2P library, which cannot be had here):
 * the notify message the app receives in the "com.raltazo.acebell.avnotify" broadcast under the
 * extra "av_notify_msg".
 */
package com.p2p.pppp_api;

import android.os.Parcel;
import android.os.Parcelable;

public class AVNotify {

    public static class SIoctrlNotifyMessage implements Parcelable {
        public int action;
        public int value;

        protected SIoctrlNotifyMessage(Parcel in) {
            action = in.readInt();
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(action);
            dest.writeInt(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SIoctrlNotifyMessage> CREATOR = new Creator<SIoctrlNotifyMessage>() {
            @Override
            public SIoctrlNotifyMessage createFromParcel(Parcel in) {
                return new SIoctrlNotifyMessage(in);
            }

            @Override
            public SIoctrlNotifyMessage[] newArray(int size) {
                return new SIoctrlNotifyMessage[size];
            }
        };

        @Override
        public String toString() {
            return "SIoctrlNotifyMessage{action=" + action + ", value=" + value + "}";
        }
    }
}
