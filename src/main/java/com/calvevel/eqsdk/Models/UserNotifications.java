package com.calvevel.eqsdk.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handed to the host's CallBack through EQLocationReceiver; the SDK sends none yet, so it carries
 * no fields.
 */
public class UserNotifications implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserNotifications> CREATOR = new Creator<UserNotifications>() {
        @Override
        public UserNotifications createFromParcel(Parcel in) {
            return new UserNotifications();
        }

        @Override
        public UserNotifications[] newArray(int size) {
            return new UserNotifications[size];
        }
    };
}
