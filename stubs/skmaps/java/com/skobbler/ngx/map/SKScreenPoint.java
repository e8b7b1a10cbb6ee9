// Stand-in for the map SDK's SKScreenPoint: a point in pixels on the map view.
package com.skobbler.ngx.map;

public class SKScreenPoint {

    private final float x;
    private final float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "SKScreenPoint(x=" + x + ", y=" + y + ")";
    }
}
