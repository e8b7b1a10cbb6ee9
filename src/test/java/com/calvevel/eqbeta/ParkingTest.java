/*
 * Drives the parking layer end to end through the map screen. Once the config is loaded, switching
 * Parking on must fetch its POIs and open the parking updates socket. Capacity and ETA values
 * pushed by the server must then show on a lot's annotation and callout. Pausing must close the
 * socket until resume, and switching Parking off must close it again. Each server-log check starts
 * at a log size taken just before its action, so lines from earlier steps can't match.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {

    private MainActivity activity;

    @Test
    public void theParkingLayerKeepsASocketWhoseUpdatesReachItsPOIs() throws Exception {
        AppHost host = new AppHost();
        // Taken before startup, so later checks also cover the config and layer requests.
        int from = AppHost.server().log.size();
        activity = host.startAppWithConfig();
        // a map opened once the config is in loads its layers
        shadowOf(activity).clickMenuItem(R.id.action_map);
        AppHost.idle();
        assertNotNull(AppHost.serverLine(from, "GET /api/User/GetLayers", 10000));
        final SKMapViewHolder holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);

        toggleParkingLayer();
        assertNotNull(AppHost.serverLine(from, "GET /api/User/GetSearchPOI?searchcategory=Parking,", 10000));
        assertNotNull(AppHost.serverLine(from, "WS-OPEN /routing/parking/updates", 10000));
        // Lot A gets capacity 42 over the socket; the wait polls until its annotation label shows
        // it.
        AppHost.server().pushParking("parking-lot-a", 42);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "42".equals(capacity(holder, "parking-lot-a"));
            }
        }, 10000));
        // Lot B's annotation exists but its label stays empty; an undrawn lot would give null and
        // fail here too.
        assertEquals("", capacity(holder, "parking-lot-b"));

        // The ETA must read "2 min": taken as milliseconds, 125000 is 2 min 5 s, so only whole
        // minutes are shown.
        AppHost.server().pushEta("parking-lot-b", 125000);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView eta = (TextView) holder.getCalloutView().findViewById(R.id.etaText);
                return holder.getCalloutView().getVisibility() == View.VISIBLE && eta != null
                        && "2 min".equals(eta.getText().toString());
            }
        }, 10000));

        // a paused map lets its socket go until it resumes
        int paused = AppHost.server().log.size();
        host.app.pause();
        assertNotNull(AppHost.serverLine(paused, "WS-CLOSE /routing/parking/updates by client", 10000));
        // While paused, no reopen may appear within 6000 ms.
        assertNull(AppHost.serverLine(paused, "WS-OPEN /routing/parking/updates", 6000));
        host.app.resume();
        assertNotNull(AppHost.serverLine(paused, "WS-OPEN /routing/parking/updates", 10000));

        // A new mark, so the closing below can't be matched by the close logged during the pause.
        int open = AppHost.server().log.size();
        toggleParkingLayer();
        assertNotNull(AppHost.serverLine(open, "WS-CLOSE /routing/parking/updates by client", 10000));
    }

    /** Opens the layers dialog from the map, flips the Parking box and presses OK. */
    private void toggleParkingLayer() throws Exception {
        activity.findViewById(R.id.btnOverlay).performClick();
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return layersDialog() != null;
            }
        }, 5000));
        Dialog dialog = layersDialog();
        // Focus is given by hand, as a window manager would; the rows are read only after this and
        // an idle pass.
        dialog.onWindowFocusChanged(true);
        AppHost.idle();
        ListView list = (ListView) dialog.findViewById(R.id.listviewData);
        // Clicks the box of every row named Parking, which flips it, so a first call turns the
        // layer on and a second turns it off.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Parking".equals(((TextView) list.getChildAt(i).findViewById(R.id.txtLayerName)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.chkLayer).performClick();
            }
        }
        // OK applies the change; the idle lets the POI fetch or the socket close begin.
        dialog.findViewById(R.id.mbtnOk).performClick();
        AppHost.idle();
    }

    private static Dialog layersDialog() {
        // Returns the first showing dialog that holds the layer list, or null while none is up,
        // which the wait above polls for.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.listviewData) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static SKAnnotation annotation(SKMapViewHolder holder, String poiId) {
        for (SKAnnotation annotation : holder.getMapSurfaceView().getAllAnnotations()) {
            // Annotations are matched by the hashCode of the POI id; the first match is returned.
            if (annotation.getUniqueID() == poiId.hashCode()) {
                return annotation;
            }
        }
        return null;
    }

    private static String capacity(SKMapViewHolder holder, String poiId) {
        SKAnnotation annotation = annotation(holder, poiId);
        // Null when the lot isn't drawn or has no custom view yet, so the waits keep polling.
        if (annotation == null || annotation.getAnnotationView() == null) {
            return null;
        }
        return ((TextView) annotation.getAnnotationView().getView().findViewById(R.id.capacity)).getText().toString();
    }
}
