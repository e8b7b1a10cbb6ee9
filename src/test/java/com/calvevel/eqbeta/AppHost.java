package com.calvevel.eqbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.calvevel.eqsdk.EQNotificationService;
import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqserver.EQServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Plays the host's part for the tests and the start command: the stand-in platform on a free port,
 * the device id, starting and binding the services the app asks for, location fixes, and running
 * the main looper while the app's threads work.
 */
public class AppHost {

    public static final String API_KEY = "eq-demo-key";
    public static final String DEVICE_ID = "device-1";
    private static EQServer server;
    /** When a test last started the services; see the constructor. */
    private static long servicesStartedAt;
    private static final List<Service> earlier = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** The activity startAppWithConfig started, for pausing and resuming it as the host would. */
    public ActivityController<MainActivity> app;

    /** The stand-in platform, started once per test JVM on a free port. */
    public static synchronized EQServer server() throws Exception {
        if (server == null) {
            server = new EQServer(0, API_KEY, "stubs/eqserver/eqserver-data.json");
            server.start();
        }
        return server;
    }

    /**
     * Points the app at the stand-in as its manifest would, and gives the device its id. The
     * settings singleton outlives a test, so what the config sets is cleared first, and so do the
     * services an earlier test started: they are destroyed, and their socket let go. An earlier
     * test's EQNotificationService checks every 5 s until ApiBaseUrl is set and would load the
     * config again, for its own receiver, once this clears it: it is let stop first. Each test
     * gets its own serial AsyncTask executor and LocalBroadcastManager, as each start of the app
     * has: tasks an earlier test left queued or waiting (a parking socket's reconnects, a callout
     * waiting for its map) would otherwise hold up this test's, and the earlier tests' activities,
     * never destroyed, would get its broadcasts.
     */
    public AppHost() throws Exception {
        this(server().baseUrl());
    }

    public AppHost(String apiUrl) throws Exception {
        for (Service service : earlier) {
            service.onDestroy();
        }
        earlier.clear();
        EQNotificationService.nws = null;
        AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor());
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Thread.sleep(Math.max(0, servicesStartedAt + 7000 - System.currentTimeMillis()));
        EQSettings settings = EQSettings.getInstance();
        settings.setApiUrl(apiUrl);
        settings.setApiBaseUrl(null);
        settings.setTelemetryUrl(null);
        settings.setNotificationUrl(null);
        settings.setRoutingBaseUrl(null);
        settings.setSurveyEndpoint(null);
        settings.setMapKey(null);
        settings.setLocationUpdateTimeInterval(10000);
        settings.setShareMyLocation(null);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts every service the app asked to start, and lets the app bind to them. */
    @SuppressWarnings("unchecked")
    public void startRequestedServices() throws Exception {
        servicesStartedAt = System.currentTimeMillis();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
            earlier.add(service);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app(), cls), new ComponentName(app(), cls), service.onBind(intent));
        }
    }

    /** MainActivity started, the services it asked for started, and their config loaded. */
    public MainActivity startAppWithConfig() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        startRequestedServices();
        boolean loaded = waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EQSettings.getInstance().getSurveyEndpoint() != null
                        && EQSettings.getInstance().getRoutingBaseUrl() != null;
            }
        }, 20000);
        if (!loaded) {
            throw new AssertionError("the config did not arrive");
        }
        return activity;
    }

    /** A fix at the given place, now, as the location provider would deliver it. */
    public static void deliverLocation(double lat, double lon, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The first line holding the text that the stand-in logged after its first 'from' lines (the
     * server and its log outlive a test), waiting up to timeoutMs; null if none.
     */
    public static String serverLine(final int from, final String text, long timeoutMs) throws Exception {
        final List<String> log = server().log;
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (log) {
                    for (String line : log.subList(from, log.size())) {
                        if (line.contains(text)) {
                            found[0] = line;
                            return true;
                        }
                    }
                }
                return false;
            }
        }, timeoutMs);
        return found[0];
    }
}
