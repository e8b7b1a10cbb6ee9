/*
 * Shows the full text of one stored notification and acknowledges it as read. On each resume, the
 * messageId and messageType extras pick a file named "notif_" plus the id in the app's files
 * directory. An EQNotification is built from the file's UTF-8 text, the views are filled in, and a
 * read acknowledgement is sent over EQNotificationService.nws on a new thread. onNewIntent swaps
 * in the newer intent so that the next resume loads that message.
 */
package com.calvevel.eqsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Networking.EQApiResponse;
import com.calvevel.eqsdk.Networking.EQTaskCallback;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EQNotificationDetailActivity extends Activity implements EQTaskCallback {
    private static String LOGTAG = EQNotificationDetailActivity.class.getName();

    // this instance variable is the main object for carrying notifications
    public EQNotification notification;

    /**
     * Rebuilt on the worker thread by each sendReadAcknowledgement call.
     */
    public JSONObject ackNotif;

    /**
     * Shown in onResume before loading and dismissed on both the found and the not-found paths.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by all instances; set to 1 on back press and never reset in this
     * class.
     */
    static int backPressed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqnotification_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this activity reloads the file and sends another
        // acknowledgement.
        Bundle b = getIntent().getExtras();
        String messageId = b.getString("messageId");
        String messageType = b.getString("messageType");
        // Both extras are required; without either, nothing loads and the views keep their layout
        // defaults.
        if (messageId != null && messageType != null) {
            progressDialog = ProgressDialog.show(this, "", "Loading Notification Details...");
            getNotificationDetailById(messageId, messageType.toLowerCase());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would still return the original intent and reload
        // the old message.
        setIntent(intent);
    }

    /**
     * The file named "notif_" plus the id is loaded, shown and acknowledged.
     */
    private void getNotificationDetailById(String messageId, String messageType) {
        boolean found = false;
        File eqDir = getApplicationContext().getFilesDir();
        // Every file is scanned and the loop does not stop at the match; only an exact name match
        // is loaded.
        for (File notifFile : eqDir.listFiles()) {
            String fName = notifFile.getName();
            if (fName.equals("notif_" + messageId)) {
                try {
                    // If the read throws IOException, found stays false and the not-found branch
                    // below dismisses the dialog and shows the toast.
                    notification = new EQNotification(Files.toString(notifFile, Charsets.UTF_8));

                    populateData(notification);
                    progressDialog.dismiss();

                    // send read acknowledgement
                    sendReadAcknowledgement();

                    // set this boolean to indicate notification loading was successful
                    found = true;
                } catch (IOException ex) {
                    Log.e(LOGTAG, "IOException from reading in notification file: " + ex.toString());
                }
            }
        }

        // Covers both a missing file and a failed read.
        if (!found) {
            progressDialog.dismiss();
            // show a toast
            Toast.makeText(this, "Loading failed", Toast.LENGTH_SHORT).show();
        }
    }

    public void populateData(EQNotification notification) {
        ImageView imgMsgType = (ImageView) findViewById(R.id.imgMessageType);
        TextView txtHeadline = (TextView) findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
        TextView txtPostedOn = (TextView) findViewById(R.id.txtPostedOn);
        ImageView imgNotificationImage = (ImageView) findViewById(R.id.imgNotificationImage);

        // Compared ignoring case; only emergency gets the warning icon, and every other type gets
        // the info icon.
        imgMsgType.setImageResource(notification.getMessageType().equalsIgnoreCase(EQApiConstants.NOTIFICATION_TYPE_EMERGENCY) ? R.drawable.ic_warning_status : R.drawable.ic_info_status);
        txtHeadline.setText(notification.getSubject());
        txtDescription.setText(notification.getBody());

        // The server timestamp is in seconds and Date needs milliseconds; for example, "1234"
        // becomes 1234000. A non-numeric value throws NumberFormatException.
        long postedMillis = Long.valueOf(notification.getServer_ts())*1000;// its need to be in milisecond
        Date postedDate = new java.util.Date(postedMillis);
        // Formatted with a 12-hour clock and AM/PM marker in the default locale and time zone.
        txtPostedOn.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(postedDate));

        Bitmap notifBitmap = notification.getBitmap();
        // Without a bitmap, the image view keeps whatever the layout sets.
        if (notifBitmap != null) {
            imgNotificationImage.setImageBitmap(notifBitmap);
        }
    }

    /**
     * Sends over the network off the main thread. The JSON carries messageId, dts and ack "read",
     * and it reads the notification field when the thread runs. Only JSONException is caught.
     */
    public void sendReadAcknowledgement() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // send acknowledgment
                    ackNotif = new JSONObject();
                    ackNotif.put("messageId", notification.getMessageId());
                    // Milliseconds, unlike the whole-second strings the message dialog posts.
                    long dts = System.currentTimeMillis();

                    ackNotif.put("dts", dts);
                    ackNotif.put("ack", "read");

                    EQNotificationService.nws.send(ackNotif.toString());
                } catch (JSONException ex) {
                    Log.e(LOGTAG, "JSON exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }


    /**
     * Both callbacks are empty, so any response routed here is ignored.
     */
    @Override
    public void onSuccess(EQApiResponse successResponse) {

    }

    @Override
    public void onError(EQApiResponse errorResponse) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, which by default finishes the activity.
        backPressed = 1;
    }
}
