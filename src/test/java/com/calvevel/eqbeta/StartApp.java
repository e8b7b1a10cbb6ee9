/*
 * Probes the API address with a plain socket: a connection means a server is already there, and
 * any failure starts an EQServer on that port with the manifest's key. The run is a loop of ticks
 * about 100 ms apart, seconds times ten of them. Each tick starts the services the app asked for,
 * delivers the next location on every tenth tick, focuses newly shown dialogs, builds any activity
 * the app started, and idles the main looper. The printed summary ends by stopping a server only
 * if this run started it.
 */
package com.calvevel.eqbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqserver.EQServer;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command (see README): runs the app under Robolectric, its host, against the stand-in
 * platform at the manifest's EQ-Api-Url (started in-process when nothing listens there). It does
 * the host's part only (it also opens the activities the app starts), runs the main looper for
 * -Deq.seconds, delivers the fixes of -Deq.fixes ("lat,lon;lat,lon", one a second), and prints the
 * app's log, what the screens show and the notifications posted. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Sends the app's Log calls to standard output, so they print during the run.
        ShadowLog.stream = System.out;
        URL apiUrl = new URL(EQSettings.getInstance().getApiUrl());
        // Read from the manifest metadata, so a server started here is given the key the manifest
        // holds.
        String apiKey = AppHost.app().getPackageManager().getApplicationInfo(AppHost.app().getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("EQ-Api-Key");
        EQServer server = null;
        try {
            new Socket(apiUrl.getHost(), apiUrl.getPort()).close();
            System.out.println("== using the server at " + apiUrl);
        } catch (Exception notListening) {
            server = new EQServer(apiUrl.getPort(), apiKey, null);
            server.start();
            System.out.println("== started the stand-in platform at " + server.baseUrl());
        }

        AppHost host = new AppHost(apiUrl.toString());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An unset or empty property gives one empty entry, which has no comma, so no location is
        // delivered.
        String[] fixes = System.getProperty("eq.fixes", "").split(";");
        int seconds = Integer.parseInt(System.getProperty("eq.seconds", "15"));
        Set<Dialog> focused = new HashSet<>();
        List<Activity> opened = new ArrayList<>();
        for (int tick = 0; tick < seconds * 10; tick++) {
            host.startRequestedServices();
            // Entry k goes out on tick 10k, about k seconds in. For "47.6,-122.3;;47.61,-122.31"
            // the first is sent at tick 0, nothing at tick 10 because the empty entry has no
            // comma, and the third at tick 20. Once the list runs out, later ticks send nothing.
            if (tick % 10 == 0 && tick / 10 < fixes.length && fixes[tick / 10].contains(",")) {
                String[] latLon = fixes[tick / 10].split(",");
                AppHost.deliverLocation(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()), 0, 0);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // add is false for a dialog already in the set, so each dialog gets focus once,
                // not on every tick.
                if (dialog.isShowing() && focused.add(dialog)) {
                    dialog.onWindowFocusChanged(true);
                }
            }
            Intent started;
            // Drains every start request made since the last tick; intents without a component are
            // taken off the queue but not opened.
            while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    Activity next = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get();
                    // Given focus as a shown window would be, and kept so it can be printed after
                    // the loop.
                    next.onWindowFocusChanged(true);
                    opened.add(next);
                }
            }
            AppHost.idle();
            // A real pause, not only looper time, so background threads and server replies can
            // progress between ticks.
            Thread.sleep(100);
        }

        // The cast relies on the activity built above being a MainActivity.
        System.out.println("== screen: " + activity.getClass().getSimpleName() + ", title "
                + ((MainActivity) activity).getSupportActionBar().getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
        SKMapViewHolder holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);
        // The holder is absent when the map isn't on screen, and then the map line is skipped.
        SKMapSurfaceView map = holder == null ? null : holder.getMapSurfaceView();
        if (map != null) System.out.println("  map: centre " + map.getMapCenter() + ", zoom " + map.getZoomLevel() + ", position "
                + map.getCurrentPosition() + ", " + map.getAllAnnotations().size() + " annotations");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        for (Activity next : opened) {
            // Activities that finished themselves are left out.
            if (!next.isFinishing()) {
                System.out.println("== screen: " + next.getClass().getSimpleName());
                printTexts(next.getWindow().getDecorView(), "  ");
            }
        }
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        // Only the newest toast's text can be read, so it is printed with the count of toasts
        // shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("== latest of " + ShadowToast.shownToastCount() + " toasts: " + ShadowToast.getTextOfLatestToast());
        }
        // A server that was already listening is left running.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView's text on its own line. A view
     * that isn't VISIBLE hides its whole subtree. The indent never deepens, so nesting doesn't
     * show in the output.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
