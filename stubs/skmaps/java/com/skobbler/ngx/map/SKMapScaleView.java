// Stand-in for the map SDK's SKMapScaleView: an empty view keeping in memory its colour, fade-out
// and distance unit settings.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKMaps;

public class SKMapScaleView extends View {

    private int lighterColor;
    private boolean fadeOutEnabled;
    private SKMaps.SKDistanceUnitType distanceUnit;

    SKMapScaleView(Context context) {
        super(context);
    }

    public void setLighterColor(int lighterColor) {
        this.lighterColor = lighterColor;
    }

    public void setFadeOutEnabled(boolean fadeOutEnabled) {
        this.fadeOutEnabled = fadeOutEnabled;
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
}
