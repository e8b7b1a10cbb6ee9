/*
 * Drives navigation on EQMapFragment from start to end. startMap launches MainActivity and waits
 * until the config has loaded and the map sits at zoom 16. Positions are then delivered through
 * AppHost, pins are dropped by long press, and the route requests that reach AppHost.server() are
 * read back from its log. The walk, reroute, cancel and arrival cases check banner texts, arrows,
 * panel visibility and display mode. Other cases call the route bookkeeping, nearest-segment
 * search, time and distance formatting and turn-arrow lookup directly, reaching private members by
 * reflection. activity and holder are shared state: startMap sets them, and the view, text and
 * surface helpers read them.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.eqsdk.EQMapFragment;
import com.calvevel.eqsdk.EQSettings;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * SKCoordinate takes longitude first, so PIN lies at latitude 47.5950 and longitude -122.3300,
     * which is why route requests to it contain point=47.595,-122.33.
     */
    private static final SKCoordinate PIN = new SKCoordinate(-122.3300, 47.5950);
    private static final SKCoordinate B = new SKCoordinate(-122.3343, 47.5960);
    /**
     * Both are set by startMap, and holder is looked up again whenever the map fragment is
     * replaced; view, text and surface need them set first.
     */
    private MainActivity activity;
    private SKMapViewHolder holder;

    @Test
    public void aWalkFollowsTheRouteReroutesAndEndsAtTheDestination() throws Exception {
        EQMapFragment map = startMap();
        dropPinWithPositionAt(map, 47.5930, -122.3330);
        // Every banner change is recorded here, so a short-lived text such as the rerouting notice
        // can be checked after the banner has moved on.
        final List<String> banner = new ArrayList<>();
        ((TextView) view(R.id.textDirectionText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                banner.add(s.toString());
            }
        });
        // Pedestrian mode is chosen before navigating, so the route request below asks for
        // vehicle=foot.
        view(R.id.imgPedestrian).performClick();
        view(R.id.imgNavigation).performClick();
        waitForText(R.id.textDirectionText, "Turn left onto 4th Ave S");

        // Doubles are printed without trailing zeros (47.5930 appears as 47.593). The first
        // request carries no heading parameter, unlike the reroute request below, which is sent
        // after a position with heading 45.
        String request = AppHost.server().awaitLog("GET /route?point=47.593,-122.333&point=47.59", 0);
        assertTrue(request, request.endsWith("&type=json&vehicle=foot&points_encoded=false"));
        assertEquals(R.drawable.left, shadowOf(((ImageView) view(R.id.imgNavigationDirection)).getDrawable()).getCreatedFromResId());
        // At the start, the next turn is 0.2mi away and the whole route has 0.3mi and 5 min left;
        // the arrival time is shown as a 12-hour clock.
        assertEquals("0.2mi", text(R.id.textDirectionDigit));
        assertEquals("5 min", text(R.id.txtTimeRemaining));
        assertEquals("0.3mi", text(R.id.txtDistanceRemaining));
        assertTrue(text(R.id.txtArrivalTime).matches("\\d\\d:\\d\\d [AP]M"));
        // While navigating, the route line is on the surface under id 98765, the overlay button
        // and callout are hidden, the bottom panel shows, the action bar is hidden and the map is
        // in 3D.
        assertNotNull(surface().getPolyline(98765));
        assertEquals(View.GONE, view(R.id.btnOverlay).getVisibility());
        assertEquals(View.GONE, holder.getCalloutView().getVisibility());
        assertEquals(View.VISIBLE, view(R.id.navigationBottom).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(SKMapSettings.SKMapDisplayMode.MODE_3D, surface().getMapSettings().getMapDisplayMode());

        // Moving east along the first leg (heading 90) counts the banner down to the turn, in
        // feet.
        AppHost.deliverLocation(47.5930, -122.3315, 0, 90);
        waitForText(R.id.textDirectionDigit, "400ft");
        // Past the turn the banner switches to the final instruction; the double space in the
        // expected text is part of it.
        AppHost.deliverLocation(47.5940, -122.3300, 0, 0);
        waitForText(R.id.textDirectionText, "Continue on  4th Ave S to the destination");

        // A position south of the route makes the app request a new route from there, and the
        // request includes the heading 45.0 of that position.
        AppHost.deliverLocation(47.5920, -122.3305, 0, 45);
        request = AppHost.server().awaitLog("GET /route?point=47.592,-122.3305&point=47.59", 10000);
        assertTrue(request, request.endsWith("&vehicle=foot&heading=45.0&points_encoded=false"));
        waitForText(R.id.textDirectionDigit, "150ft");
        assertEquals("Turn left onto 4th Ave S", text(R.id.textDirectionText));
        assertTrue(banner.toString(), banner.contains("Rerouting…"));

        // A position at PIN ends navigation: the arrival toast, MainActivity's info log line and
        // the cleared static mNavigationFlag are awaited together.
        AppHost.deliverLocation(47.5950, -122.3300, 0, 0);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Destination reached!".equals(ShadowToast.getTextOfLatestToast())
                        && loggedByMainActivity("destination reached") && !EQMapFragment.mNavigationFlag;
            }
        }, 10000));
        assertEnded();
    }

    @Test
    public void withoutAPositionNothingStartsAndCancelEndsNavigation() throws Exception {
        EQMapFragment map = startMap();
        // No position has been delivered yet, so the pin and navigation tap only raise the
        // unknown-location toast and the navigation panel stays hidden.
        map.onLongPress(surface().coordinateToPoint(PIN));
        view(R.id.imgNavigation).performClick();
        AppHost.idle();
        assertEquals("Current location is unknown, unable to start navigation", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());

        AppHost.deliverLocation(47.5935, -122.3340, 0, 0);
        // launchNavigation is called directly with B, with no pin dropped; the request starts at
        // the latest position.
        map.launchNavigation(B);
        waitForText(R.id.textDirectionText, "Turn right onto 1st Ave S");
        assertNotNull(AppHost.server().awaitLog("GET /route?point=47.5935,-122.334&point=47.596,-122.3343&", 0));

        view(R.id.navigationCancel).performClick();
        AppHost.idle();
        assertEnded();
    }

    @Test
    public void prepareAndLaunchNavigationStartsOnAFreshMapOnceItHasAPositionAndANewPinReplacesTheRoute() throws Exception {
        startMap();
        // A fresh fragment replaces the one startMap found, so prepareAndLaunchNavigation runs
        // before the new map has any position.
        EQMapFragment map = EQMapFragment.newInstance(R.id.container, null);
        activity.getFragmentManager().beginTransaction().replace(R.id.container, map).commit();
        map.prepareAndLaunchNavigation(PIN);
        AppHost.idle();
        // Nothing starts until a position arrives. With no pedestrian tap, the request then asks
        // for vehicle=car.
        assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());

        AppHost.deliverLocation(47.5925, -122.3320, 0, 0);
        waitForText(R.id.textDirectionText, "Turn left onto 4th Ave S");
        assertNotNull(AppHost.server().awaitLog("GET /route?point=47.5925,-122.332&point=47.595,-122.33&type=json&vehicle=car", 0));

        // The replacement fragment has its own surface holder, so holder is read again before
        // surface() is used on it.
        holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);
        AppHost.deliverLocation(47.5925, -122.3310, 0, 90);
        // A long press at B and a navigation tap replace the route to PIN with one to B that
        // starts at the latest position.
        map.onLongPress(surface().coordinateToPoint(B));
        view(R.id.imgNavigation).performClick();
        waitForText(R.id.textDirectionText, "Turn right onto 1st Ave S");
        assertNotNull(AppHost.server().awaitLog("GET /route?point=47.5925,-122.331&point=47.596", 0));
        AppHost.deliverLocation(B.getLatitude(), B.getLongitude(), 0, 0);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Destination reached!".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        assertEnded();
    }

    @Test
    public void theRouteGivesEachCoordinateItsNextInstructionAndWhatRemains() throws Exception {
        EQMapFragment map = startMap();
        dropPinWithPositionAt(map, 47.5940, -122.3350);
        view(R.id.imgNavigation).performClick();
        waitForText(R.id.textDirectionText, "Turn left onto 4th Ave S");

        // routeJSON holds the parsed route response. k is the last coordinate index in the first
        // instruction's interval, and d0, t0 and d1 are the distances and time of instructions 0
        // and 1.
        JSONObject path = map.routeJSON.getJSONArray("paths").getJSONObject(0);
        JSONArray instructions = path.getJSONArray("instructions");
        int n = path.getJSONObject("points").getJSONArray("coordinates").length();
        int k = instructions.getJSONObject(0).getJSONArray("interval").getInt(1);
        double d0 = instructions.getJSONObject(0).getDouble("distance");
        double t0 = instructions.getJSONObject(0).getDouble("time");
        double d1 = instructions.getJSONObject(1).getDouble("distance");
        List<?> instruction = (List<?>) field(map, "coordinateIndexToInstructionIndex");
        List<?> distance = (List<?>) field(map, "coordinateIndexToTotalRemainingDistance");
        List<?> time = (List<?>) field(map, "coordinateIndexToTotalRemainingTime");
        assertEquals(n, instruction.size());
        assertEquals(n, distance.size());
        assertEquals(n, time.size());
        // Coordinates 0 through k map to instruction 1, and coordinates k+1 through n-1 map to
        // instruction 2; each coordinate points at the instruction that follows the one it is on.
        assertEquals(Arrays.asList(1, 1, 2, 2), Arrays.asList(instruction.get(0), instruction.get(k), instruction.get(k + 1), instruction.get(n - 1)));
        assertEquals(path.getDouble("distance"), (Double) distance.get(0), 1e-6);
        // Inside instruction 0 the expected remaining distance takes a share (k/2)/k of d0 off the
        // path total; k/2 is integer division, so for k = 5, index 2 is checked against total −
        // 0.4·d0.
        assertEquals(path.getDouble("distance") - (double) (k / 2) / k * d0, (Double) distance.get(k / 2), 1e-6);
        // At index k only instruction 1's distance d1 remains, and at the last coordinate nothing
        // remains, both within 0.01; the remaining time at k is the path time minus t0.
        assertEquals(d1, (Double) distance.get(k), 0.01);
        assertEquals(0, (Double) distance.get(n - 1), 0.01);
        assertEquals(path.getDouble("time") - t0, (Double) time.get(k), 1);
        assertEquals(0, (Double) time.get(n - 1), 1);
        view(R.id.navigationCancel).performClick();
        AppHost.idle();
    }

    @Test
    public void theNextCoordinateIsTheFarEndOfTheNearestSegment() throws Exception {
        EQMapFragment map = new EQMapFragment();
        // Coordinates are longitude first, so the route runs east along latitude 0 to longitude
        // 0.001 and then north to latitude 0.002.
        field(map, "routeCoordinates", new ArrayList<>(Arrays.asList(new SKCoordinate(0, 0),
                new SKCoordinate(0.001, 0), new SKCoordinate(0.001, 0.001), new SKCoordinate(0.001, 0.002))));
        // Arguments are latitude, longitude, starting index, expected next index and distance.
        // Distances are plain degree distances to a segment: latitude 0.0001 lies 0.0001 off
        // segment 0–1, whose far end is 1. A point exactly on coordinate 1 picks segment 1–2 at
        // distance 0. A point beyond the last coordinate keeps index 3, at 0.0005 from it.
        assertNext(map, 0.0001, 0.0005, 0, 1, 0.0001);
        assertNext(map, 0.00005, 0.0008, 1, 1, 0.00005);
        assertNext(map, 0.0005, 0.0012, 1, 2, 0.0002);
        assertNext(map, 0, 0.001, 1, 2, 0);
        assertNext(map, 0.0025, 0.001, 3, 3, 0.0005);
    }

    @Test
    public void timesAndDistancesAreRoundedForTheBanner() throws Exception {
        // Input milliseconds and expected text are paired. Below 60000 ms the text is "< 1 min";
        // hours start at 3600000 ms with the singular "hr"; from 86400000 ms it is "> 24 hrs".
        String[] times = {"59999", "< 1 min", "80000", "1 min", "81000", "2 min", "150000", "2 min",
                "3599999", "59 min", "3600000", "1 hr", "3660000", "1 hr 1 min", "7500000", "2 hrs 5 min",
                "86399999", "23 hrs 59 min", "86400000", "> 24 hrs"};
        for (int i = 0; i < times.length; i += 2) {
            assertEquals(times[i], times[i + 1], EQMapFragment.formatTime(Long.parseLong(times[i])));
        }
        // formatDistance is a private instance method, so it is invoked by reflection on a fresh
        // fragment.
        Method formatDistance = EQMapFragment.class.getDeclaredMethod("formatDistance", double.class);
        formatDistance.setAccessible(true);
        EQMapFragment map = new EQMapFragment();
        // Up to 160 m the result is in feet and from 170 m in miles, and it shows more than the
        // exact conversion: 100 m is about 328 ft but shows 350ft. From about 10 mi on, whole
        // miles are shown.
        double[] meters = {0, 100, 160, 170, 5000, 16093, 20000};
        String[] shown = {"0ft", "350ft", "550ft", "0.2mi", "3.2mi", "10mi", "13mi"};
        for (int i = 0; i < meters.length; i++) {
            assertEquals(shown[i], formatDistance.invoke(map, meters[i]));
        }
    }

    @Test
    public void eachTurnSignHasItsArrow() {
        EQMapFragment map = new EQMapFragment();
        int[] arrows = {R.drawable.sharp_left, R.drawable.left, R.drawable.slight_left, R.drawable.straight,
                R.drawable.slight_right, R.drawable.right, R.drawable.sharp_right, R.drawable.destination};
        // Signs −3 to 4 index the arrow array at sign + 3; sign 6 has no arrow and yields 0.
        for (int sign = -3; sign <= 4; sign++) {
            assertEquals(arrows[sign + 3], map.getTurnImageId(sign));
        }
        assertEquals(0, map.getTurnImageId(6));
    }

    /** MainActivity with the config loaded and the map surface created. */
    private EQMapFragment startMap() throws Exception {
        AppHost host = new AppHost();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called after setup, once the activity has asked for its services.
        host.startRequestedServices();
        // the map shown before the config is replaced once the config is in
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for three things: the routing URL set, MainActivity's config-loaded log
                // line, and the map holder that is then current sitting at zoom 16.
                if (EQSettings.getInstance().getRoutingBaseUrl() == null
                        || !loggedByMainActivity("config loaded, map key: demo-map-key-0001, event screen: welcome")) {
                    return false;
                }
                // Pending transactions are flushed so findViewById returns the holder of the map
                // that replaced the first one.
                activity.getFragmentManager().executePendingTransactions();
                holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);
                return surface().getZoomLevel() == 16f;
            }
        }, 20000));
        return (EQMapFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** A fix, the map following it, and a long press at PIN. */
    private void dropPinWithPositionAt(EQMapFragment map, final double lat, double lon) throws Exception {
        AppHost.deliverLocation(lat, lon, 0, 0);
        // The wait ends when the map centre's latitude exactly equals that of the position, so
        // coordinateToPoint(PIN) is computed on the settled camera.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return surface().getMapCenter().getLatitude() == lat;
            }
        }, 5000));
        map.onLongPress(surface().coordinateToPoint(PIN));
    }

    /**
     * These checks mirror the navigation-on checks: panels hidden, overlay button and action bar
     * back, map in 2D.
     */
    private void assertEnded() throws Exception {
        assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());
        assertEquals(View.GONE, view(R.id.navigationBottom).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnOverlay).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(SKMapSettings.SKMapDisplayMode.MODE_2D, surface().getMapSettings().getMapDisplayMode());
    }

    /**
     * The location is set straight on the fragment. findNextInstruction(closest) returns a map
     * holding nextCoordinateIndex and shortestDistance.
     */
    private static void assertNext(EQMapFragment map, double lat, double lon, int closest, int next, double distance) {
        map.currentLocation = new Location("test");
        map.currentLocation.setLatitude(lat);
        map.currentLocation.setLongitude(lon);
        HashMap<?, ?> results = map.findNextInstruction(closest);
        assertEquals(next, results.get("nextCoordinateIndex"));
        assertEquals(distance, (Double) results.get("shortestDistance"), 1e-9);
    }

    private void waitForText(final int id, final String expected) throws Exception {
        // The failure message is built before the wait begins, so it shows the text as it was at
        // that moment, not at timeout.
        assertTrue(expected + " / " + text(id), AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(id));
            }
        }, 10000));
    }

    private SKMapSurfaceView surface() {
        return holder.getMapSurfaceView();
    }

    private View view(int id) {
        View view = activity.findViewById(id);
        // Ids that are not in the activity's views, such as the pin callout's navigation button,
        // are looked up in the callout view, which needs holder set.
        return view != null ? view : holder.getCalloutView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static boolean loggedByMainActivity(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches only INFO entries tagged MainActivity whose message equals the text exactly.
            if (item.type == Log.INFO && "MainActivity".equals(item.tag) && text.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object target, String name, Object... value) throws Exception {
        // The field is looked up on EQMapFragment, whatever the target. With a value given it
        // writes first, and in both cases it returns the current value.
        Field field = EQMapFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) {
            field.set(target, value[0]);
        }
        return field.get(target);
    }
}
