/*
 * Runs a long-lived Android service that loads endpoint settings from the config API, registers
 * the device, and keeps a notification websocket connected. onStartCommand takes the caller's
 * ResultReceiver and settings from the intent. It then starts a loop that retries APIconfiguration
 * every 5 seconds until a core base URL is known, and replaces any running monitor thread with a
 * new one. The monitor polls the static socket nws, reconnecting when it is missing or closed and
 * pinging it when open; onError also schedules a reconnect. Each incoming message is acknowledged,
 * shown as a system notification and an activity, and saved as a file, while a repeating alarm set
 * in onCreate broadcasts a restart request every minute.
 */
package com.calvevel.eqsdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.calvevel.eqsdk.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Models.EQRouteInfo;
import com.calvevel.eqsdk.Models.UserNotification;
import com.calvevel.eqsdk.Models.UserNotifications;
import com.calvevel.eqsdk.Networking.EQApiMethods;
import com.calvevel.eqsdk.Networking.EQError;
import com.calvevel.eqsdk.RestClientConnection.EQRestClient;
import com.google.common.io.Files;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class EQNotificationService extends Service {

    public  static final String MyPREFERENCES = "mSettingData";
    public static final int ACTION_API_LOADED=6;
    private static final String LOGTAG = EQNotificationService.class.getSimpleName();
    /**
     * Maps a lowercased message type to the activity class showAlertBox opens for it; static, so
     * registrations made before the service starts still apply.
     */
    private static Hashtable<String,Class> customAlertList = new Hashtable<>();
    /**
     * Incremented before each notification, so the first one uses 1; it is both the notification
     * id and the PendingIntent request code.
     */
    public int notificationId = 0;
    /**
     * Shared by every instance, the monitor thread and the reconnect scheduler; null until the
     * first connect attempt.
     */
    public static NotificationWebSocket nws;
    URI wsURI;
    volatile Thread webSocketMonitorThread;
    /**
     * Stop flag for runWebSocketMonitor: null ends the loop after its current sleep, any object
     * means keep running; volatile so the monitor thread sees the change.
     */
    volatile Object webSocketMonitorThreadShouldRun = new Object();
    public static String DeviceId,  DeviceInfoId;
    private SharedPreferences sharedpreferences;
    /**
     * Set from the intent extra in onStartCommand and sent ACTION_API_LOADED once the config
     * response arrives.
     */
    private static ResultReceiver internalReceiver;
    private static EQLocationReceiver externalReceiver;
    private String mApiKey;
    private static Context baseContext;
    private EQSettings settings;
    private Context activityContext;

    /**
     * Lets app code create an instance outside the system lifecycle; saveSharedSettings then opens
     * preferences through this context, and the static externalReceiver is cleared.
     */
    public EQNotificationService(Context context) {

        activityContext = context;
        externalReceiver = null;

    }

    public EQNotificationService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        long delayInSeconds = 60;
        AlarmManager  mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("serviceRestartAlarm");
        i.putExtra("service", "EQNotificationService");
        // The request code comes from the class name, so each onCreate replaces the same alarm
        // under FLAG_UPDATE_CURRENT instead of adding one; the "service" extra is what
        // EQNotificationServiceRestartReceiver reads to pick a service.
        PendingIntent pi = PendingIntent.getBroadcast(this, this.getClass().getSimpleName().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        // With delayInSeconds = 60 the first broadcast fires 60,000 ms after now and repeats every
        // 60,000 ms, waking the device if needed.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * delayInSeconds,
                1000 * delayInSeconds, pi);
        Log.d(LOGTAG, System.currentTimeMillis() + " EQNotificationService onCreate");
    }

    public EQSettings getSettings()
    {
        return settings;
    }

    public void setSettings(EQSettings settings)
    {
        this.settings = settings;
        // Also writes URL, location interval and map key to preferences.
        saveSharedSettings(settings);
    }

    public static void setCustomAlertBox(String notificationType,Class activityClass)
    {
        // Keys are lowercased so the lookup in showAlertBox ignores case; a second registration
        // for the same type replaces the first.
        customAlertList.put(notificationType.toLowerCase(),activityClass);

    }

    public void setNotificationReceiver(EQLocationReceiver receiver)
    {
        externalReceiver =receiver;
    }

    /**
     * Sends the static externalReceiver under "internalReceiver", so onStartCommand of the running
     * service stores it as internalReceiver; a null context falls back to this instance's
     * application context.
     */
    public void start(Context context)
    {
        if(context!=null) {

            Intent serviceBroadcastIntent = new Intent(context, EQNotificationService.class);
            serviceBroadcastIntent.putExtra("internalReceiver", externalReceiver);
           context.startService(serviceBroadcastIntent);
        }
        else {
            Intent serviceBroadcastIntent = new Intent(getApplicationContext(), EQNotificationService.class);
            serviceBroadcastIntent.putExtra("internalReceiver", externalReceiver);
            getApplicationContext().startService(serviceBroadcastIntent);
            System.out.println("called ===>>>");
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.d(LOGTAG,"onStartCommand, startId:" + startId);
        try {

            this.sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

            this.baseContext = getBaseContext();
            // DeviceId is static and becomes the last path segment of the websocket URL.
            DeviceId = Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // START_STICKY restarts can deliver a null intent, so extras are read only when
            // present; missing extras keep the values from earlier starts.
            if (intent != null ) {

                if (intent.hasExtra("internalReceiver") && intent.getParcelableExtra("internalReceiver")!=null ) {
                    internalReceiver = intent.getParcelableExtra("internalReceiver");
                }


                if (intent.hasExtra("settings") && intent.getParcelableExtra("settings")!=null) {
                    this.settings = intent.getParcelableExtra("settings");

                }
            }

            // Runs on its own thread because APIconfiguration makes a blocking network call.
            fetchConfig();

            // stop any running monitor thread, then start a fresh one
            Thread restartWebSocketMonitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // join waits until the old loop sees the null flag, which can take up to one
                    // 20-second sleep; the new flag object is set only after that loop has ended.
                    if (webSocketMonitorThread != null) {
                        Log.d(LOGTAG,"webSocketMonitorThread.join()...");
                        webSocketMonitorThreadShouldRun = null;
                        try {
                            webSocketMonitorThread.join();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        webSocketMonitorThreadShouldRun = new Object();
                    }

                    webSocketMonitorThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runWebSocketMonitor();
                        }
                    });
                    webSocketMonitorThread.start();
                }
            });
            // The restart itself runs off the calling thread because join can block for seconds.
            restartWebSocketMonitorThread.start();
        }
        catch (Exception ex) {
            Log.e("Service","onStartCommand", ex);
        }
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    public void fetchConfig()
    {
        Thread fetchConfig=new Thread(new Runnable() {
            @Override
            public void run() {

                // Retries every 5 seconds until APIconfiguration has stored a core base URL; a
                // failed or rejected response leaves it null and the loop continues.
                while (EQSettings.getInstance().getApiBaseUrl()==null)
                {
                    APIconfiguration();

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        fetchConfig.start();

    }

    private void runWebSocketMonitor() {

        int monitorSleepTime = 20000;

        Log.d(LOGTAG,"webSocketMonitorThread entering loop");

        // Runs until onDestroy or a restart sets the flag to null.
        while (webSocketMonitorThreadShouldRun != null) {

            try {

                if (nws == null) {
                    connectToNotificationWebsocket();
                } else {


                    // Each pass starts from 20 s; only CLOSING shortens it.
                    monitorSleepTime = 20000;    // reset back to 20 sec
                    WebSocket.READYSTATE readyState = nws.getReadyState();

                    switch (readyState) {

                        case CLOSING:
                            // So a socket seen CLOSING is checked again after 5 s, and once CLOSED
                            // the next pass reconnects.
                            monitorSleepTime = 5000;    // only 5 seconds till it is fully closed
                            break;
                        case CLOSED:
                            connectToNotificationWebsocket();
                            break;
                        case CONNECTING:
                        case NOT_YET_CONNECTED:
                            break;
                        case OPEN:
                            // A ping keeps an open connection active; the reply is logged in
                            // onWebsocketPong.
                            FramedataImpl1 resp = FramedataImpl1.get(Framedata.Opcode.PING);
                            nws.sendFrame(resp);
                            break;
                        default:
                            Log.w(LOGTAG,"Unknown websocket readystate: " + readyState);
                            break;
                    }
                }

                Thread.sleep(monitorSleepTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Closing the shared socket on exit means the next monitor finds it closing or closed and
        // reconnects.
        if (nws != null) {
            try {
                nws.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d(LOGTAG,"webSocketMonitorThread exiting loop");
    }

    /**
     * Needs EQSettings to already hold an API URL; without it this only logs.
     */
    private void APIconfiguration() {
        try {
            if (EQSettings.getInstance().getApiUrl()!=null) {

                if (this.sharedpreferences == null)
                    this.sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

                if (this.sharedpreferences == null)
                    Log.w(LOGTAG,"sharedPreferences is null");


                try {
                    // The key comes from the app manifest's meta-data entry "EQ-Api-Key"; a
                    // missing metaData bundle throws NullPointerException, which is logged and
                    // leaves mApiKey unset.
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    this.mApiKey = bundle.getString("EQ-Api-Key");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(LOGTAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e(LOGTAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
                }

                Log.d(LOGTAG,"APIKEY defined: " + (this.mApiKey != null));

                String apiUrl = EQSettings.getInstance().getApiUrl();
                EQApiMethods eqService = EQRestClient.getClientwithHeader(apiUrl, this.mApiKey);

                Call<String> call = eqService.getAPIConfig("");

                // execute blocks until the response arrives, so this runs only on the fetchConfig
                // thread.
                Response<String> response = call.execute();
                String mApiResponse = response.body();
                if (mApiResponse != null) {
                    // A body containing the text "error" anywhere is treated as a rejected key.
                    if (!mApiResponse.contains("error")) {

                        try {
                            JSONObject mApiResponseObject = new JSONObject(mApiResponse);
                            JSONObject mApiEndpoints = mApiResponseObject.getJSONObject("apiEndpoints");

                            // survey is optional, but each later getString throws JSONException on
                            // a missing key and skips the remaining setters; for example, a
                            // response without "telemetry" still sets the survey and core-base
                            // URLs, which ends the fetchConfig retries.
                            String surveyUrl = mApiEndpoints.optString("survey",null);
                            if (surveyUrl !=null)
                                EQSettings.getInstance().setSurveyEndpoint(surveyUrl);
                            String mCoreBaseUrl = mApiEndpoints.getString("core-base");
                            EQSettings.getInstance().setApiBaseUrl(mCoreBaseUrl);
                            String mTelemetryUrl = mApiEndpoints.getString("telemetry");
                            EQSettings.getInstance().setTelemetryUrl(mTelemetryUrl);
                            String mNotificationUrl = mApiEndpoints.getString("notification");
                            EQSettings.getInstance().setNotificationUrl(mNotificationUrl);
                            String routingEndpoint = mApiEndpoints.getString("routing");
                            EQSettings.getInstance().setRoutingBaseUrl(routingEndpoint);
                            String mSkmapKey = mApiResponseObject.getString("skmapsApi");
                            EQSettings.getInstance().setMapKey(mSkmapKey);
                            String mPoiUpdateUrl = mApiEndpoints.getString("poiUpdates");
                            EQSettings.getInstance().setPoiUpdateUrl(mPoiUpdateUrl);
                            // locationUpdateInterval is read from the top-level deviceSettings
                            // object, not from apiEndpoints.
                            long mLocationUpdateTime = mApiResponseObject.getJSONObject("deviceSettings").getLong("locationUpdateInterval");
                            EQSettings.getInstance().setLocationUpdateTimeInterval(mLocationUpdateTime);

                        } catch (JSONException e) {
                            Log.e("EQNotificationService","Apiconfiguration",e);
                            Log.d(LOGTAG,"response.body():" + mApiResponse);
                            Log.d(LOGTAG,"response.code():" + response.code());

                        }

                        // Sent with the raw response text even when parsing above failed.
                        if (internalReceiver != null) {
                            Bundle b = new Bundle();
                            b.putString("apiconfig", mApiResponse);
                            internalReceiver.send(ACTION_API_LOADED, b);
                        }

                        // After registerDevice stores an id, later calls find it here and skip
                        // registration.
                        DeviceInfoId = this.sharedpreferences.getString("deviceinfoid", null);
                        if (DeviceInfoId == null) {
                            registerDevice();
                        }

                    } else {
                        Log.e("EQNotificationService", "Api Key is Invalid" + mApiResponse.toString());
                    }

                } else {
                    Log.e("EQNotificationService", "API Responce NULL");
                }
            }
            else{
                Log.e("EQNotificationService", "APIconfiguration");
            }

        } catch (Exception ex) {
            Log.e("EQNotificationService","APIconfiguration",ex);
        }

    }

    /**
     * Builds the URL as the notification endpoint, "/" and DeviceId, so endpoint ".../notify" with
     * id "abc" gives ".../notify/abc". An open socket is kept; any other existing one is closed
     * and replaced.
     */
    public void connectToNotificationWebsocket()
    {
        try {

            if (DeviceId==null)
            {
                Log.e(LOGTAG,"DeviceId was null");
            }
            else if (DeviceId.length()==0)
            {
                Log.e(LOGTAG, "DeviceId was 0 length");
            }
            else
            {
                String wsUrl = EQSettings.getInstance().getNotificationUrl();
                if (wsUrl == null)
                    Log.e(LOGTAG,"NotificationUrl was null");
                else
                {
                    wsUrl = EQSettings.getInstance().getNotificationUrl()+ "/" + DeviceId;

                    boolean createNewWS = true;
                    if (nws != null) {
                        if (nws.getReadyState() == WebSocket.READYSTATE.OPEN)
                            createNewWS = false;
                    }
                    if (createNewWS) {
                        wsURI = new URI(wsUrl);
                        if (nws != null)
                            nws.close();
                        nws = null;
                        nws = new NotificationWebSocket(wsURI);
                        // connect returns before the handshake completes, so the monitor sees
                        // CONNECTING until it does.
                        nws.connect();
                    }
                }
            }
        }
        catch (URISyntaxException ex)
        {
            Log.e(LOGTAG,"Invalid wsUrl: " + ex.toString());
        }
    }

    /*
        Registers the device with the core API and stores the returned DeviceInfoId in the shared preferences.
     */
    public void registerDevice() {

        // Reads DeviceId again through baseContext, which onStartCommand sets.
        this.DeviceId = Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (EQSettings.getInstance().getApiBaseUrl() != null) {
            EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());

            Call<String> call = restService.registerDevice(this.DeviceId);
            // The request is asynchronous; DeviceInfoId stays null until onResponse runs.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    try {

                        if (response.body() != null) {
                            JSONObject obj = new JSONObject(response.body());
                            // A body without DeviceInfoID stores nothing, so the next
                            // APIconfiguration tries registration again.
                            if (obj.has("DeviceInfoID")) {
                                DeviceInfoId = obj.getString("DeviceInfoID");
                                SharedPreferences.Editor prefEditor = sharedpreferences.edit();
                                prefEditor.putString("deviceinfoid", DeviceInfoId);
                                prefEditor.commit();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(LOGTAG, "response.body():" + response.body());
                        Log.d(LOGTAG, "response.code():" + response.code());

                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("registerDevice", "OnFailure", t);

                }
            });
        } else {
            Log.e("EQNotificatonService", "Fail in registerDevice");
        }

    }

    /**
     * The values written come from the EQSettings singleton, not from the settings argument, which
     * is only kept in the field; without a context from the constructor the service itself opens
     * the preferences.
     */
    private void saveSharedSettings(EQSettings settings)
    {
        this.settings = settings;
        if (this.sharedpreferences == null)
            this.sharedpreferences = (activityContext != null ? activityContext : this).getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedpreferences.edit();
        prefEditor.putString("ApiUrl", EQSettings.getInstance().getApiBaseUrl());
        // Stored as text, e.g. an interval of 30000 becomes "30000".
        prefEditor.putString("LocationUpdateFrequency", String.valueOf(EQSettings.getInstance().getLocationUpdateTimeInterval()));
        prefEditor.putString("MapKey", EQSettings.getInstance().getMapKey());
        prefEditor.commit();

    }

    /**
     * Bound clients call getService to reach this running instance directly.
     */
    public class EQServiceBinder extends Binder {
        public EQNotificationService getService() {
            return EQNotificationService.this;
        }
    }

    private final IBinder mBinder = new EQServiceBinder();
    @Override
    public IBinder onBind(Intent intent) {

        Log.d(LOGTAG,System.currentTimeMillis() + " EQNotificationService onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {

        Log.d(LOGTAG,"onDestroy");
        webSocketMonitorThreadShouldRun =null;
        try {
            nws.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Created by the first NotificationWebSocket and shared by all later ones; its single thread
     * runs the delayed reconnects from onError.
     */
    static ScheduledExecutorService scheduledExecutorService;
    public class NotificationWebSocket extends WebSocketClient {

        public NotificationWebSocket(URI serverUri) {

            // Draft_17 selects the RFC 6455 handshake.
            super(serverUri, new Draft_17());

            if (scheduledExecutorService == null)
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(LOGTAG,"NotificationWebSocket opened on " + nws.getURI().toString());
        }

        @Override
        public void onMessage(String message) {
            Log.d(LOGTAG,"Message received: " + message);
            try {
                // Taken before parsing so it reflects the time of receipt.
                long dts = System.currentTimeMillis() ;
                EQNotification n = new EQNotification(message);
                // acknowledge receipt to the server

                JSONObject ackNotif = new JSONObject();
                // The ack is JSON such as {"messageId":"m1","dts":<ms>,"ack":"rx"}; it goes out
                // before display and storage, so a later failure here still leaves the message
                // acknowledged.
                ackNotif.put("messageId", n.getMessageId());
                ackNotif.put("dts", dts);   // delivery time
                ackNotif.put("ack", "rx");
                nws.send(ackNotif.toString());

                createAndroidNotification(n);
                showAlertBox(n);

                File eqDir = getApplicationContext().getFilesDir();
                File notifFile = new File(eqDir,"notif_" + n.getMessageId());
                String eqDirPath = eqDir.getCanonicalPath() + File.separator;
                // The file is written only if its canonical path stays inside the files directory;
                // a messageId of "../x" resolves outside it and is logged instead.
                if (notifFile.getCanonicalPath().startsWith(eqDirPath)) {
                    Files.write(message.getBytes(), notifFile);
                } else {
                    Log.e(LOGTAG,"Invalid messageId for notification file: " + n.getMessageId());
                }

                int numFiles = eqDir.listFiles().length;
                Log.d(LOGTAG,"Wrote to internal directory: " + eqDir.toString() + " Num of files: " + numFiles);


            } catch (Exception ex) {
                Log.e(LOGTAG,"Error in OnMessage(): " + ex.toString());
            }
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            Log.i(LOGTAG, "pong rxd");
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(LOGTAG,"NotificationWebSocket closed: " + reason + " (" + code + ")");
        }

        @Override
        public void onError(Exception ex) {
            Log.d(LOGTAG,"NotificationWebSocket error: " + ex.toString());
            ex.printStackTrace();

            // Reconnects 5 s after an error; if the socket is open again by then,
            // connectToNotificationWebsocket keeps it.
            scheduledExecutorService.schedule(new Runnable() {
                public void run() {
                    connectToNotificationWebsocket();
                }
            }, 5000, TimeUnit.MILLISECONDS);
        }
    }

    public interface CallBack {
        void onConfgApiLoaded(EQConfigAPIResponse configResponse);

        void onDestinationReached(String message);

        void onError(EQError error);

        void onNotificationDetailReceived(UserNotification notification);

        void onNotificationListReceived(UserNotifications notifications);

        void onNotificationReceived(int resultCode, EQNotification notification);

        void onRouteCalculation(EQRouteInfo routeInfo);

        void onSearchIconVisibilty(String visibility);

        void onSingleTapDismissEvent(String event);
    }

    private void showAlertBox(EQNotification eqNotification)
    {
        try {
            Intent intent;
            // Uses the activity registered through setCustomAlertBox for this lowercased type,
            // else EQBaseMessageDialog.
            Class alert=customAlertList.get(eqNotification.getMessageType().toLowerCase());
            if(alert!=null){
                intent = new Intent(getApplication(), alert);
            }else {
                intent = new Intent(getApplication(), EQBaseMessageDialog.class);
            }
            intent.putExtra("notification", eqNotification);

            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is needed because a service is not an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception ex) {
            Log.e("Service","showMessageBox", ex);
        }

    }


    public void showNotificationDetail(EQNotification eqNotification)
    {

        getNotificationDetailById(eqNotification.getMessageId(),eqNotification.getMessageType());
    }



    private void getNotificationDetailById(String messageId,String messageType)
    {

        try {

            HashMap<String,String> params = new HashMap<>();
            params.put("notificationId",messageId);
            params.put("messageType",messageType);


        } catch (Exception ex) {
            Log.e("Service","getNotificationDetailById", ex);
        }
    }





    public void createAndroidNotification(EQNotification eqNotification)
    {

        Context context = getApplicationContext();
        Intent i = new Intent(context, EQNotificationDetailActivity.class);


        i.putExtra("messageId", eqNotification.getMessageId());
        i.putExtra("messageType", eqNotification.getMessageType());

        // Incremented first so each notification gets a new id and request code; reusing a code
        // under FLAG_UPDATE_CURRENT would rewrite the extras of an earlier notification's intent.
        notificationId++;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);


        int importance = Notification.PRIORITY_DEFAULT;
        int icon= R.drawable.ic_info_status;
        // Emergency messages get maximum priority and the warning icon; all other types keep
        // default priority and the info icon.
        if (eqNotification.getMessageType().equalsIgnoreCase(EQApiConstants.NOTIFICATION_TYPE_EMERGENCY))
        {
            importance = Notification.PRIORITY_MAX;
            icon= R.drawable.ic_warning_status;

        }

        Notification noti = new Notification.Builder(getApplicationContext())
                .setContentTitle(eqNotification.getSubject())
                .setContentText(eqNotification.getBody())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setStyle(new Notification.BigTextStyle().bigText(eqNotification.getBody()))
                .setPriority(importance)
                .build();


        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // Adds the default sound and removes the notification once tapped.
        noti.defaults |= Notification.DEFAULT_SOUND;

        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, noti);
    }
}
