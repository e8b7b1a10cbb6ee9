// Stand-in for the map SDK's SKMapSurfaceListener: the map's callbacks to the app. The holder
// calls onSurfaceCreated, onSingleTap, onLongPress, onDoubleTap and onAnnotationSelected; nothing
// here calls the others.
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {

    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onSingleTap(SKScreenPoint point);

    void onLongPress(SKScreenPoint point);

    void onDoubleTap(SKScreenPoint point);

    void onAnnotationSelected(SKAnnotation annotation);

    void onObjectSelected(int id);

    void onInternetConnectionNeeded();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onRotateMap();

    void onActionPan();

    void onActionZoom();

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int id);

    void onGLInitializationError(String message);

    void onScreenshotReady(Bitmap screenshot);

    void onPOIClusterSelected(SKPOICluster cluster);

    void onMapPOISelected(SKMapPOI poi);
}
