package com.calvevel.eqsdk.Models;

/**
 * The body of updateUserNotification: when a notification was received or read (epoch seconds).
 * Gson writes the fields.
 */
public class ReadReceivedNotification {

    private String receivedTime;
    private String readTime;

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
}
