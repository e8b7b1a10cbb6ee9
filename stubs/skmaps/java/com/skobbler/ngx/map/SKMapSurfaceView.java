// Stand-in for the map SDK's SKMapSurfaceView. Nothing is rendered: the view keeps in memory the
// annotations, polygons and polylines the app adds, the map centre, zoom and heading, and the
// current position. Screen points and coordinates are related by a simple projection around the
// centre (Web-Mercator scale at the zoom level, map heading ignored). Every method that stores a
// value may be called from any thread: it only stores, under a lock.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SKMapSurfaceView extends View {

    private static final double EARTH_RADIUS_METERS = 6378137.0;
    private static final double METERS_PER_PIXEL_AT_ZOOM_0 = 156543.03;
    private static final double MAX_LATITUDE = 85.05112878;

    private final Object lock = new Object();
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<Integer, SKAnnotation>();
    private final Map<Integer, SKPolygon> polygons = new LinkedHashMap<Integer, SKPolygon>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<Integer, SKPolyline>();

    private double centerLongitude;
    private double centerLatitude;
    private float zoomLevel = 1f;
    private float mapHeading;
    private SKCoordinate currentPosition;
    private float currentPositionAccuracy;
    private boolean accuracyCircleShown;
    private boolean headingIndicatorShown;

    SKMapSurfaceView(Context context) {
        super(context);
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    /**
     * Adding an annotation whose unique id is already on the map replaces the earlier one.
     */
    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        synchronized (lock) {
            annotations.put(annotation.getUniqueID(), annotation);
        }
    }

    public void deleteAnnotation(int uniqueID) {
        synchronized (lock) {
            annotations.remove(uniqueID);
        }
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        synchronized (lock) {
            annotations.clear();
        }
    }

    /**
     * The annotations added and not deleted, in the order they were first added.
     */
    public List<SKAnnotation> getAllAnnotations() {
        synchronized (lock) {
            return new ArrayList<SKAnnotation>(annotations.values());
        }
    }

    public void addPolygon(SKPolygon polygon) {
        synchronized (lock) {
            polygons.put(polygon.getIdentifier(), polygon);
        }
    }

    public SKPolygon getPolygon(int identifier) {
        synchronized (lock) {
            return polygons.get(identifier);
        }
    }

    public void addPolyline(SKPolyline polyline) {
        synchronized (lock) {
            polylines.put(polyline.getIdentifier(), polyline);
        }
    }

    public SKPolyline getPolyline(int identifier) {
        synchronized (lock) {
            return polylines.get(identifier);
        }
    }

    /**
     * Removes the polygon and the polyline with this identifier.
     */
    public void clearOverlay(int identifier) {
        synchronized (lock) {
            polygons.remove(identifier);
            polylines.remove(identifier);
        }
    }

    public void clearAllOverlays() {
        synchronized (lock) {
            polygons.clear();
            polylines.clear();
        }
    }

    public SKCoordinate getMapCenter() {
        synchronized (lock) {
            return new SKCoordinate(centerLongitude, centerLatitude);
        }
    }

    /**
     * A null coordinate is ignored.
     */
    public void centerMapOnPosition(SKCoordinate coordinate) {
        if (coordinate == null) {
            return;
        }
        synchronized (lock) {
            centerLongitude = coordinate.getLongitude();
            centerLatitude = coordinate.getLatitude();
        }
    }

    /**
     * Moves at once; there is no animation. A null coordinate is ignored.
     */
    public void centerMapOnPositionSmooth(SKCoordinate coordinate, int durationMillis) {
        centerMapOnPosition(coordinate);
    }

    public float getZoomLevel() {
        synchronized (lock) {
            return zoomLevel;
        }
    }

    /**
     * Zooms at once; there is no animation.
     */
    public void setZoomSmooth(float zoomLevel, int durationMillis) {
        synchronized (lock) {
            this.zoomLevel = zoomLevel;
        }
    }

    /**
     * One zoom level in, keeping the coordinate under the point where it is on screen.
     */
    public void zoomInAt(SKScreenPoint point) {
        synchronized (lock) {
            SKCoordinate fixed = pointToCoordinate(point);
            centerLongitude = fixed.getLongitude() + (centerLongitude - fixed.getLongitude()) / 2;
            centerLatitude = fixed.getLatitude() + (centerLatitude - fixed.getLatitude()) / 2;
            zoomLevel = zoomLevel + 1;
        }
    }

    public float getMapHeading() {
        synchronized (lock) {
            return mapHeading;
        }
    }

    public void setMapHeading(float heading, boolean animated) {
        synchronized (lock) {
            mapHeading = heading;
        }
    }

    /**
     * Keeps a copy of the coordinate, so the caller may go on changing its own object.
     */
    public void setPositionAsCurrent(SKCoordinate coordinate, float accuracy, boolean animated) {
        synchronized (lock) {
            currentPosition = coordinate == null
                    ? null : new SKCoordinate(coordinate.getLongitude(), coordinate.getLatitude());
            currentPositionAccuracy = accuracy;
        }
    }

    /**
     * The coordinate last given to setPositionAsCurrent, or null.
     */
    public SKCoordinate getCurrentPosition() {
        synchronized (lock) {
            return currentPosition == null
                    ? null : new SKCoordinate(currentPosition.getLongitude(), currentPosition.getLatitude());
        }
    }

    public void showAccuracyCircle(boolean show) {
        synchronized (lock) {
            accuracyCircleShown = show;
        }
    }

    public void showHeadingIndicator(boolean show) {
        synchronized (lock) {
            headingIndicatorShown = show;
        }
    }

    /**
     * The coordinate at a point of this view: the view's centre shows the map centre, and one
     * pixel spans 156543.03 * cos(centre latitude) / 2^zoom metres, x growing east and y south.
     */
    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        synchronized (lock) {
            double latRad = Math.toRadians(clampLatitude(centerLatitude));
            double metersPerPixel = metersPerPixel(latRad);
            double east = (point.getX() - getWidth() / 2.0) * metersPerPixel;
            double north = (getHeight() / 2.0 - point.getY()) * metersPerPixel;
            double latitude = centerLatitude + Math.toDegrees(north / EARTH_RADIUS_METERS);
            double longitude = centerLongitude
                    + Math.toDegrees(east / (EARTH_RADIUS_METERS * Math.cos(latRad)));
            return new SKCoordinate(longitude, latitude);
        }
    }

    /**
     * The point of this view showing a coordinate; the inverse of pointToCoordinate.
     */
    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        synchronized (lock) {
            double latRad = Math.toRadians(clampLatitude(centerLatitude));
            double metersPerPixel = metersPerPixel(latRad);
            double north = Math.toRadians(coordinate.getLatitude() - centerLatitude) * EARTH_RADIUS_METERS;
            double east = Math.toRadians(coordinate.getLongitude() - centerLongitude)
                    * EARTH_RADIUS_METERS * Math.cos(latRad);
            float x = (float) (getWidth() / 2.0 + east / metersPerPixel);
            float y = (float) (getHeight() / 2.0 - north / metersPerPixel);
            return new SKScreenPoint(x, y);
        }
    }

    private double metersPerPixel(double latRad) {
        return METERS_PER_PIXEL_AT_ZOOM_0 * Math.cos(latRad) / Math.pow(2, zoomLevel);
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }
}
