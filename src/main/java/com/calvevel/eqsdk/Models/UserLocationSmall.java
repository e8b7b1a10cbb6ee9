package com.calvevel.eqsdk.Models;

/**
 * The location message sent on the telemetry socket; Gson writes the fields.
 */
public class UserLocationSmall {
    public Double lat;
    public Double lon;
    public String DeviceId;
    public String dts;
}
