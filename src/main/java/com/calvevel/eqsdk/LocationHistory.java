package com.calvevel.eqsdk;

import android.location.Location;

import java.util.LinkedList;

/**
 * The latest location fixes, newest last, bounded to MAX_SIZE. Used from the main thread
 * (onLocationChanged) and the estimator thread, so every method is synchronized.
 */
public class LocationHistory {

    private static final int MAX_SIZE = 10;
    private static final double EARTH_RADIUS_METERS = 6371000;
    private final LinkedList<Location> fixes = new LinkedList<>();

    public synchronized void add(Location location) {
        fixes.add(location);
        if (fixes.size() > MAX_SIZE) {
            fixes.removeFirst();
        }
    }

    public synchronized Location getLast() {
        return fixes.isEmpty() ? null : fixes.getLast();
    }

    public synchronized int size() {
        return fixes.size();
    }

    public synchronized void clear() {
        fixes.clear();
    }

    /**
     * The newest fix carried forward along its bearing by its speed times the time since the fix;
     * a fix without speed stays put. Null when there is no fix.
     */
    public synchronized Location estimateCurrentLocation() {
        if (fixes.isEmpty()) {
            return null;
        }
        Location last = fixes.getLast();
        Location estimate = new Location(last);
        long elapsedMS = Math.max(0, System.currentTimeMillis() - last.getTime());
        if (last.hasSpeed() && last.getSpeed() > 0) {
            double distance = last.getSpeed() * elapsedMS / 1000.0 / EARTH_RADIUS_METERS;
            double bearing = Math.toRadians(last.getBearing());
            double lat1 = Math.toRadians(last.getLatitude());
            double lon1 = Math.toRadians(last.getLongitude());
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance)
                    + Math.cos(lat1) * Math.sin(distance) * Math.cos(bearing));
            double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(distance) * Math.cos(lat1),
                    Math.cos(distance) - Math.sin(lat1) * Math.sin(lat2));
            estimate.setLatitude(Math.toDegrees(lat2));
            estimate.setLongitude(Math.toDegrees(lon2));
        }
        return estimate;
    }
}
