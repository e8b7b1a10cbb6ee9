/*
 * Keeps one shared settings object for the process, created lazily by getInstance under the class
 * lock. Every value is a plain field with a getter and setter and stays null until set, except the
 * location interval, which starts at 10000. As a Parcelable, writeToParcel and the Parcel
 * constructor must handle the fields in the same order. ShareMyLocation travels as its enum name,
 * or as a null string when unset. Reading from a Parcel yields a separate instance and never
 * replaces the shared one.
 */
package com.calvevel.eqsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SDK's settings, one instance per process. The config server's URL comes from the manifest
 * (EQApplication); the other URLs, the map key and the interval come from the config response.
 */
public class EQSettings implements Parcelable {

    /**
     * Created on the first getInstance call; other instances from the public constructor or a
     * Parcel are never stored here.
     */
    private static EQSettings instance;

    private String apiUrl;
    private String apiBaseUrl;
    private String telemetryUrl;
    private String notificationUrl;
    private String routingBaseUrl;
    private String poiUpdateUrl;
    private String surveyEndpoint;
    private String mapKey;
    private String batteryStatus;
    // used until the config response sets the platform's interval
    private long locationUpdateTimeInterval = 10000;
    private EQLocationService.ShareMyLocation shareMyLocation;

    /**
     * Synchronized so that two threads making the first call receive the same instance.
     */
    public static synchronized EQSettings getInstance() {
        if (instance == null) {
            instance = new EQSettings();
        }
        return instance;
    }

    /**
     * Gives an instance separate from the shared one; its fields start null and its interval
     * starts at 10000.
     */
    public EQSettings() {
    }

    protected EQSettings(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so a new field must be
        // added at the same position in both methods or every later field is misread.
        apiUrl = in.readString();
        apiBaseUrl = in.readString();
        telemetryUrl = in.readString();
        notificationUrl = in.readString();
        routingBaseUrl = in.readString();
        poiUpdateUrl = in.readString();
        surveyEndpoint = in.readString();
        mapKey = in.readString();
        batteryStatus = in.readString();
        locationUpdateTimeInterval = in.readLong();
        String share = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a ShareMyLocation
        // constant, for example after a constant is renamed.
        shareMyLocation = share == null ? null : EQLocationService.ShareMyLocation.valueOf(share);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiUrl);
        dest.writeString(apiBaseUrl);
        dest.writeString(telemetryUrl);
        dest.writeString(notificationUrl);
        dest.writeString(routingBaseUrl);
        dest.writeString(poiUpdateUrl);
        dest.writeString(surveyEndpoint);
        dest.writeString(mapKey);
        dest.writeString(batteryStatus);
        dest.writeLong(locationUpdateTimeInterval);
        // Writing null for an unset value lets the constructor restore null instead of calling
        // valueOf.
        dest.writeString(shareMyLocation == null ? null : shareMyLocation.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public static final Creator<EQSettings> CREATOR = new Creator<EQSettings>() {
        @Override
        public EQSettings createFromParcel(Parcel in) {
            // The result is a new object; callers must pass it on themselves if it should replace
            // the shared settings.
            return new EQSettings(in);
        }

        @Override
        public EQSettings[] newArray(int size) {
            return new EQSettings[size];
        }
    };

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getTelemetryUrl() {
        return telemetryUrl;
    }

    public void setTelemetryUrl(String telemetryUrl) {
        this.telemetryUrl = telemetryUrl;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    public void setNotificationUrl(String notificationUrl) {
        this.notificationUrl = notificationUrl;
    }

    public String getRoutingBaseUrl() {
        return routingBaseUrl;
    }

    public void setRoutingBaseUrl(String routingBaseUrl) {
        this.routingBaseUrl = routingBaseUrl;
    }

    public String getPoiUpdateUrl() {
        return poiUpdateUrl;
    }

    public void setPoiUpdateUrl(String poiUpdateUrl) {
        this.poiUpdateUrl = poiUpdateUrl;
    }

    public String getSurveyEndpoint() {
        return surveyEndpoint;
    }

    public void setSurveyEndpoint(String surveyEndpoint) {
        this.surveyEndpoint = surveyEndpoint;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public long getLocationUpdateTimeInterval() {
        return locationUpdateTimeInterval;
    }

    public void setLocationUpdateTimeInterval(long locationUpdateTimeInterval) {
        // Stored as given, with no range check.
        this.locationUpdateTimeInterval = locationUpdateTimeInterval;
    }

    public EQLocationService.ShareMyLocation getShareMyLocation() {
        return shareMyLocation;
    }

    public void setShareMyLocation(EQLocationService.ShareMyLocation shareMyLocation) {
        this.shareMyLocation = shareMyLocation;
    }
}
