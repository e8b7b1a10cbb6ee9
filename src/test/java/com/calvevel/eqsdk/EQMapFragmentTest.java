/*
 * Exercises EQMapFragment in MainActivity against an EQServer. It covers saved layers drawn on
 * open, polygons falling back to the layer colour and a centroid, and the layers dialog. It also
 * covers locations, drags and the location button moving the centre, touches dropping pins, search
 * results, errors with the server gone, the seat map, and LocationHistory's estimate. Map tests
 * call startApp, which resets the fragment's statics, saves the chosen layers, waits for the
 * config and clears the server log. They then call show, which lays the screen out and sets the
 * activity, holder and map fields the helpers read.
 */
package com.calvevel.eqsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevel.eqbeta.AppHost;
import com.calvevel.eqbeta.MainActivity;
import com.calvevel.eqserver.EQServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPolygon;
import com.skobbler.ngx.map.SKScreenPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EQMapFragmentTest {

    private EQServer platform;
    private MainActivity activity;
    private SKMapViewHolder holder;
    private SKMapSurfaceView map;

    @Test
    public void theSavedLayersAreDrawnWhenTheMapOpens() throws Exception {
        show(startApp(AppHost.server(), "Parking", "Food"));
        // Two lot icons and two food-stand icons.
        assertTrue(waitForAnnotations(4));

        // Both saved layers go out in one POI request.
        String poiRequest = logged("GetSearchPOI");
        assertTrue(poiRequest.contains("Parking") && poiRequest.contains("Food"));
        // the lots' icons at their annotationlocation, the food stands' at their points
        for (double[] place : new double[][] {{-122.33325, 47.598}, {-122.33025, 47.592},
                {-122.332, 47.5958}, {-122.3308, 47.5947}}) {
            SKAnnotation icon = annotationAt(place[0], place[1]);
            // Each icon must have its layer image loaded, not only a place.
            assertNotNull(((ImageView) icon.getAnnotationView().getView()
                    .findViewById(R.id.ImageViewOverlays)).getDrawable());
        }
        SKPolygon lot = polygonOf("parking-lot-a");
        // Four corners, with the first repeated to close the ring.
        assertEquals(5, lot.getNodes().size());
        // The fill comes from the data as RGBA fractions; the alpha 0x7f/255 is about 0.498.
        assertArrayEquals(new float[] {0x1E / 255f, 0x88 / 255f, 0xE5 / 255f, 0x7f / 255f}, lot.getColor(), 1e-6f);
    }

    @Test
    public void polygonsWithoutTheirOwnColourOrIconPlaceTakeTheLayersAndTheCentroid() throws Exception {
        // Loads the shared data file, relative to the working directory, so it can be edited
        // before serving.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/eqserver/eqserver-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject lotA = data.getAsJsonArray("pois").get(0).getAsJsonObject().getAsJsonObject("value").getAsJsonObject("properties");
        JsonObject lotB = data.getAsJsonArray("pois").get(1).getAsJsonObject().getAsJsonObject("value").getAsJsonObject("properties");
        // Lot A gets its own opaque colour; lot B loses its colour, alpha and icon place, so each
        // of these must fall back.
        lotA.addProperty("color", "#FF0000");
        lotA.addProperty("alpha", "1");
        lotB.remove("color");
        lotB.remove("alpha");
        lotB.remove("annotationlocation");
        // The edited copy goes to a temporary file that this server reads.
        File file = File.createTempFile("eqserver-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        EQServer other = new EQServer(0, AppHost.API_KEY, file.getPath());
        other.start();
        try {
            show(startApp(other, "Parking"));
            assertTrue(waitForAnnotations(2));

            assertArrayEquals(new float[] {1, 0, 0, 1}, polygonOf("parking-lot-a").getColor(), 1e-6f);
            // With its own colour, a polygon's outline matches its fill.
            assertArrayEquals(new float[] {1, 0, 0, 1}, polygonOf("parking-lot-a").getOutlineColor(), 1e-6f);
            float alpha = 0x7f / 255f;
            assertArrayEquals(new float[] {0x1E / 255f, 0x88 / 255f, 0xE5 / 255f, alpha}, polygonOf("parking-lot-b").getColor(), 1e-6f);
            // Without its own colour, lot B's outline alpha is the fill's plus 0.2: about 0.498 +
            // 0.2 = 0.698.
            assertEquals(alpha + 0.2f, polygonOf("parking-lot-b").getOutlineColor()[3], 1e-6f);
            // Lot A's icon keeps its given annotationlocation.
            assertNotNull(annotationAt(-122.33325, 47.598));
            // the vertex average of lot B's closed ring, its first corner counted twice
            assertNotNull(annotationAt(-122.3304, 47.5919));
        } finally {
            // Stopped even when an assertion fails, so this server doesn't outlive the test.
            other.stop();
        }
    }

    @Test
    public void theLayersDialogListsEveryLayerAndOkRedrawsOnlyTheCheckedOnes() throws Exception {
        show(startApp(AppHost.server(), "Food"));
        assertTrue(waitForAnnotations(2));

        // Cancel after a change leaves the selection and the map as they were
        ListView rows = openLayersDialog();
        // Four layers in this order, each with an icon, and only Food checked.
        assertEquals(4, rows.getChildCount());
        String[] names = {"Parking", "Food", "seat", "Merchandise"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.txtLayerName)).getText());
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.imgLayerIcon)).getDrawable());
            assertEquals(i == 1, checkBox(rows, i).isChecked());
        }
        // Cleared so the POI request found later is the one the OK press sends.
        platform.log.clear();
        checkBox(rows, 0).performClick();
        layersDialog().findViewById(R.id.mbtnCancel).performClick();
        AppHost.idle();
        assertFalse(layersDialog().isShowing());
        // Cancel leaves the saved selection as it was, with no Parking key written.
        assertEquals("{Food=true}", layerPrefs().getAll().toString());
        assertEquals(2, map.getAllAnnotations().size());

        rows = openLayersDialog();
        // The earlier click on Parking was dropped by Cancel.
        assertFalse(checkBox(rows, 0).isChecked());
        checkBox(rows, 0).performClick();
        checkBox(rows, 1).performClick();
        layersDialog().findViewById(R.id.mbtnOk).performClick();
        AppHost.idle();

        assertFalse(layersDialog().isShowing());
        // Only Parking is asked for now; each name in the query is followed by a comma.
        assertEquals("GET /api/User/GetSearchPOI?searchcategory=Parking,", logged("GetSearchPOI"));
        assertTrue(layerPrefs().getBoolean("Parking", false));
        // A default of true shows Food was written as false, not removed.
        assertFalse(layerPrefs().getBoolean("Food", true));
        // The two lot icons replace the two food stands.
        assertEquals(2, map.getAllAnnotations().size());
        assertNotNull(annotationAt(-122.33325, 47.598));
        assertNotNull(annotationAt(-122.33025, 47.592));
        assertNotNull(polygonOf("parking-lot-b"));
    }

    @Test
    public void fixesMoveThePositionAndTheCentreUntilAPanAndMyLocationFollowsAgain() throws Exception {
        show(startApp(AppHost.server()));
        // With no layers, this waits only for the layer list and an empty map.
        waitForAnnotations(0);

        // deliverLocation takes latitude first, while the wait helpers take longitude first.
        AppHost.deliverLocation(47.5950, -122.3320, 0, 0);
        assertTrue(waitForPosition(-122.3320, 47.5950));
        assertTrue(waitForCentre(-122.3320, 47.5950));

        // a drag: the place under the finger follows it, and the centre no longer follows the fixes
        SKCoordinate grabbed = map.pointToCoordinate(new SKScreenPoint(200, 300));
        long down = SystemClock.uptimeMillis();
        // A drag of 100 px right and 40 px down, in two moves.
        holder.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 300, 340, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 300, 340, 0));
        // The grabbed point must end under the finger at (300, 340), within half a pixel.
        assertEquals(300, map.coordinateToPoint(grabbed).getX(), 0.5);
        assertEquals(340, map.coordinateToPoint(grabbed).getY(), 0.5);
        SKCoordinate panned = map.getMapCenter();
        // After the pan, a new location moves the position marker but not the centre.
        AppHost.deliverLocation(47.5960, -122.3330, 0, 0);
        assertTrue(waitForPosition(-122.3330, 47.5960));
        assertTrue(same(map.getMapCenter(), panned.getLongitude(), panned.getLatitude()));

        // The button recentres at once on the newest location, and the next location is followed
        // again.
        activity.findViewById(R.id.btnLocation).performClick();
        assertTrue(same(map.getMapCenter(), -122.3330, 47.5960));
        AppHost.deliverLocation(47.5940, -122.3340, 0, 0);
        assertTrue(waitForPosition(-122.3340, 47.5940));
        assertTrue(waitForCentre(-122.3340, 47.5940));
    }

    @Test
    public void aLongPressDropsAPinATapShowsThePoiAndASingleTapClearsThem() throws Exception {
        show(startApp(AppHost.server(), "Food"));
        assertTrue(waitForAnnotations(2));
        // Centres on a known location, so the screen points below hit known places.
        AppHost.deliverLocation(47.5955, -122.3315, 0, 0);
        assertTrue(waitForCentre(-122.3315, 47.5955));

        SKCoordinate pressed = map.pointToCoordinate(new SKScreenPoint(60, 80));
        // A 700 ms hold counts as a long press and drops a pin at the pressed point.
        touch(60, 80, 700);
        assertEquals(View.VISIBLE, holder.getCalloutView().getVisibility());
        assertEquals("Dropped Pin", callout(R.id.txtName));
        // The pin reads latitude then longitude, to four places, formatted with the US locale.
        assertEquals(String.format(Locale.US, "%.4f, %.4f", pressed.getLatitude(), pressed.getLongitude()),
                callout(R.id.txtDescription));
        // The two food stands plus the pin.
        assertEquals(3, map.getAllAnnotations().size());

        // the foot button picks walking, and the next callout keeps it
        View car = holder.getCalloutView().findViewById(R.id.imgcar);
        View foot = holder.getCalloutView().findViewById(R.id.imgPedestrian);
        foot.performClick();
        // 0 means walking and 1 driving.
        assertEquals(0, fragment().isCarModeSelect);
        // The burger's screen point is computed from the current view, so the centre must first
        // settle on the location.
        assertTrue(waitForCentre(-122.3315, 47.5955));
        SKScreenPoint burger = map.coordinateToPoint(new SKCoordinate(-122.332, 47.5958));
        touch(burger.getX(), burger.getY(), 0);
        assertEquals("Burger Stand", callout(R.id.txtName));
        assertEquals("Burgers and fries, gate 3", callout(R.id.txtDescription));
        // The chosen mode's button is grey and the other white; the choice survives opening
        // another callout.
        assertEquals(0xFFA4A4A4, ((ColorDrawable) foot.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) car.getBackground()).getColor());
        car.performClick();
        assertEquals(1, fragment().isCarModeSelect);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) foot.getBackground()).getColor());

        assertTrue(waitForCentre(-122.3315, 47.5955));
        // A quick tap on an empty spot hides the callout and removes the pin, leaving the two
        // stands.
        touch(10, 400, 0);
        assertEquals(View.GONE, holder.getCalloutView().getVisibility());
        assertEquals(2, map.getAllAnnotations().size());
    }

    @Test
    public void searchFillsTheResultsAndDrawsThePickedPlatformResult() throws Exception {
        show(startApp(AppHost.server()));
        waitForAnnotations(0);
        AppHost.deliverLocation(47.5950, -122.3320, 0, 0);
        assertTrue(waitForPosition(-122.3320, 47.5950));

        Dialog results = search("T-Shirt");
        ListView nearby = (ListView) results.findViewById(R.id.listViewSearch);
        ListView rows = (ListView) results.findViewById(R.id.eqListViewSearch);
        // The nearby list holds only its placeholder; the platform list has the one match.
        assertEquals("No Result Found", nearby.getAdapter().getItem(0));
        assertEquals(1, rows.getChildCount());
        assertEquals("T-Shirts", ((TextView) rows.getChildAt(0).findViewById(R.id.mName)).getText());
        // Clicking the placeholder does nothing, so the dialog stays open.
        nearby.performItemClick(nearby.getChildAt(0), 0, 0);
        assertTrue(results.isShowing());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHost.idle();
        assertFalse(results.isShowing());
        // Picking a result closes the dialog and the search bar, then draws, centres on and
        // describes the result.
        assertEquals(View.GONE, activity.findViewById(com.calvevel.eqbeta.R.id.searchBar).getVisibility());
        assertNotNull(annotationAt(-122.3314, 47.5955));
        assertTrue(same(map.getMapCenter(), -122.3314, 47.5955));
        assertEquals("T-Shirts", callout(R.id.txtName));
        assertEquals("Event T-Shirts stand", callout(R.id.txtDescription));

        rows = (ListView) search("Lot B").findViewById(R.id.eqListViewSearch);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHost.idle();
        // search polygons are numbered by a running count of their points: lot B's five give 4
        assertEquals(5, map.getPolygon(4).getNodes().size());
        // Centred on lot B's vertex average, the same point its fallback icon uses.
        assertTrue(same(map.getMapCenter(), -122.3304, 47.5919));
        assertEquals("Parking Lot B", callout(R.id.txtName));

        // The count before the empty search, to show that clicking its placeholder row draws
        // nothing.
        int drawn = map.getAllAnnotations().size();
        results = search("zzz");
        rows = (ListView) results.findViewById(R.id.eqListViewSearch);
        // This placeholder reads "No Results Found", unlike the nearby list's "No Result Found".
        assertEquals("No Results Found", ((TextView) rows.getChildAt(0).findViewById(R.id.mName)).getText());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHost.idle();
        assertTrue(results.isShowing());
        assertEquals(drawn, map.getAllAnnotations().size());
    }

    @Test
    public void withThePlatformDownTheMapShowsItsErrors() throws Exception {
        EQServer other = new EQServer(0, AppHost.API_KEY, "stubs/eqserver/eqserver-data.json");
        other.start();
        // The config is fetched while the server runs; stopping it before show makes every map
        // request fail.
        ActivityController<MainActivity> app = startApp(other);
        other.stop();
        show(app);

        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Failed to retrieve map POIs".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        // The layers button fails too: a toast and no dialog.
        activity.findViewById(R.id.btnOverlay).performClick();
        AppHost.idle();
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        assertNull(layersDialog());

        // searchFor doesn't wait for a dialog, since none appears here.
        searchFor("T-Shirt");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Network Error - Try Again".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 15000));
    }

    @Test
    public void theSeatMapPlotsTheSeatAndHidesTheLayersButtonAndTheSearchIcon() throws Exception {
        show(startApp(AppHost.server()));
        assertTrue(searchIconShown());
        // Kept to check that its estimator thread ends once it is replaced.
        EQMapFragment replaced = fragment();
        assertTrue(replaced.locationEstimaterThread.isAlive());
        EQLocationReceiver receiver = new EQLocationReceiver();
        receiver.setReceiver(activity);
        // newInstance takes latitude first, while the seat annotation is looked up longitude
        // first.
        activity.getFragmentManager().beginTransaction().replace(com.calvevel.eqbeta.R.id.container,
                EQMapFragment.newInstance(47.5952, -122.3316, receiver)).commit();
        AppHost.idle();
        map = ((SKMapViewHolder) activity.findViewById(R.id.map_surface_holder)).getMapSurfaceView();

        // the replaced map lets its estimator and its layers dialog receiver go
        replaced.locationEstimaterThread.join(2000);
        assertFalse(replaced.locationEstimaterThread.isAlive());
        // Exactly one logged line after this broadcast means only one dialog-events receiver
        // answered it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(EQMapLayerDialog.Broadcasts.FocusChanged));
        AppHost.idle();
        int received = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            received += item.msg != null && item.msg.startsWith("dialogEventsReceiver") ? 1 : 0;
        }
        assertEquals(1, received);

        // Only the seat is drawn.
        assertTrue(waitForAnnotations(1));
        SKAnnotation seat = annotationAt(-122.3316, 47.5952);
        assertNotNull(((ImageView) seat.getAnnotationView().getView()
                .findViewById(R.id.ImageViewOverlays)).getDrawable());
        // no layer is selected, so no POIs are asked for
        assertNull(logged("GetSearchPOI"));
        // The seat map hides the layers button and the search menu item.
        assertEquals(View.GONE, activity.findViewById(R.id.btnOverlay).getVisibility());
        assertFalse(searchIconShown());
    }

    @Test
    public void theEstimateCarriesTheNewestFixAlongItsBearingBySpeed() {
        LocationHistory history = new LocationHistory();
        // An empty history has no estimate.
        assertNull(history.estimateCurrentLocation());
        Location fix = new Location("gps");
        fix.setLatitude(47.595);
        fix.setLongitude(-122.332);
        fix.setTime(System.currentTimeMillis() - 2000);
        history.add(fix);
        // A location without speed is not moved: the estimate is the location itself.
        assertEquals(0, fix.distanceTo(history.estimateCurrentLocation()), 1e-3);

        // Same place and time as the first, now moving at 10 m/s on bearing 90.
        Location moving = new Location(fix);
        moving.setSpeed(10);
        moving.setBearing(90);
        history.add(moving);
        Location estimate = history.estimateCurrentLocation();
        // Two seconds at 10 m/s carries the estimate about 20 m due east; the 1 m tolerance allows
        // for the test's own running time.
        assertEquals(20, fix.distanceTo(estimate), 1);
        assertEquals(90, fix.bearingTo(estimate), 1);
    }

    /**
     * A fresh process with these layers saved as selected: the app started, its services started
     * by the host, and the config in, before the screen is laid out.
     */
    private ActivityController<MainActivity> startApp(EQServer server, String... selectedLayers) throws Exception {
        // Clears the private static cached layer list, so this test fetches its own.
        Field layers = EQMapFragment.class.getDeclaredField("overlayResponse");
        layers.setAccessible(true);
        layers.set(null, null);
        // Clears static POI and navigation state that another test may have set.
        EQMapFragment.mPoiName = null;
        EQMapFragment.mNavigationFlag = false;
        platform = server;
        AppHost host = new AppHost();
        // Set before the activity exists, so the config request goes to this server.
        EQSettings.getInstance().setApiUrl(server.baseUrl());
        // Clears the saved layer choices, then saves each given name as selected; no names means
        // no layer.
        SharedPreferences.Editor editor = layerPrefs().edit().clear();
        for (String name : selectedLayers) {
            editor.putBoolean(name, true);
        }
        editor.commit();
        // Only created: the screen isn't started or laid out until show.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
        host.startRequestedServices();
        // Waits up to 20000 ms for the config to supply the API base URL.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EQSettings.getInstance().getApiBaseUrl() != null;
            }
        }, 20000));
        // Drops the startup requests, so logged() sees only what showing the screen causes.
        platform.log.clear();
        return app;
    }

    private void show(ActivityController<MainActivity> app) {
        // Runs the rest of the lifecycle up to a visible window, then caches the map views for the
        // helpers.
        activity = app.start().postCreate(null).resume().visible().get();
        holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);
        map = holder.getMapSurfaceView();
    }

    private EQMapFragment fragment() {
        return (EQMapFragment) activity.getFragmentManager().findFragmentById(com.calvevel.eqbeta.R.id.container);
    }

    private static SharedPreferences layerPrefs() {
        return AppHost.app().getSharedPreferences(EQMapFragment.CustomPOIPREFERENCES, Context.MODE_PRIVATE);
    }

    private String logged(String text) {
        // Scans while holding the log's own lock and returns the first line containing the text,
        // or null.
        synchronized (platform.log) {
            for (String line : platform.log) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Waits for the layer list, then for this many annotations on the map. */
    private boolean waitForAnnotations(final int n) throws Exception {
        return AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Requiring GetLayers first stops a map that is empty before the layers load from
                // passing a wait for 0.
                return logged("GetLayers") != null && map.getAllAnnotations().size() == n;
            }
        }, 20000);
    }

    private boolean waitForPosition(final double lon, final double lat) throws Exception {
        return AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return same(map.getCurrentPosition(), lon, lat);
            }
        }, 5000);
    }

    private boolean waitForCentre(final double lon, final double lat) throws Exception {
        return AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return same(map.getMapCenter(), lon, lat);
            }
        }, 5000);
    }

    private static boolean same(SKCoordinate c, double lon, double lat) {
        // Equal within 1e-7 degrees on both axes; a null coordinate never matches.
        return c != null && Math.abs(c.getLongitude() - lon) < 1e-7 && Math.abs(c.getLatitude() - lat) < 1e-7;
    }

    private SKAnnotation annotationAt(double lon, double lat) {
        for (SKAnnotation annotation : map.getAllAnnotations()) {
            // Returns the first annotation at that place, or null.
            if (same(annotation.getLocation(), lon, lat)) {
                return annotation;
            }
        }
        return null;
    }

    private SKPolygon polygonOf(String poiId) {
        // The fragment's map from POI id to polygon id picks the polygon.
        return map.getPolygon(fragment().hashPoiIdOverlayId.get(poiId));
    }

    /** A finger down and up on the map after holdMs; then the time a single tap needs to count. */
    private void touch(float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for holdMs lets the long-press timer fire when the hold is long
        // enough.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        holder.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private String callout(int id) {
        return ((TextView) holder.getCalloutView().findViewById(id)).getText().toString();
    }

    private static Dialog layersDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the first layers dialog ever shown, even a dismissed one, so callers check
            // isShowing themselves.
            if (dialog instanceof EQMapLayerDialog) {
                return dialog;
            }
        }
        return null;
    }

    /** Opens the layers dialog, checks its spinner, and gives it focus as the window manager would. */
    private ListView openLayersDialog() throws Exception {
        activity.findViewById(R.id.btnOverlay).performClick();
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return layersDialog() != null && layersDialog().isShowing();
            }
        }, 5000));
        Dialog spinner = null;
        // The last progress dialog shown is taken as the layers dialog's loading spinner.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                spinner = dialog;
            }
        }
        assertTrue(spinner.isShowing());
        // Focus makes the dialog hide its spinner and show its list.
        layersDialog().onWindowFocusChanged(true);
        AppHost.idle();
        assertFalse(spinner.isShowing());
        ListView rows = (ListView) layersDialog().findViewById(R.id.listviewData);
        assertEquals(View.VISIBLE, rows.getVisibility());
        return rows;
    }

    private static CheckBox checkBox(ListView rows, int i) {
        return (CheckBox) rows.getChildAt(i).findViewById(R.id.chkLayer);
    }

    private void searchFor(String term) {
        // Opens the search bar through the menu handler, types the term and presses search,
        // without waiting.
        activity.onOptionsItemSelected(new RoboMenuItem(com.calvevel.eqbeta.R.id.action_search));
        ((EditText) activity.findViewById(com.calvevel.eqbeta.R.id.edtSearch)).setText(term);
        activity.findViewById(com.calvevel.eqbeta.R.id.btnSearch).performClick();
    }

    /** Searches from the app's search entry and waits for the results dialog. */
    private Dialog search(String term) throws Exception {
        searchFor(term);
        final Dialog[] shown = new Dialog[1];
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the newest dialog until it is showing and holds the result list.
                shown[0] = ShadowDialog.getLatestDialog();
                return shown[0] != null && shown[0].isShowing() && shown[0].findViewById(R.id.eqListViewSearch) != null;
            }
        }, 15000));
        return shown[0];
    }

    private boolean searchIconShown() {
        // Fills a fresh menu through the activity to read the search item's current visibility.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(com.calvevel.eqbeta.R.id.action_search).isVisible();
    }
}
