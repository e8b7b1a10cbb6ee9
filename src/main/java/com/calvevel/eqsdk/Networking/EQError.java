/*
 * Carries one error message as a Parcelable so it can be passed through Android components.
 * writeToParcel writes the single string, and the Parcel constructor, reached through CREATOR,
 * reads it back in the same order.
 */
package com.calvevel.eqsdk.Networking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error handed to the host's CallBack.onError through EQLocationReceiver.
 */
public class EQError implements Parcelable {

    private String message;

    public EQError(String message) {
        this.message = message;
    }

    protected EQError(Parcel in) {
        message = in.readString();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up a static field with exactly this name to rebuild EQError objects from a
     * Parcel.
     */
    public static final Creator<EQError> CREATOR = new Creator<EQError>() {
        @Override
        public EQError createFromParcel(Parcel in) {
            return new EQError(in);
        }

        @Override
        public EQError[] newArray(int size) {
            return new EQError[size];
        }
    };
}
