// Stand-in for the map SDK's SKAnnotation: keeps in memory a marker's id, location, type, minimum
// zoom level and view.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Plain mutable holder: the constructor sets only the id, leaving location and view null and zoom
 * level and type 0, unchecked.
 */
public class SKAnnotation {

    private int uniqueID;
    private SKCoordinate location;
    private int mininumZoomLevel;
    private int annotationType;
    private SKAnnotationView annotationView;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public int getMininumZoomLevel() {
        return mininumZoomLevel;
    }

    public void setMininumZoomLevel(int mininumZoomLevel) {
        this.mininumZoomLevel = mininumZoomLevel;
    }

    public int getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(int annotationType) {
        this.annotationType = annotationType;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
