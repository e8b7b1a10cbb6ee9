package com.calvevel.eqsdk;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estimates over the config's "location-activate" GeoJSON features: Polygons (rings of [lon, lat])
 * and Points, each active while properties start <= now <= stop (epoch seconds, a missing stop
 * open-ended). Both estimates are -1 when no feature is active.
 */
public class EQRegion {

    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final double WALKING_SPEED_MPS = 1.4;

    /**
     * 0 inside an active region, else the seconds to the nearest one at the fix's speed (walking
     * speed when the fix has none), rounded up.
     */
    public static long getEstimatedSecondsToNearestActiveRegion(JSONArray features, Location location) {
        double meters = metersToNearestActiveRegion(features, location);
        if (meters < 0) {
            return -1;
        }
        double speed = location.hasSpeed() && location.getSpeed() > 0 ? location.getSpeed() : WALKING_SPEED_MPS;
        return (long) Math.ceil(meters / speed);
    }

    /**
     * 0 inside an active polygon or within the fix's accuracy of an active point, else the metres
     * to the nearest active feature.
     */
    public static long getMetersToNearestActivRegion(JSONArray features, Location location) {
        double meters = metersToNearestActiveRegion(features, location);
        return meters < 0 ? -1 : (long) Math.ceil(meters);
    }

    private static double metersToNearestActiveRegion(JSONArray features, Location location) {
        double nearest = -1;
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            JSONObject properties = feature == null ? null : feature.optJSONObject("properties");
            JSONObject geometry = feature == null ? null : feature.optJSONObject("geometry");
            if (properties == null || geometry == null || properties.optLong("start") > now
                    || (properties.has("stop") && properties.optLong("stop") < now)) {
                continue;
            }
            double meters = -1;
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            if ("Point".equalsIgnoreCase(geometry.optString("type")) && coordinates != null) {
                double[] xy = toMeters(coordinates, location);
                meters = Math.max(0, Math.hypot(xy[0], xy[1]) - location.getAccuracy());
            } else if ("Polygon".equalsIgnoreCase(geometry.optString("type")) && coordinates != null) {
                meters = metersToPolygon(coordinates.optJSONArray(0), location);
            }
            if (meters >= 0 && (nearest < 0 || meters < nearest)) {
                nearest = meters;
            }
        }
        return nearest;
    }

    /**
     * 0 inside the ring, else the distance to its nearest edge; -1 for a ring without points.
     */
    private static double metersToPolygon(JSONArray ring, Location location) {
        if (ring == null || ring.length() == 0) {
            return -1;
        }
        boolean inside = false;
        double nearest = Double.MAX_VALUE;
        double[] a = toMeters(ring.optJSONArray(ring.length() - 1), location);
        for (int i = 0; i < ring.length(); i++) {
            double[] b = toMeters(ring.optJSONArray(i), location);
            if ((a[1] > 0) != (b[1] > 0) && 0 < a[0] + (0 - a[1]) * (b[0] - a[0]) / (b[1] - a[1])) {
                inside = !inside;
            }
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / lengthSquared));
            nearest = Math.min(nearest, Math.hypot(a[0] + t * dx, a[1] + t * dy));
            a = b;
        }
        return inside ? 0 : nearest;
    }

    /**
     * A [lon, lat] position as metres east and north of the location (equirectangular, fine at
     * event scale).
     */
    private static double[] toMeters(JSONArray lonLat, Location location) {
        double metersPerDegree = Math.toRadians(1) * EARTH_RADIUS_METERS;
        double x = (lonLat.optDouble(0) - location.getLongitude()) * metersPerDegree
                * Math.cos(Math.toRadians(location.getLatitude()));
        double y = (lonLat.optDouble(1) - location.getLatitude()) * metersPerDegree;
        return new double[]{x, y};
    }
}
