/*
 * String constants: a config-loaded event name and four lowercase notification type values, which
 * the message dialogs compare against lowercased message types.
 */
package com.calvevel.eqsdk;

public class EQApiConstants {

    public static final String EQ_CONFIGAPI_LOADED="EQConfigApiLoaded";
    public static final String NOTIFICATION_TYPE_EMERGENCY = "emergency";
    public static final String NOTIFICATION_TYPE_NORMAL = "message";
    public static final String NOTIFICATION_TYPE_PARKING = "parking";
    public static final String NOTIFICATION_TYPE_ROUTE = "route";
}
