// Stand-in for the map SDK's SKGeoUtils: the great-circle distance between two coordinates.
package com.skobbler.ngx.util;

import com.skobbler.ngx.SKCoordinate;

public class SKGeoUtils {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private SKGeoUtils() {
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371000 m.
     */
    public static double calculateAirDistanceBetweenCoordinates(SKCoordinate from, SKCoordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double sinLat = Math.sin(dLat / 2);
        double sinLon = Math.sin(dLon / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
