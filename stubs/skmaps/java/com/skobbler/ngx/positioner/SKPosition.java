// Stand-in for the map SDK's SKPosition: keeps in memory a coordinate with heading, altitude,
// accuracy and speed.
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {

    private SKCoordinate coordinate;
    private double heading;
    private double altitude;
    private double horizontalAccuracy;
    private double speed;

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
