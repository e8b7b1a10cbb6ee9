package com.calvevel.eqsdk.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handed to the host's CallBack through EQLocationReceiver; the SDK sends none yet, so it carries
 * no fields.
 */
public class UserNotification implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserNotification> CREATOR = new Creator<UserNotification>() {
        @Override
        public UserNotification createFromParcel(Parcel in) {
            return new UserNotification();
        }

        @Override
        public UserNotification[] newArray(int size) {
            return new UserNotification[size];
        }
    };
}
