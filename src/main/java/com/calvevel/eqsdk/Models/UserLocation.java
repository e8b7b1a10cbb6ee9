package com.calvevel.eqsdk.Models;

/**
 * A location report with the device's state; Gson writes the fields.
 */
public class UserLocation {
    public Double lat;
    public Double lon;
    public String DeviceId;
    public String Heading;
    public String dts;
    public String horizontalAccuracy;
    public String speed;
    public String verticalAccuracy;
    public int signalStrengthLevel;
    public int wifiRSSI;
    public String batteryStatus;
}
