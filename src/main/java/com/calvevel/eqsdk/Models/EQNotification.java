package com.calvevel.eqsdk.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification as the platform sends it: {"messageId", "messageType", "subject", "body",
 * "server_ts" (epoch seconds), "image" (Base64, optional)}. It travels as its JSON text.
 */
public class EQNotification implements Parcelable {

    private final String json;
    private final JSONObject data;

    /**
     * Text that is not a JSON object throws IllegalArgumentException.
     */
    public EQNotification(String json) {
        this.json = json;
        try {
            this.data = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid notification: " + json, e);
        }
    }

    public String getMessageId() {
        return data.optString("messageId");
    }

    public String getMessageType() {
        return data.optString("messageType");
    }

    public String getSubject() {
        return data.optString("subject");
    }

    public String getBody() {
        return data.optString("body");
    }

    public String getServer_ts() {
        return data.optString("server_ts");
    }

    /**
     * The decoded image, or null when there is none or it is not an image.
     */
    public Bitmap getBitmap() {
        String image = data.optString("image", "");
        if (image.length() == 0) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(image, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EQNotification> CREATOR = new Creator<EQNotification>() {
        @Override
        public EQNotification createFromParcel(Parcel in) {
            return new EQNotification(in.readString());
        }

        @Override
        public EQNotification[] newArray(int size) {
            return new EQNotification[size];
        }
    };
}
