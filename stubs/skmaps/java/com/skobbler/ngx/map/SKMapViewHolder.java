// Stand-in for the map SDK's SKMapViewHolder: the layout's map view. It holds the surface view,
// the scale view and the callout view as children. Once it has been laid out with a non-zero size
// and has a listener, it posts onSurfaceCreated, once. Touches go through a GestureDetector: a
// single tap within 40 px of an annotation selects the nearest one, any other single tap, a long
// press and a double tap are passed on with their point, and a drag moves the map centre with the
// finger and reports onActionPan.
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

/**
 * Only one-finger gestures are handled here, unlike the SDK's map view, which also zooms with a
 * pinch and rotates with two fingers. A drag pans through the surface view's projection, which
 * ignores map heading, so a rotated map would not follow the finger.
 */
public class SKMapViewHolder extends FrameLayout {

    private static final float ANNOTATION_HIT_RADIUS_PX = 40f;

    private final SKMapSurfaceView mapSurfaceView;
    private final SKMapScaleView scaleView;
    private final SKCalloutView calloutView;
    private final GestureDetector gestureDetector;

    private SKMapSurfaceListener listener;
    private boolean laidOut;
    private boolean surfaceCreatedPosted;
    private int[] scaleViewPosition = new int[4];

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context);
        scaleView = new SKMapScaleView(context);
        scaleView.setVisibility(View.GONE);
        calloutView = new SKCalloutView(context);
        addView(mapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scaleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(calloutView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener == null) {
                    return true;
                }
                SKScreenPoint point = toSurfacePoint(e);
                SKAnnotation annotation = findAnnotationAt(point);
                if (annotation != null) {
                    listener.onAnnotationSelected(annotation);
                } else {
                    listener.onSingleTap(point);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.onLongPress(toSurfacePoint(e));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                SKScreenPoint centre = mapSurfaceView.coordinateToPoint(mapSurfaceView.getMapCenter());
                mapSurfaceView.centerMapOnPosition(mapSurfaceView.pointToCoordinate(
                        new SKScreenPoint(centre.getX() + distanceX, centre.getY() + distanceY)));
                if (listener != null) {
                    listener.onActionPan();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap(toSurfacePoint(e));
                }
                return true;
            }
        });
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    public SKMapScaleView getScaleView() {
        return scaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The four values are only stored and never read, so the scale view stays where the frame
     * layout puts it. The SDK's holder places its scale view by these values.
     */
    public void setScaleViewPosition(int first, int second, int third, int fourth) {
        scaleViewPosition = new int[] {first, second, third, fourth};
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
        postSurfaceCreatedIfReady();
    }

    /**
     * Nothing renders, so there is nothing to pause.
     */
    public void onPause() {
    }

    /**
     * Nothing renders, so there is nothing to resume.
     */
    public void onResume() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeCallout();
        if (getWidth() > 0 && getHeight() > 0) {
            laidOut = true;
            postSurfaceCreatedIfReady();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void postSurfaceCreatedIfReady() {
        if (!laidOut || listener == null || surfaceCreatedPosted) {
            return;
        }
        surfaceCreatedPosted = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSurfaceCreated(SKMapViewHolder.this);
            }
        });
    }

    /**
     * Puts the callout's bottom centre the vertical offset above its coordinate's point.
     */
    private void placeCallout() {
        SKCoordinate location = calloutView.getLocation();
        if (calloutView.getVisibility() == View.GONE || location == null) {
            return;
        }
        SKScreenPoint point = mapSurfaceView.coordinateToPoint(location);
        int width = calloutView.getMeasuredWidth();
        int height = calloutView.getMeasuredHeight();
        int calloutLeft = mapSurfaceView.getLeft() + Math.round(point.getX()) - width / 2;
        int calloutTop = mapSurfaceView.getTop() + Math.round(point.getY())
                - calloutView.getVerticalOffset() - height;
        calloutView.layout(calloutLeft, calloutTop, calloutLeft + width, calloutTop + height);
    }

    private SKScreenPoint toSurfacePoint(MotionEvent event) {
        return new SKScreenPoint(event.getX() - mapSurfaceView.getLeft(),
                event.getY() - mapSurfaceView.getTop());
    }

    /**
     * The annotation whose projected location is nearest the point, if within 40 px.
     */
    private SKAnnotation findAnnotationAt(SKScreenPoint point) {
        SKAnnotation nearest = null;
        double nearestDistance = ANNOTATION_HIT_RADIUS_PX;
        for (SKAnnotation annotation : mapSurfaceView.getAllAnnotations()) {
            if (annotation.getLocation() == null) {
                continue;
            }
            SKScreenPoint annotationPoint = mapSurfaceView.coordinateToPoint(annotation.getLocation());
            double distance = Math.hypot(annotationPoint.getX() - point.getX(),
                    annotationPoint.getY() - point.getY());
            if (distance <= nearestDistance) {
                nearest = annotation;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
