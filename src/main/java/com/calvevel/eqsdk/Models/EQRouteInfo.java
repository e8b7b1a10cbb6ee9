package com.calvevel.eqsdk.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handed to the host's CallBack through EQLocationReceiver; the SDK sends none yet, so it carries
 * no fields.
 */
public class EQRouteInfo implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EQRouteInfo> CREATOR = new Creator<EQRouteInfo>() {
        @Override
        public EQRouteInfo createFromParcel(Parcel in) {
            return new EQRouteInfo();
        }

        @Override
        public EQRouteInfo[] newArray(int size) {
            return new EQRouteInfo[size];
        }
    };
}
