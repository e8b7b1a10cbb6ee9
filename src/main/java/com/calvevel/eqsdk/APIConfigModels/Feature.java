package com.calvevel.eqsdk.APIConfigModels;

import java.util.ArrayList;

/**
 * A location-activate feature of the config: its points and when it is active (epoch seconds).
 */
public class Feature {

    public long startTimestamp;
    public long stopTimestamp;
    private ArrayList<Point> polygon;

    public void setPolygon(ArrayList<Point> polygon) {
        this.polygon = polygon;
    }
}
