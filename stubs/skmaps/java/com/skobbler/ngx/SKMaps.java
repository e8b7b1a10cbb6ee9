// Stand-in for the map SDK's SKMaps: keeps in memory the key and settings the app gives it.
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {

    public enum SKDistanceUnitType {
        DISTANCE_UNIT_MILES_FEET
    }

    private static final SKMaps INSTANCE = new SKMaps();

    private volatile String apiKey;
    private volatile SKMapsInitSettings initSettings;

    private SKMaps() {
    }

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void initializeSKMaps(Context context, SKMapsInitSettings settings) {
        this.initSettings = settings;
    }

    public void destroySKMaps() {
        this.initSettings = null;
    }
}
