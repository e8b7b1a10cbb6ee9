/*
 * Robolectric tests of the location service's sharing loop, the settings screen's sharing dialog,
 * and EQRegion's distance and time estimates. start() resets the host, stores the sharing mode,
 * gives the LocationManager shadow a last known location, starts MainActivity and the services it
 * requests, and waits until both services log that the config loaded. Each test then watches two
 * logs: the Android log through ShadowLog, and the server's request log from mark onwards, where
 * each telemetry message appears as a "WS /telemetry" line. Tests that leave the loop sending end
 * with stopLoop, which destroys the location service and waits for its shutdown line.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvevel.eqsdk.EQLocationService;
import com.calvevel.eqsdk.EQNotificationService;
import com.calvevel.eqsdk.EQRegion;
import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqserver.EQServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    // inside the stand-in's active location-activate region, and 0.01 degree (1112 m) north of it
    private static final double IN_LAT = 47.5955, IN_LON = -122.3314, NORTH_LAT = 47.6092, LON = -122.33;
    private EQServer server;
    private AppHost host;
    private int mark;

    @Test
    public void alwaysSendsTheFixEachInterval() throws Exception {
        start(AppHost.server(), "ALWAYS", fix(NORTH_LAT, LON, 0, 5));
        // Set once more after the config has loaded, because the config can set the interval
        // (ConfigTest sees 10000). This keeps the next loop runs 300 ms apart.
        EQSettings.getInstance().setLocationUpdateTimeInterval(300);
        // Only this prefix is matched, because the dts timestamp that follows differs on every
        // send.
        String sent = "WS /telemetry {\"lat\":47.6092,\"lon\":-122.33,\"DeviceId\":\"device-1\",\"dts\":\"";
        awaitLogged(sent);
        // Moving the mark past the first send means the second wait needs a later send, which
        // shows the loop repeats.
        mark = server.log.size();
        awaitLogged(sent);
        // a repeated start command (the restart alarm) keeps the one loop
        int loopers = looperThreads();
        // A second start command with a null intent, as after a restart. The LocationLooperThread
        // count must not grow because of it.
        locationService().onStartCommand(null, 0, 3);
        assertTrue(looperThreads() <= loopers);
        stopLoop();
    }

    @Test
    public void nearByEventSendsInsideAnActiveRegion() throws Exception {
        // A null mode keeps the default, and the assert below shows the default is saved as
        // NEAR_BY_EVENT.
        start(AppHost.server(), null, fix(IN_LAT, IN_LON, 0, 5));
        EQSettings.getInstance().setLocationUpdateTimeInterval(300);
        awaitLogged("WS /telemetry {\"lat\":47.5955,\"lon\":-122.3314,");
        assertEquals("NEAR_BY_EVENT", prefs().getString("ShareMyLocation", null));
        stopLoop();
    }

    @Test
    public void outsideItWaitsForTheEstimatedArrivalSendingNothing() throws Exception {
        // At 10 m/s, the 1112 m gap takes 111.2 s, which is reported as 112 s, so the next run is
        // set 112000 ms ahead.
        start(AppHost.server(), null, fix(NORTH_LAT, LON, 10, 5));
        awaitLog("nextRunsUpdateInterval: 112000", 1);
        // Outside the region, in the default mode, no telemetry is sent while waiting.
        assertNull(logged("WS /telemetry {"));
    }

    @Test
    public void theWaitIsCappedAtAnHour() throws Exception {
        // One degree further north, the estimate is 80220 s, over 22 hours, so the wait is held at
        // 3600 s, or 3600000 ms.
        start(AppHost.server(), null, fix(NORTH_LAT + 1, LON, 0, 5));
        awaitLog("estimatedTimeToActiveRegion: 80220", 1);
        awaitLog("nextRunsUpdateInterval: 3600000", 1);
    }

    @Test
    public void withNoActiveRegionTheDefaultInterval() throws Exception {
        // This server's data yields no active region, so the estimate is -1.
        EQServer other = new EQServer(0, AppHost.API_KEY, "src/test/resources/eqserver-no-active-region.json");
        other.start();
        try {
            start(other, null, fix(IN_LAT, IN_LON, 0, 5));
            awaitLog("estimatedTimeToActiveRegion: -1", 1);
            // The -1 estimate must not become the interval: the default 10000 ms is used, and no
            // negative interval appears in the log.
            assertTrue(logs("nextRunsUpdateInterval: 10000") >= 1);
            assertEquals(0, logs("nextRunsUpdateInterval: -"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void withoutALocationActivateSectionNoRegionIsActive() throws Exception {
        EQServer other = new EQServer(0, AppHost.API_KEY, "src/test/resources/eqserver-no-location-activate.json");
        other.start();
        try {
            start(other, null, fix(IN_LAT, IN_LON, 0, 5));
            awaitLog("estimatedTimeToActiveRegion: -1", 1);
        } finally {
            other.stop();
        }
    }

    @Test
    public void aStaleFixIsRefreshedNotSent() throws Exception {
        Location stale = fix(IN_LAT, IN_LON, 0, 5);
        // 31 s old, just past the 30000 ms maxAge the service checks.
        stale.setTime(stale.getTime() - 31000);
        start(AppHost.server(), "ALWAYS", stale);
        awaitLog("currentLocation is older than maxAge (30000)", 1);
        // with a long interval too, the run that asks for a fresh fix keeps listening for it
        EQSettings.getInstance().setLocationUpdateTimeInterval(11000);
        // An 11000 ms interval is logged in whole seconds as 11 sec.
        awaitLog("next location check in 11 sec", 1);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each pass delivers a new location, so the wait ends at the first one the service
                // stores in its static currentLocation.
                AppHost.deliverLocation(NORTH_LAT, LON, 0, 0);
                return EQLocationService.currentLocation.getLatitude() == NORTH_LAT;
            }
        }, 5000));
        EQSettings.getInstance().setLocationUpdateTimeInterval(300);
        // the refresh: the provider delivers fresh fixes from now on
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AppHost.deliverLocation(NORTH_LAT, LON, 0, 0);
                return logged("WS /telemetry {\"lat\":47.6092,") != null;
            }
        }, 30000));
        // The stale location's latitude must never have been sent.
        assertNull(logged("WS /telemetry {\"lat\":47.5955,"));
        stopLoop();
    }

    @Test
    public void neverStopsTheLoop() throws Exception {
        // In NEVER mode the loop announces it will stop, and nothing is sent, even inside the
        // active region.
        start(AppHost.server(), "NEVER", fix(IN_LAT, IN_LON, 0, 5));
        awaitLog("Location updates will stop.", 1);
        assertNull(logged("WS /telemetry {\"lat\":47.5955,\"lon\":-122.3314,"));
    }

    @Test
    public void theSettingsScreenChangesTheSharingMode() throws Exception {
        MainActivity activity = start(AppHost.server(), null, fix(NORTH_LAT, LON, 0, 5));
        View searchBar = activity.findViewById(R.id.searchBar);
        // Search shows the search bar; opening settings must hide it again.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AppHost.idle();
        assertEquals(View.GONE, searchBar.getVisibility());
        assertEquals("device-1", text(activity, R.id.tvDeviceId));
        assertEquals(server.baseUrl(), text(activity, R.id.edtApiUrl));
        // The 10000 ms interval is shown in seconds.
        assertEquals("10", text(activity, R.id.edtLocationUpdateFrequency));

        // A short interval, so that choosing ALWAYS below leads to a send quickly.
        EQSettings.getInstance().setLocationUpdateTimeInterval(300);
        // openShareDialog also asserts that the radio for the current mode is checked; under the
        // default mode this is the nearby-events option.
        Dialog dialog = openShareDialog(activity, R.id.radioOnlyDuringNearbyEvents);
        dialog.findViewById(R.id.radioAlways).performClick();
        dialog.findViewById(R.id.btnOkShareMyLocation).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(EQLocationService.ShareMyLocation.ALWAYS, EQSettings.getInstance().getShareMyLocation());
        assertEquals("ALWAYS", prefs().getString("ShareMyLocation", null));
        // the fix outside the region is sent now
        awaitLogged("WS /telemetry {\"lat\":47.6092,");

        dialog = openShareDialog(activity, R.id.radioAlways);
        dialog.findViewById(R.id.radioNever).performClick();
        // Cancel discards the NEVER choice, so both the setting and the saved preference stay
        // ALWAYS.
        dialog.findViewById(R.id.btnCancleShareMyLocation).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(EQLocationService.ShareMyLocation.ALWAYS, EQSettings.getInstance().getShareMyLocation());
        assertEquals("ALWAYS", prefs().getString("ShareMyLocation", null));
        // The loop is stopped before the log-sending part, which needs no location traffic.
        stopLoop();

        activity.findViewById(R.id.btnSendLogs).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("logs@app-support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String file = email.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        // The attached file's name must carry the device id and a number.
        assertTrue(file, file.matches("file:///.*/logcat_device-1_[0-9]+\\.txt"));

        // the services' own instances save the settings this screen reads
        EQSettings.getInstance().setLocationUpdateTimeInterval(20000);
        // Each service, built directly on the activity, must write the interval as a string to the
        // preferences this screen reads, so both are checked in turn.
        new EQLocationService(activity).setSettings(EQSettings.getInstance());
        assertEquals("20000", prefs().getString("LocationUpdateFrequency", null));
        EQSettings.getInstance().setLocationUpdateTimeInterval(30000);
        new EQNotificationService(activity).setSettings(EQSettings.getInstance());
        assertEquals("30000", prefs().getString("LocationUpdateFrequency", null));

        // a tap before the service is connected opens nothing
        shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), EQLocationService.class));
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AppHost.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnShareMyLocation).performClick();
        // The latest dialog is unchanged, so the tap opened nothing.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void batteryBroadcastsSetTheBatteryStatus() {
        // LOW and OK are read back from the settings singleton after the main looper runs each
        // receiver.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AppHost.idle();
        assertEquals("LOW", EQSettings.getInstance().getBatteryStatus());
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AppHost.idle();
        assertEquals("OK", EQSettings.getInstance().getBatteryStatus());
    }

    @Test
    public void regionEstimates() throws Exception {
        // The feature start and stop times below are in epoch seconds, taken relative to this
        // value.
        long now = System.currentTimeMillis() / 1000;
        // A box from longitude -122.3376 to -122.3256 and latitude 47.5912 to 47.5992, active from
        // 0 with no stop. IN_LAT/IN_LON lie inside it, and NORTH_LAT is 0.01 degree above its top
        // edge.
        JSONArray venue = features("Polygon", "[[[-122.3376,47.5912],[-122.3256,47.5912],[-122.3256,47.5992],[-122.3376,47.5992],[-122.3376,47.5912]]]", 0, null);
        assertEquals(0, EQRegion.getEstimatedSecondsToNearestActiveRegion(venue, fix(IN_LAT, IN_LON, 0, 5)));
        assertEquals(0, EQRegion.getMetersToNearestActivRegion(venue, fix(IN_LAT, IN_LON, 0, 5)));
        assertEquals(1112, EQRegion.getMetersToNearestActivRegion(venue, fix(NORTH_LAT, LON, 0, 5)));
        // 1112 m at 10 m/s is 111.2 s, reported as 112.
        assertEquals(112, EQRegion.getEstimatedSecondsToNearestActiveRegion(venue, fix(NORTH_LAT, LON, 10, 5)));
        // without speed, walking speed
        assertEquals(795, EQRegion.getEstimatedSecondsToNearestActiveRegion(venue, fix(NORTH_LAT, LON, 0, 5)));

        // a point counts within the fix's accuracy
        JSONArray point = features("Point", "[-122.33,47.61]", now - 60, now + 60);
        // The point is 0.0001 degree, about 11 m, north of this location. With 20 m accuracy it
        // counts as reached (0); with 5 m accuracy the result is 7.
        assertEquals(0, EQRegion.getMetersToNearestActivRegion(point, fix(47.6099, -122.33, 0, 20)));
        assertEquals(7, EQRegion.getMetersToNearestActivRegion(point, fix(47.6099, -122.33, 0, 5)));

        // a feature over or yet to come is not active
        Location far = fix(NORTH_LAT, LON, 0, 5);
        // A stop time in the past, a start time in the future, and an empty array each give -1.
        assertEquals(-1, EQRegion.getEstimatedSecondsToNearestActiveRegion(features("Point", "[-122.33,47.61]", 0, now - 60), far));
        assertEquals(-1, EQRegion.getMetersToNearestActivRegion(features("Point", "[-122.33,47.61]", now + 60, null), far));
        assertEquals(-1, EQRegion.getMetersToNearestActivRegion(new JSONArray(), far));
    }

    /**
     * Builds a one-feature array; the stop property is left out when stop is null.
     */
    private static JSONArray features(String type, String coordinates, long start, Long stop) throws Exception {
        return new JSONArray("[{\"type\":\"Feature\",\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates
                + "},\"properties\":{\"start\":" + start + (stop == null ? "" : ",\"stop\":" + stop) + "}}]");
    }

    /** A fix taken now, as the location provider would deliver it. */
    private static Location fix(double lat, double lon, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        // Timed now, so it passes the service's 30 s maxAge check unless a test backdates it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Starts the app and its services against the server, with the sharing mode stored (null: the
     * default) and the fix as the last known location; returns once both services have the config.
     */
    private MainActivity start(EQServer to, String share, Location fix) throws Exception {
        server = to;
        host = new AppHost();
        // Points the app at the chosen server after AppHost's constructor reset the URL to the
        // shared one.
        EQSettings.getInstance().setApiUrl(to.baseUrl());
        // The server log's length before this start, so logged() sees only this test's requests.
        mark = server.log.size();
        if (share != null) {
            // commit() writes synchronously, so the mode is stored before the services read it.
            prefs().edit().putString("ShareMyLocation", share).commit();
        }
        EQSettings.getInstance().setLocationUpdateTimeInterval(300);
        // Given before the activity starts, so it is the last known location when the service
        // first asks.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.startRequestedServices();
        // Two lines, one from each service.
        awaitLog("config loaded", 2);
        return activity;
    }

    private EQLocationService locationService() {
        for (Service service : host.services) {
            if (service instanceof EQLocationService) {
                return (EQLocationService) service;
            }
        }
        return null;
    }

    private static int looperThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by the simple name of their class, and only live ones count.
            if (thread.getClass().getSimpleName().equals("LocationLooperThread") && thread.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** Destroys the location service as the host would and waits for its loop's last run. */
    private void stopLoop() throws Exception {
        // Counted first, so the wait needs one more shutdown line than were already logged.
        int before = logs("serviceShutdown commencing.");
        locationService().onDestroy();
        awaitLog("serviceShutdown commencing.", before + 1);
    }

    private static Dialog openShareDialog(MainActivity activity, int checked) {
        activity.findViewById(R.id.btnShareMyLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must open with the radio for the current mode already checked.
        assertTrue(((RadioButton) dialog.findViewById(checked)).isChecked());
        return dialog;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences("mSettingData", Context.MODE_PRIVATE);
    }

    private static int logs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static void awaitLog(final String text, final int count) throws Exception {
        // The message names the missing text when the 30 s wait runs out.
        assertTrue(text, AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logs(text) >= count;
            }
        }, 30000));
    }

    private String logged(String text) {
        synchronized (server.log) {
            // Searches only from mark, under the log's lock, and returns the first matching line.
            for (String line : server.log.subList(mark, server.log.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return null;
    }

    private void awaitLogged(final String text) throws Exception {
        assertTrue(text, AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged(text) != null;
            }
        }, 30000));
    }
}
