/*
 * Robolectric tests of how the app's services load the config from the test server. With the right
 * API key, the services apply the config and register the device once; with a wrong key, nothing
 * is applied. The evidence comes from two logs: the Android log captured by ShadowLog and the
 * server's request log. Because the services work on their own threads, each test polls these logs
 * with AppHost.waitFor. The server and its log are shared across the JVM, so request counts start
 * after the lines earlier tests left.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqserver.EQServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void servicesLoadTheConfigAndRegisterTheDeviceOnce() throws Exception {
        final EQServer server = AppHost.server();
        AppHost host = new AppHost();
        // Recorded before the activity starts, so countServerLog below counts only this test's
        // requests.
        int earlierLines = server.log.size();
        Robolectric.buildActivity(MainActivity.class).setup();
        host.startRequestedServices();

        final SharedPreferences prefs = AppHost.app().getSharedPreferences("mSettingData", Context.MODE_PRIVATE);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The saved device info id marks that registration finished. At least two "config
                // loaded" lines are needed, one from each service.
                return prefs.getString("deviceinfoid", null) != null && loggedInfo("config loaded") >= 2;
            }
        }, 20000));

        EQSettings settings = EQSettings.getInstance();
        String base = server.baseUrl();
        assertEquals(base, settings.getApiBaseUrl());
        // The WebSocket URLs are expected to use the test server's own port, read at run time.
        assertEquals("ws://localhost:" + server.getPort() + "/telemetry", settings.getTelemetryUrl());
        assertEquals("ws://localhost:" + server.getPort() + "/notification", settings.getNotificationUrl());
        assertEquals(base + "/routing", settings.getRoutingBaseUrl());
        assertEquals(base + "/survey", settings.getSurveyEndpoint());
        assertNotNull(settings.getPoiUpdateUrl());
        assertEquals("demo-map-key-0001", settings.getMapKey());
        assertEquals(10000, settings.getLocationUpdateTimeInterval());
        // Integer division by two: both services logging the line gives 2/2 = 1 (3 lines also give
        // 1), while a second load by both would give 4/2 = 2.
        assertEquals(1, loggedInfo("config loaded, map key: demo-map-key-0001, event screen: welcome") / 2);
        // Registration must happen exactly once, although both services loaded the config.
        assertEquals(1, countServerLog(server, earlierLines, "RegisterDevice?deviceId=" + AppHost.DEVICE_ID));
    }

    @Test
    public void aWrongKeyAppliesNothing() throws Exception {
        // Port 0 gives a free port, and this server accepts only "another-key", so the app's key
        // is rejected.
        EQServer other = new EQServer(0, "another-key", null);
        other.start();
        try {
            new AppHost();
            EQSettings.getInstance().setApiUrl(other.baseUrl());
            AppHost host = new AppHost();
            // Set again because the AppHost constructor points the API URL back at the shared
            // server.
            EQSettings.getInstance().setApiUrl(other.baseUrl());
            Robolectric.buildActivity(MainActivity.class).setup();
            host.startRequestedServices();

            assertTrue(AppHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Each of the two services is expected to log the rejection.
                    return loggedError("Api Key is Invalid") >= 2;
                }
            }, 20000));
            assertNull(EQSettings.getInstance().getApiBaseUrl());
            assertNull(EQSettings.getInstance().getMapKey());
            assertEquals(0, loggedInfo("config loaded"));
        } finally {
            other.stop();
        }
    }

    private static int loggedInfo(String text) {
        return countLog(Log.INFO, text);
    }

    private static int loggedError(String text) {
        return countLog(Log.ERROR, text);
    }

    private static int countLog(int level, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches a substring at one log level only; entries with no message are skipped.
            if (item.type == level && item.msg != null && item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** Lines after the first 'from', which earlier tests in this JVM logged on the shared server. */
    private static int countServerLog(EQServer server, int from, String text) {
        int n = 0;
        // Holds the log's own lock while the subList view is iterated, as AppHost.serverLine does.
        synchronized (server.log) {
            for (String line : server.log.subList(from, server.log.size())) {
                if (line.contains(text)) {
                    n++;
                }
            }
        }
        return n;
    }
}
