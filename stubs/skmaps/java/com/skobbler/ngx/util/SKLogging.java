// Stand-in for the map SDK's SKLogging: writes the message to the Android log.
package com.skobbler.ngx.util;

import android.util.Log;

public class SKLogging {

    private SKLogging() {
    }

    public static void writeLog(String tag, String message, int level) {
        Log.d(tag, message);
    }
}
