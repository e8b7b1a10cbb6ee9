// Stand-in for the map SDK's SKCalloutView: a frame holding the app's custom view, shown above a
// coordinate by showAtLocation and hidden by hide. The holder places it over the coordinate.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

public class SKCalloutView extends FrameLayout {

    private int verticalOffset;
    private SKCoordinate location;

    SKCalloutView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public void setCustomView(View customView) {
        removeAllViews();
        ViewParent parent = customView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(customView);
        }
        addView(customView);
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void showAtLocation(SKCoordinate location, boolean animated) {
        this.location = new SKCoordinate(location.getLongitude(), location.getLatitude());
        setVisibility(View.VISIBLE);
        requestLayout();
    }

    SKCoordinate getLocation() {
        return location;
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
