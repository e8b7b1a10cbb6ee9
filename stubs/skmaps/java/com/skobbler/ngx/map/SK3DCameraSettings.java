// Stand-in for the map SDK's SK3DCameraSettings: keeps in memory the camera distance and centre.
package com.skobbler.ngx.map;

public class SK3DCameraSettings {

    private float distance;
    private float center;

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setCenter(float center) {
        this.center = center;
    }
}
