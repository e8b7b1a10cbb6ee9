/*
 * Checks the notification path against the EQServer from AppHost. startAndPush launches
 * MainActivity, runs the requested services, waits for the device's websocket to open, pushes a
 * notification and waits until a notif_<id> file appears in the app's files dir. The cases then
 * check the acks in the server log, the posted system notification, the message dialogs, the
 * detail screen, reconnection, and service restarts after boot or an alarm. server and mark are
 * shared: mark is a server log index from which awaitLogged searches, so it is moved forward
 * before any step whose log line must be new.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.eqsdk.EQBaseMessageDialog;
import com.calvevel.eqsdk.EQLocationReceiver;
import com.calvevel.eqsdk.EQLocationService;
import com.calvevel.eqsdk.EQMessageDialog;
import com.calvevel.eqsdk.EQNotificationDetailActivity;
import com.calvevel.eqsdk.EQNotificationService;
import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqserver.EQServer;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import org.java_websocket.framing.CloseFrame;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private EQServer server;
    private int mark;

    @Test
    public void aPushedNotificationIsAcknowledgedPostedAndStored() throws Exception {
        String id = startAndPush("emergency", "Storm", "Take shelter");

        // The rx ack is expected as a websocket message that carries the pushed id and a dts
        // value.
        String ack = awaitLogged("\"ack\":\"rx\"");
        assertTrue(ack, ack.startsWith("WS /notification/device-1 {\"messageId\":\"" + id + "\",\"dts\":"));
        Notification n = postedNotification(1);
        assertEquals("Storm", shadowOf(n).getContentTitle());
        assertEquals("Take shelter", shadowOf(n).getContentText());
        // Emergency notifications post at PRIORITY_MAX with the warning icon; plain messages post
        // at PRIORITY_DEFAULT with the info icon.
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        assertEquals(R.drawable.ic_warning_status, n.icon);
        // Tapping the notification opens the detail screen with the message id and type as extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EQNotificationDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getStringExtra("messageId"));
        assertEquals("emergency", tap.getStringExtra("messageType"));
        assertEquals("Storm", new JSONObject(stored(id)).getString("subject"));

        // the monitor connects again when the connection drops
        mark = server.log.size();
        // Closes the service's static socket with an abnormal close code.
        EQNotificationService.nws.closeConnection(CloseFrame.ABNORMAL_CLOSE, "connection lost");
        awaitLogged("WS-OPEN /notification/" + AppHost.DEVICE_ID);
    }

    @Test
    public void eachNotificationOpensTheMessageDialog() throws Exception {
        String id = startAndPush("parking", "Lot A full", "Use lot B");
        // A parking push opens EQBaseMessageDialog by itself, with no tap.
        final Activity dialog = open(EQBaseMessageDialog.class, awaitStartedActivity(EQBaseMessageDialog.class));

        TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
        TextView body = (TextView) dialog.findViewById(R.id.txtMessage);
        assertEquals("Lot A full", title.getText().toString());
        assertEquals("Use lot B", body.getText().toString());
        // Title, body and dismiss button all take the parking colour.
        int parking = dialog.getResources().getColor(R.color.parking);
        assertEquals(parking, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(parking, ((ColorDrawable) body.getBackground()).getColor());
        assertEquals(parking, ((ColorDrawable) dialog.findViewById(R.id.btnDismiss).getBackground()).getColor());
        assertEquals("Details", ((TextView) dialog.findViewById(R.id.btnCancel)).getText().toString());
        // The receipt time is reported through an UpdateUserNotification request.
        assertNotNull(awaitLogged("UpdateUserNotification {\"receivedTime\":"));

        // The button labelled Details opens the detail screen for the same message id.
        dialog.findViewById(R.id.btnCancel).performClick();
        Intent details = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(EQNotificationDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getStringExtra("messageId"));
        // Marked so that the readTime update matched next comes from this dismiss.
        mark = server.log.size();
        dialog.findViewById(R.id.btnDismiss).performClick();
        assertNotNull(awaitLogged("UpdateUserNotification {\"readTime\":"));
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.isFinishing();
            }
        }, 5000));

        // The custom dialog is registered under "Route", but the push below uses the lowercase
        // type "route" and the custom dialog is still expected to open.
        EQNotificationService.setCustomAlertBox("Route", EQMessageDialog.class);
        assertNotNull(server.pushNotification(AppHost.DEVICE_ID, "route", "Half time", "Use exit C"));
        Activity custom = open(EQMessageDialog.class, awaitStartedActivity(EQMessageDialog.class));
        assertEquals("Use exit C", text(custom, R.id.txtMessage));
    }

    @Test
    public void theDetailScreenShowsTheStoredNotificationAndSendsTheReadAck() throws Exception {
        String id = startAndPush("message", "Gates open", "Doors at 6");
        Notification n = postedNotification(1);
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
        assertEquals(R.drawable.ic_info_status, n.icon);
        push("emergency", "Gate C closed", "Use gate D");
        Notification emergency = postedNotification(2);
        // The first notification's saved tap intent opens the detail screen, with the emergency
        // one posted after it.
        Activity detail = open(EQNotificationDetailActivity.class, shadowOf(n.contentIntent).getSavedIntent());

        assertEquals("Gates open", text(detail, R.id.txtTitle));
        assertEquals(R.drawable.ic_info_status, shadowOf(((ImageView) detail.findViewById(R.id.imgMessageType)).getDrawable()).getCreatedFromResId());
        assertEquals("Doors at 6", text(detail, R.id.txtDescription));
        // server_ts is stored in seconds, so it is scaled to milliseconds and formatted with the
        // screen's date pattern in the default time zone.
        long postedMs = new JSONObject(stored(id)).getLong("server_ts") * 1000;
        assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(new Date(postedMs)), text(detail, R.id.txtPostedOn));
        assertEquals(null, ((ImageView) detail.findViewById(R.id.imgNotificationImage)).getDrawable());
        // Opening the detail screen sends the read ack for that id.
        assertTrue(awaitLogged("\"ack\":\"read\"").contains("{\"messageId\":\"" + id + "\",\"dts\":"));
        Activity urgent = open(EQNotificationDetailActivity.class, shadowOf(emergency.contentIntent).getSavedIntent());
        assertEquals("Gate C closed", text(urgent, R.id.txtTitle));
        assertEquals(R.drawable.ic_warning_status, shadowOf(((ImageView) urgent.findViewById(R.id.imgMessageType)).getDrawable()).getCreatedFromResId());

        // a notification with an image, stored as the service stores it
        byte[] png = ByteStreams.toByteArray(AppHost.app().getResources().openRawResource(R.drawable.ic_info_status));
        // The image is Base64 text inside the same JSON layout, written to notif_<id> as the
        // service names its files.
        JSONObject withImage = new JSONObject().put("messageId", "img-1").put("messageType", "Route")
                .put("subject", "Detour").put("body", "b").put("server_ts", 1700000000)
                .put("image", Base64.encodeToString(png, Base64.DEFAULT));
        Files.write(withImage.toString().getBytes(StandardCharsets.UTF_8), new File(AppHost.app().getFilesDir(), "notif_img-1"));
        detail = open(EQNotificationDetailActivity.class, details("img-1", "Route"));
        assertEquals("Detour", text(detail, R.id.txtTitle));
        assertNotNull(((ImageView) detail.findViewById(R.id.imgNotificationImage)).getDrawable());

        // an id that only begins a stored one's is not that notification
        open(EQNotificationDetailActivity.class, details("img", "Route"));
        assertEquals("Loading failed", ShadowToast.getTextOfLatestToast());
        // without a type nothing is loaded
        detail = open(EQNotificationDetailActivity.class, new Intent(AppHost.app(), EQNotificationDetailActivity.class).putExtra("messageId", "img-1"));
        assertEquals("", text(detail, R.id.txtTitle));

        // Reset so that the last check cannot pass on the earlier Loading failed toast.
        ShadowToast.reset();
        open(EQNotificationDetailActivity.class, details("no-such-id", "message"));
        assertEquals("Loading failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootAndTheRestartAlarmStartTheServices() throws Exception {
        // the config server as EQApplication read it from the manifest; the host then points it at the stand-in
        assertEquals("http://localhost:8088", EQSettings.getInstance().getApiUrl());
        AppHost host = new AppHost();
        // A boot broadcast starts the notification service and then the location service, and they
        // run when the host starts the requested services.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        host.startRequestedServices();
        assertEquals(2, host.services.size());
        assertTrue(host.services.get(0) instanceof EQNotificationService);
        assertTrue(host.services.get(1) instanceof EQLocationService);
        // The notification URL is set once the services have fetched the config.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EQSettings.getInstance().getNotificationUrl() != null;
            }
        }, 10000));

        // each service's alarm restarts that service
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // Copied so the loop walks a fixed snapshot of the two alarms scheduled now.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            shadowOf(alarms).fireAlarm(alarm);
            AppHost.idle();
            // Each alarm's intent names its service in the service extra, and firing it starts the
            // com.calvevel.eqsdk class of that name.
            String named = shadowOf(alarm.operation).getSavedIntent().getStringExtra("service");
            assertEquals("com.calvevel.eqsdk." + named, shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        }
        EQLocationReceiver receiver = new EQLocationReceiver();
        // A restart broadcast with no service extra starts the notification service and passes the
        // same receiver object through.
        AppHost.app().sendBroadcast(new Intent("serviceRestartAlarm").putExtra("internalReceiver", receiver));
        AppHost.idle();
        Intent restart = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(EQNotificationService.class.getName(), restart.getComponent().getClassName());
        assertSame(receiver, restart.getParcelableExtra("internalReceiver"));
    }

    private String startAndPush(String type, String subject, String body) throws Exception {
        server = AppHost.server();
        AppHost host = new AppHost();
        // Marked before the activity starts, so the WS-OPEN line awaited is this run's connection.
        mark = server.log.size();
        Robolectric.buildActivity(MainActivity.class).setup();
        host.startRequestedServices();
        awaitLogged("WS-OPEN /notification/" + AppHost.DEVICE_ID);
        return push(type, subject, body);
    }

    /** Pushes once the socket takes it, and waits until the app has stored it. */
    private String push(String type, String subject, String body) throws Exception {
        String id = null;
        // pushNotification returns null until the socket takes the message; it is retried up to
        // 100 times, 100 ms apart, then the wait for the stored file begins.
        for (int i = 0; id == null && i < 100; i++) {
            id = server.pushNotification(AppHost.DEVICE_ID, type, subject, body);
            Thread.sleep(id == null ? 100 : 0);
        }
        final File file = new File(AppHost.app().getFilesDir(), "notif_" + id);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return file.exists();
            }
        }, 10000));
        return id;
    }

    /** The last of the given number of notifications posted, waiting for it. */
    private Notification postedNotification(final int count) throws Exception {
        // Waits until exactly count notifications are posted, then fetches the one whose id equals
        // count, so the n-th notification is expected under id n.
        final NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).size() == count;
            }
        }, 5000));
        return shadowOf(nm).getNotification(count);
    }

    private static String stored(String id) throws Exception {
        return Files.toString(new File(AppHost.app().getFilesDir(), "notif_" + id), StandardCharsets.UTF_8);
    }

    private static Intent details(String id, String type) {
        return new Intent(AppHost.app(), EQNotificationDetailActivity.class).putExtra("messageId", id).putExtra("messageType", type);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idles after setup so work the activity posted on start has run before the caller checks
        // it.
        AppHost.idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent awaitStartedActivity(final Class<?> cls) throws Exception {
        // Stored in an array because the anonymous Callable can only write through a final
        // reference.
        final Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll takes the next started activity off the queue; intents for other
                // classes are dropped and the wait goes on.
                Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
                if (intent != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        }, 10000));
        return started[0];
    }

    /** The first server log line since the mark that holds the text, waiting for it. */
    private String awaitLogged(String text) throws Exception {
        // Searches the server log from mark for up to 40 seconds and fails with the text as
        // message if no line holds it.
        String line = AppHost.serverLine(mark, text, 40000);
        assertNotNull(text, line);
        return line;
    }
}
