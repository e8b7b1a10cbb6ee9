/*
 * Shows one notification, passed as the "notification" parcelable extra, as a dialog-style
 * activity, and reports to the REST backend when it was received and when it was read. onCreate
 * binds EQNotificationService, posts the received time, then fills in title, body, button labels
 * and colors by message type. onOkClick and onCancelClick both post the read time, and the
 * server's response to that post closes the activity. onCancelClick also asks the bound service to
 * show the detail and opens EQNotificationDetailActivity. With no notification the activity
 * finishes at once.
 */
package com.calvevel.eqsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Models.ReadReceivedNotification;
import com.calvevel.eqsdk.Networking.EQApiMethods;
import com.calvevel.eqsdk.Networking.EQApiResponse;
import com.calvevel.eqsdk.Networking.EQTaskCallback;
import com.calvevel.eqsdk.RestClientConnection.EQRestClient;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class EQBaseMessageDialog extends Activity implements EQTaskCallback, EQOnClickMessageDialogListener {
    private TextView txtTitle;
    private TextView txtMessage;
    private Button btnDismiss;
    private Button btnCancel;
    private int layoutResID = 0;
    private View.OnClickListener clickListener = null;
    Activity activityClass = null;
    /**
     * Stays null until mConnection receives the binder, so the code must check it before use.
     */
    EQNotificationService service;
    private EQNotification eqNotification = null;
    private int dialogId = 0;

    //Binding Code for service
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the bound service hands back an EQServiceBinder; any other binder
            // type throws ClassCastException here.
            EQNotificationService.EQServiceBinder serviceBinder = (EQNotificationService.EQServiceBinder) binder;
            service = serviceBinder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only logs; service keeps its last reference after the connection drops.
            Log.i("EQBaseMsgDlg", "onServiceDisconnected: " + className.toString());
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_base_message_dialog);

        //service Binding Code
        Intent i = new Intent(this, EQNotificationService.class);
        // Binding is asynchronous, so service is still null when onCreate returns; onDestroy
        // undoes this binding.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);

        // fetch the notification and its details and store them
        try {
            // Returns null when the extra is absent; updateUserNotification then takes its null
            // branch and calls finish(), and the UI setup below is skipped.
            eqNotification = getIntent().getParcelableExtra("notification");
            updateUserNotification(true);
        }
        catch (Exception ex)
        {
            // Any exception is swallowed, so if the notification was read before the failure, the
            // UI is still filled in below.
            Log.e("EQBaseMessageDialog","onCreate",ex);
        }

        if (eqNotification != null) {
            setMessageUIElements(eqNotification);
        }

    }

    /**
     * Returns the notification read in onCreate, or null if the extra was missing; EQMessageDialog
     * uses it to fill its own layout.
     */
    public  EQNotification getEQNotification(){
        return  eqNotification;
    }


    /**
     * Overrides must call super so the service call, the read receipt and the detail launch still
     * happen.
     */
    @CallSuper
    @Override
    public void onCancelClick(View v){
        if (service != null) {
            service.showNotificationDetail(eqNotification);
        }
        // The read receipt is posted asynchronously, so the activity only finishes once the
        // response arrives; the detail activity below is started before that.
        updateUserNotification(false);
        Intent intent = new Intent(EQBaseMessageDialog.this, EQNotificationDetailActivity.class);
        // EQNotificationDetailActivity reads both extras by these keys and loads nothing without
        // either.
        intent.putExtra("messageId", eqNotification.getMessageId().toString());
        intent.putExtra("messageType", getEQNotification().getMessageType());
        startActivity(intent);

    }

    @CallSuper
    @Override
    public void onOkClick(View v){
        updateUserNotification(false);
    }

    /**
     * true posts the received time and false posts the read time, each as whole seconds. For
     * example, 1234567 ms becomes "1234". Only the read post finishes the activity when it gets a
     * response. With a null notification, neither post is sent and the activity finishes at once.
     */
    public void updateUserNotification(boolean received){
        if (eqNotification != null) {
            // Integer division drops the milliseconds.
            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            ReadReceivedNotification receiptNotification = new ReadReceivedNotification();
            if(received){
                receiptNotification.setReceivedTime(ts);

                // A client is fetched for the current EQSettings base URL on every call.
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.updateUserNotification(receiptNotification);

                // enqueue returns at once; the outcome is only logged, and the activity stays open
                // either way.
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        // The try keeps a failure while logging the body from escaping the
                        // callback.
                        try {
                            Log.v("EQTaskCallback", response.body(), null);
                        }
                        catch (Exception ex)
                        {
                            Log.e("EQTaskCallback", "onSuccess", ex);
                        }

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("EqBaseMessageDialog", "updateUserNotification", t);
                    }
                });
            }else{
                receiptNotification.setReadTime(ts);
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.updateUserNotification(receiptNotification);

                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        try {
                            Log.v("EQTaskCallback", response.body(), null);
                        }
                        catch (Exception ex)
                        {
                            Log.e("EQTaskCallback", "onSuccess", ex);
                        }
                    // Runs for any HTTP response, error status codes included, so every server
                    // reply closes the dialog.
                    finish();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed call only logs, so the dialog stays open until a button is
                        // pressed again.
                        Log.e("EQBaseMessageDialog", t.toString());

                    }
                });
            }
        }
        else {
            // With no notification there is nothing to report or show, so the activity closes.
            finish();
        }



    }

    /**
     * Empty here; EQMessageDialog overrides it to finish.
     */
    @Override
    public void onSuccess(EQApiResponse successResponse) {

    }

    @Override
    public void onError(EQApiResponse errorResponse) {
        // dismiss the dialog on error
        finish();

    }

    /**
     * The first switch sets the button labels and the second sets the texts and colors. Parking
     * notifications and unknown types keep the layout's default button labels. Unknown types also
     * get no title or body.
     */
    public void setMessageUIElements(EQNotification notification) {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnCancel= (Button)findViewById(R.id.btnCancel);
        btnDismiss=(Button)findViewById(R.id.btnDismiss);

        // Lowercasing lets "Emergency" or "EMERGENCY" match the lowercase "emergency" constant.
        switch (notification.getMessageType().toLowerCase()) {
            case EQApiConstants.NOTIFICATION_TYPE_EMERGENCY:
                btnCancel.setText("Details");
                btnDismiss.setText("Dismiss");
                break;


            case EQApiConstants.NOTIFICATION_TYPE_NORMAL:
                btnCancel.setText("Details");
                btnDismiss.setText("Dismiss");
                break;

            case EQApiConstants.NOTIFICATION_TYPE_ROUTE:
                btnCancel.setText("Reroute");
                btnDismiss.setText("Dismiss");
                break;
            // Parking and any unrecognized type fall through here, leaving the button labels as
            // the layout defines them.
            default:
                break;

        }
        if (notification != null) {
            switch (notification.getMessageType().toLowerCase()) {
                case EQApiConstants.NOTIFICATION_TYPE_EMERGENCY:
                    txtTitle.setText(notification.getSubject());
                    txtMessage.setText(notification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.emergency));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.emergency));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.emergency));
                    break;
                case EQApiConstants.NOTIFICATION_TYPE_NORMAL:
                    txtTitle.setText(notification.getSubject());
                    txtMessage.setText(notification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.message));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.message));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.message));
                    break;
                case EQApiConstants.NOTIFICATION_TYPE_ROUTE:
                    txtTitle.setText(notification.getSubject());
                    txtMessage.setText(notification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.route));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.route));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.route));
                    break;
                // Parking is the only type that also tints the message text's background.
                case EQApiConstants.NOTIFICATION_TYPE_PARKING:
                    txtTitle.setText(notification.getSubject());
                    txtMessage.setText(notification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.parking));
                    txtMessage.setBackgroundColor(getResources().getColor(R.color.parking));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.parking));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.parking));

                    break;
            }
        }
    }
    //Unbind the service
    @Override
    public void onDestroy() {
        // Undoes the bindService from onCreate; an exception from unbindService, for example when
        // no binding is registered, is caught and printed.
        super.onDestroy();
        try {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    }
