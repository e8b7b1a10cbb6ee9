// Stand-in for the map SDK's SKCoordinate: a longitude and latitude in degrees.
package com.skobbler.ngx;

/**
 * Mutable pair: the constructor takes longitude first; the empty constructor leaves both zero.
 */
public class SKCoordinate {

    private double longitude;
    private double latitude;

    public SKCoordinate() {
    }

    public SKCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return "SKCoordinate(longitude=" + longitude + ", latitude=" + latitude + ")";
    }
}
