// Stand-in for the map SDK's SKMapSettings: keeps in memory the display mode, camera and compass
// settings the app gives the map.
package com.skobbler.ngx.map;

/**
 * Only stores values in volatile fields, applying none: defaults are 2D mode, compass at (0, 0),
 * inertia panning on, others off or null.
 */
public class SKMapSettings {

    public enum SKMapDisplayMode {
        MODE_2D,
        MODE_3D
    }

    private volatile SKMapDisplayMode mapDisplayMode = SKMapDisplayMode.MODE_2D;
    private volatile SK3DCameraSettings cameraSettings;
    private volatile SKScreenPoint compassPosition = new SKScreenPoint(0, 0);
    private volatile boolean compassShown;
    private volatile boolean inertiaPanningEnabled = true;
    private volatile boolean mapPoiIconsShown;

    SKMapSettings() {
    }

    public SKMapDisplayMode getMapDisplayMode() {
        return mapDisplayMode;
    }

    public void setMapDisplayMode(SKMapDisplayMode mapDisplayMode) {
        this.mapDisplayMode = mapDisplayMode;
    }

    public void setCameraSettings(SK3DCameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }

    public SKScreenPoint getCompassPosition() {
        return compassPosition;
    }

    public void setCompassPosition(SKScreenPoint compassPosition) {
        this.compassPosition = compassPosition;
    }

    public void setCompassShown(boolean compassShown) {
        this.compassShown = compassShown;
    }

    public void setInertiaPanningEnabled(boolean inertiaPanningEnabled) {
        this.inertiaPanningEnabled = inertiaPanningEnabled;
    }

    public void setMapPoiIconsShown(boolean mapPoiIconsShown) {
        this.mapPoiIconsShown = mapPoiIconsShown;
    }
}
