/*
 * Runs an Android background service that decides, on a repeating schedule, whether to stream the
 * device's position to a telemetry WebSocket, and how often to check again. Each start command
 * opens the preferences, registers a signal-strength listener and fetches remote configuration
 * over REST. That configuration fills the EQSettings singleton with endpoint URLs and the update
 * interval, and keeps the "location-activate" regions in a field. The first start also launches a
 * looper thread for location callbacks and schedules run on a single-thread scheduler. Each run
 * reads the stored sharing mode and the newest fix kept by onLocationChanged, may send a small
 * JSON message, then schedules the next run. onDestroy only marks shutdown, which the next run
 * carries out.
 */
package com.calvevel.eqsdk;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calvevel.eqsdk.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.eqsdk.APIConfigModels.Feature;
import com.calvevel.eqsdk.APIConfigModels.Point;
import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Models.EQRouteInfo;
import com.calvevel.eqsdk.Models.UserLocation;
import com.calvevel.eqsdk.Models.UserLocationSmall;
import com.calvevel.eqsdk.Models.UserNotification;
import com.calvevel.eqsdk.Models.UserNotifications;
import com.calvevel.eqsdk.Networking.EQError;
import com.calvevel.eqsdk.Networking.EQSignalIdentifier;
import com.calvevel.eqsdk.RestClientConnection.EQRestClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class EQLocationService extends Service implements LocationListener, Runnable {

    /**
     * Static, so it is shared by every instance in the process; onStartCommand sets it, and the
     * config callback reads it again to refresh DeviceId.
     */
    private static Context baseContext;
    /**
     * Comes from the start intent's "internalReceiver" extra; after a config response it receives
     * ACTION_API_LOADED with the raw response text under "apiconfig".
     */
    private static ResultReceiver internalReceiver;
    /**
     * Static holder for the receiver given to setLocationReceiver; start puts it into the intent,
     * so it comes back to onStartCommand as internalReceiver. The context constructor resets it to
     * null.
     */
    private static EQLocationReceiver externalReceiver;
    private static String LOGTAG = EQLocationService.class.getSimpleName();
    public static final int ACTION_API_LOADED = 6;
    public static final String MyPREFERENCES = "mSettingData";
    /**
     * Static and shared between threads: onLocationChanged writes it on the looper thread,
     * APIconfiguration seeds it from the last known fix, and run reads it on the scheduler thread.
     */
    public static Location currentLocation;
    /**
     * Settings.Secure.ANDROID_ID, copied into every outgoing location message.
     */
    public static String DeviceId;
    /**
     * Set to this in onStartCommand so the dialog's click handler can schedule run from inside its
     * anonymous class.
     */
    public Runnable runnableContext = null;
    private LocationManager locationManager = null;
    /**
     * Written to the preferences only when no "ShareMyLocation" value has been stored yet.
     */
    public ShareMyLocation defaultShareMyLocation = EQLocationService.ShareMyLocation.NEAR_BY_EVENT;
    private EQSettings settings;
    private RadioButton radioNever, radioAlways, radioOnlyDuringNearbyEvents;
    private RadioGroup radioshareMyLocation;
    public static RadioButton checkedRadioButton;
    private Context activityContext;
    /**
     * Both criteria are configured in the no-argument constructor; run picks fine or coarse
     * according to the distance to the nearest active region.
     */
    Criteria coarseCriteria = new Criteria();
    Criteria fineCriteria = new Criteria();
    /**
     * Handle of the one pending run; every reschedule cancels it first, so no more than one future
     * is pending at a time.
     */
    ScheduledFuture nextRunFuture;
    LocationLooperThread locationLooperThread;
    /**
     * Set by LocationLooperThread and passed to requestLocationUpdates, so location callbacks
     * arrive on that thread and not on the scheduler thread.
     */
    Looper locationUpdateLooper;
    EQSignalIdentifier pslistener;
    /**
     * One-based position of the last radio button chosen in the dialog.
     */
    int checkedIndex;
    URI wsURI;
    /**
     * Created lazily by the first run that has something to send, and replaced whenever it is
     * found closed or closing.
     */
    LocationWebSocket lws = null;
    Gson gson = new GsonBuilder().create();
    /**
     * Acts as a flag: non-null while the service runs, nulled by onDestroy, and checked at the end
     * of each run.
     */
    Object serviceShutDown = new Object();
    private SharedPreferences sharedpreferences;
    private TelephonyManager telephonyManager;
    /**
     * The "location-activate" object from the config response, or null when the response has none;
     * run passes its "features" array to EQRegion.
     */
    JSONObject locationActivateFeatureCollection;
    /**
     * Kept between calls, so a lookup that finds no registered cell returns the previous value,
     * which starts at 0.
     */
    int strength;
    /**
     * The fields from here to mPoints are scratch state that the feature loop in APIconfiguration
     * overwrites once per feature.
     */
    String mTypeFeature;
    String mTypeShape;
    JSONArray coordinates;
    ArrayList<Feature> featureList;
    ArrayList<Point> mPoints;
    /**
     * Read from the manifest meta-data key "EQ-Api-Key"; with no key, no configuration is
     * requested.
     */
    private String mApiKey;
    private final IBinder mBinder = new EQServiceBinder();
    /**
     * A single thread, so two runs never overlap and the state shared between them needs no
     * locking.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Records the caller's context for start and saveSharedSettings. The criteria and the
     * scheduler are set up only by the no-argument constructor, which the system uses when it
     * creates the service.
     */
    public EQLocationService(Context CurContext) {
        activityContext = CurContext;
        externalReceiver = null;
    }

    public EQLocationService() {
        coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        coarseCriteria.setSpeedRequired(false);
        coarseCriteria.setAltitudeRequired(false);
        coarseCriteria.setBearingRequired(false);

        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        fineCriteria.setSpeedRequired(true);
        fineCriteria.setAltitudeRequired(false);
        fineCriteria.setBearingRequired(false);

        Log.d(LOGTAG, System.currentTimeMillis() + " EQLocationService default constructor");

        // The one thread on which every run executes, whether it was scheduled by onStartCommand,
        // the dialog or run itself.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    }

    /**
     * Sets a repeating broadcast alarm with action "serviceRestartAlarm" and extra
     * service=EQLocationService. With a delay of 60 s the first alarm fires 60,000 ms after now
     * and then every 60,000 ms.
     */
    public void onCreate() {
        super.onCreate();
        Log.d(LOGTAG, System.currentTimeMillis() + " EQLocationService onCreate");

        long delayInSeconds = 60;
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent("serviceRestartAlarm");
        alarmIntent.putExtra("service", "EQLocationService");
        // The request code comes from the class name's hash, so every onCreate builds an equal
        // PendingIntent; AlarmManager replaces an alarm set for the same PendingIntent, so alarms
        // do not pile up.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, getClass().getSimpleName().hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when the
        // alarm fires.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (delayInSeconds * 1000), (delayInSeconds * 1000), pendingAlarmIntent);
    }

    public EQSettings getSettings() {
        return settings;
    }

    /**
     * Persists through saveSharedSettings, which writes the singleton's values rather than fields
     * of this argument.
     */
    public void setSettings(EQSettings settings) {
        this.settings = settings;
        saveSharedSettings(settings);
    }

    /**
     * Writes the static field through this, so the value is seen by every instance.
     */
    public void setLocationReceiver(EQLocationReceiver externalReceiver) {
        this.externalReceiver = externalReceiver;
    }

    /**
     * The receiver is passed under the key "internalReceiver", which onStartCommand reads back as
     * a parcelable.
     */
    public void start(Context context) {
        activityContext = context;
        if (context != null) {
            Intent intent = new Intent(context, EQLocationService.class);
            intent.putExtra("internalReceiver", externalReceiver);
            context.startService(intent);
        } else {
            // Without a context this uses the instance's own application context, so this branch
            // depends on the instance being a service the system has already set up.
            Intent intent = new Intent(this.getApplicationContext(), EQLocationService.class);
            intent.putExtra("internalReceiver", externalReceiver);
            this.getApplicationContext().startService(intent);
            System.out.println("called ===>>>");
        }
    }

    /**
     * Returns START_STICKY, so the system may restart the service with a null intent; hence
     * the null checks on intent. Setup errors are only logged. The finally block starts the looper
     * thread and schedules the first run on the first start command only.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOGTAG, "onStartCommand: startId:" + startId);

        try {
            // Opened first, because run and the dialog both read and write this file.
            sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

            // If no value for "ShareMyLocation" is stored, then store it with default value
            if (sharedpreferences.getString("ShareMyLocation", null) == null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("ShareMyLocation", String.valueOf(defaultShareMyLocation));
                // commit writes synchronously, so the default is stored before the first run reads
                // it.
                editor.commit();
            }

            locationManager = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);
            telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            pslistener = new EQSignalIdentifier();
            // Registers for signal-strength changes; the listener keeps its state outside this
            // class.
            telephonyManager.listen(pslistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            // Runs on every start command, so each start fetches the configuration again; the
            // request is asynchronous and returns before any response arrives.
            APIconfiguration();

            // An extra overwrites a field only when present and non-null, so a sticky restart with
            // a null intent keeps the receiver and settings from earlier.
            if (intent != null && intent.hasExtra("internalReceiver") && intent.getParcelableExtra("internalReceiver") != null)
                internalReceiver = intent.getParcelableExtra("internalReceiver");
            if (intent != null && intent.hasExtra("settings") && intent.getParcelableExtra("settings") != null)
                settings = intent.getParcelableExtra("settings");

            baseContext = getBaseContext();
            // Read again in the config callback; every message sent carries this value.
            DeviceId = Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e("Service", "onStartCommand", e);
        } finally {
            runnableContext = this;
            // Only the first start command on this instance creates the looper thread and
            // schedules a run; later starts leave the existing chain of runs alone.
            if (locationLooperThread == null) {
                locationLooperThread = new LocationLooperThread();
                locationLooperThread.start();

                // The first delay uses whatever interval the singleton holds now, since the config
                // response that may change it is still pending.
                nextRunFuture = scheduledExecutorService.schedule(this, EQSettings.getInstance().getLocationUpdateTimeInterval(), TimeUnit.MILLISECONDS);
            }
        }

        return START_STICKY;
    }

    public void showShareMyLocation() {
        // TYPE_SYSTEM_ALERT lets a dialog be shown from a service, which has no activity window to
        // attach to.
        final Dialog d = new Dialog(this);
        d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        d.setContentView(R.layout.layout_sharemylocation);
        d.setCanceledOnTouchOutside(false);

        radioshareMyLocation = (RadioGroup) d.findViewById(R.id.radioshareMyLocation);

        Button btnOkShareMyLocation = (Button) d.findViewById(R.id.btnOkShareMyLocation);
        radioNever = (RadioButton) d.findViewById(R.id.radioNever);
        radioAlways = (RadioButton) d.findViewById(R.id.radioAlways);
        radioOnlyDuringNearbyEvents = (RadioButton) d.findViewById(R.id.radioOnlyDuringNearbyEvents);

        // A missing setting preselects NEAR_BY_EVENT, matching the default that onStartCommand
        // stores.
        ShareMyLocation shareMyLocation = EQSettings.getInstance().getShareMyLocation();
        if (shareMyLocation == null) {
            shareMyLocation = EQLocationService.ShareMyLocation.NEAR_BY_EVENT;

        }
        if (EQLocationService.ShareMyLocation.NEVER == shareMyLocation) {
            radioNever.setChecked(true);
        }
        if (EQLocationService.ShareMyLocation.ALWAYS == shareMyLocation) {
            radioAlways.setChecked(true);
        }
        if (EQLocationService.ShareMyLocation.NEAR_BY_EVENT == shareMyLocation) {
            radioOnlyDuringNearbyEvents.setChecked(true);
        }

        btnOkShareMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // NEVER only cancels the pending run and schedules none, so the loop stops here;
                // the other two choices cancel it and start a new chain after one update interval.
                if (radioNever.isChecked()) {
                    EQSettings.getInstance().setShareMyLocation(EQLocationService.ShareMyLocation.NEVER);
                    if (nextRunFuture != null) {
                        nextRunFuture.cancel(false);
                    }
                }

                if (radioOnlyDuringNearbyEvents.isChecked()) {

                    EQSettings.getInstance().setShareMyLocation(EQLocationService.ShareMyLocation.NEAR_BY_EVENT);
                    if (nextRunFuture != null) {
                        nextRunFuture.cancel(false);
                    }
                    nextRunFuture = scheduledExecutorService.schedule(runnableContext, EQSettings.getInstance().getLocationUpdateTimeInterval(), TimeUnit.MILLISECONDS);
                }

                if (radioAlways.isChecked()) {
                    EQSettings.getInstance().setShareMyLocation(EQLocationService.ShareMyLocation.ALWAYS);
                    if (nextRunFuture != null) {
                        nextRunFuture.cancel(false);
                    }
                    nextRunFuture = scheduledExecutorService.schedule(runnableContext, EQSettings.getInstance().getLocationUpdateTimeInterval(), TimeUnit.MILLISECONDS);
                }
                // run reads the mode from these preferences, not from the singleton, so this write
                // is what changes its behaviour; sharedpreferences must already have been opened
                // by onStartCommand or saveSharedSettings.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("ShareMyLocation", String.valueOf(EQSettings.getInstance().getShareMyLocation()));
                editor.commit();

                d.dismiss();

            }
        });

        // Records the checked button and its one-based index; the OK handler reads the radio
        // buttons directly and not these values.
        radioshareMyLocation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // find which radio button is selected
                checkedRadioButton = (RadioButton) radioshareMyLocation.findViewById(checkedId);
                checkedIndex = radioshareMyLocation.indexOfChild(checkedRadioButton);
                checkedIndex = checkedIndex + 1; // because it starts at 0

            }
        });

        Button btnCancleShareMyLocation = (Button) d.findViewById(R.id.btnCancleShareMyLocation);
        // Cancel closes the dialog without touching the settings, the preferences or the schedule.
        btnCancleShareMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Loads the API key from the manifest, then, when both the key and the singleton's API URL are
     * set, requests the configuration asynchronously and copies its endpoints, interval and
     * regions into the singleton and fields.
     */
    private void APIconfiguration() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            mApiKey = ai.metaData.getString("EQ-Api-Key");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGTAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        try {

            String apiUrl = EQSettings.getInstance().getApiUrl();
            if (apiUrl != null) {
                if (sharedpreferences == null) {
                    sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                }
                if (sharedpreferences == null) {
                    Log.w(LOGTAG, "sharedPreferences is null");
                }

                // Null and empty keys are handled alike: no request is made.
                if (mApiKey == null) {
                    Log.e("SERVICE", "NO API KEY DEFINED");
                } else if (mApiKey.length() == 0) {
                    Log.e("SERVICE", "NO API KEY DEFINED");
                } else {
                    Log.d(LOGTAG, "APIKEY defined");
                    // Seeds the shared fix with the last known location, so a run may find a fix
                    // before any update has arrived.
                    currentLocation = getLocation();
                    apiUrl = EQSettings.getInstance().getApiUrl();
                    Call<String> call = EQRestClient.getClientwithHeader(apiUrl, mApiKey).getAPIConfig("");

                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Response<String> response) {

                            String apiResponse = response.body();

                            if (apiResponse != null) {
                                // Any body that contains the text "error" anywhere is taken as a
                                // rejected key, and nothing is stored.
                                if (!apiResponse.contains("error")) {

                                    // getString and getJSONObject throw when a key is missing,
                                    // which ends parsing at that point; values stored before it
                                    // remain. For example, with no "routing" key, core-base,
                                    // telemetry and notification are kept, but the map key, POI
                                    // URL, interval and regions are not set.
                                    try {
                                        JSONObject mApiResponseObject = new JSONObject(apiResponse);

                                        JSONObject mApiEndpoints = mApiResponseObject.getJSONObject("apiEndpoints");
                                        String mCoreBaseUrl = mApiEndpoints.getString("core-base");
                                        EQSettings.getInstance().setApiBaseUrl(mCoreBaseUrl);

                                        String mTelemetryUrl = mApiEndpoints.getString("telemetry");
                                        EQSettings.getInstance().setTelemetryUrl(mTelemetryUrl);

                                        String mNotificationUrl = mApiEndpoints.getString("notification");
                                        EQSettings.getInstance().setNotificationUrl(mNotificationUrl);

                                        String mRoutingBaseUrl = mApiEndpoints.getString("routing");
                                        EQSettings.getInstance().setRoutingBaseUrl(mRoutingBaseUrl);

                                        String mSkmapKey = mApiResponseObject.getString("skmapsApi");
                                        EQSettings.getInstance().setMapKey(mSkmapKey);

                                        String mPoiUpdateUrl = mApiEndpoints.getString("poiUpdates");
                                        EQSettings.getInstance().setPoiUpdateUrl(mPoiUpdateUrl);

                                        JSONObject mDeviceSettings = mApiResponseObject.getJSONObject("deviceSettings");
                                        // The scheduling calls use this value as milliseconds.
                                        long mLocationUpdateTime = mDeviceSettings.getLong("locationUpdateInterval");
                                        EQSettings.getInstance().setLocationUpdateTimeInterval(mLocationUpdateTime);

                                        // Rebuilt for each response, so features from an earlier
                                        // response do not carry over.
                                        featureList = new ArrayList<Feature>();
                                        locationActivateFeatureCollection = mApiResponseObject.optJSONObject("location-activate");

                                        if (locationActivateFeatureCollection != null) {
                                            JSONArray mFeatureList = mApiResponseObject.getJSONObject("location-activate").getJSONArray("features");

                                            for (int i = 0; i < mFeatureList.length(); i++) {
                                                // Each feature has its own try, so one malformed
                                                // feature is skipped and the rest are still added.
                                                try {

                                                    Feature feature = new Feature();

                                                    JSONObject objFeature = (JSONObject) mFeatureList.get(i);

                                                    mPoints = new ArrayList<Point>();


                                                    //Get Feature type
                                                    mTypeFeature = objFeature.getString("type");

                                                    JSONObject obj = objFeature.getJSONObject("geometry");

                                                    //Get geo shape
                                                    mTypeShape = obj.getString("type");
                                                    coordinates = obj.getJSONArray("coordinates");

                                                    JSONObject objProperties = objFeature.getJSONObject("properties");

                                                    // optLong gives 0 for a missing key, so a feature
                                                    // with no "start" starts at 0; a missing "stop"
                                                    // becomes Long.MAX_VALUE, leaving the feature
                                                    // open-ended.
                                                    long startTime = objProperties.optLong("start");
                                                    long stopTime = objProperties.optLong("stop");
                                                    feature.startTimestamp = startTime;

                                                    if (objProperties.has("stop")) {
                                                        feature.stopTimestamp = stopTime;
                                                    } else {
                                                        feature.stopTimestamp = Long.MAX_VALUE;
                                                    }

                                                    // Points from every ring are flattened into one
                                                    // list; each position is read index 1 first and
                                                    // index 0 second, matching GeoJSON's
                                                    // longitude-then-latitude order. For example, [13.4,
                                                    // 52.5] becomes new Point(52.5, 13.4).
                                                    if (mTypeShape.equalsIgnoreCase("polygon")) {

                                                        for (int j = 0; j < coordinates.length(); j++) {
                                                            JSONArray mCoordinateList = (JSONArray) coordinates.get(j);

                                                            for (int k = 0; k < mCoordinateList.length(); k++) {
                                                                JSONArray mCoordinate = (JSONArray) mCoordinateList.get(k);

                                                                Point mpoint = new Point(mCoordinate.getDouble(1), mCoordinate.getDouble(0));
                                                                mPoints.add(mpoint);
                                                            }
                                                        }

                                                    }

                                                    if (mTypeShape.equalsIgnoreCase("point")) {

                                                        Point mpoint = new Point(coordinates.getDouble(1), coordinates.getDouble(0));
                                                        mPoints.add(mpoint);

                                                    }

                                                    // Shapes other than polygon and point reach this
                                                    // line with an empty point list.
                                                    feature.setPolygon(mPoints);
                                                    featureList.add(feature);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        } else {
                                            Log.i(LOGTAG, "location-activate not defined");
                                        }
                                    } catch (JSONException e) {
                                        Log.e("EQLocationService", "Apiconfiguration", e);
                                        Log.d(LOGTAG, "response.body():" + apiResponse);
                                        Log.d(LOGTAG, "response.code():" + response.code());
                                    }

                                    // Sent even when parsing threw above, because that exception
                                    // is caught; the receiver gets the raw text rather than the
                                    // parsed values.
                                    if (internalReceiver != null) {
                                        Bundle data = new Bundle();
                                        data.putString("apiconfig", apiResponse);
                                        internalReceiver.send(ACTION_API_LOADED, data);
                                    }

                                    DeviceId = Settings.Secure.getString(baseContext
                                            .getContentResolver(), Settings.Secure.ANDROID_ID);

                                } else {
                                    Log.e("EQLocationService", "Api Key is Invalid" + apiResponse);
                                }
                            } else {
                                Log.e("EQLocationService", "API Response NULL");
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e("ApiConfiguration", "OnFailure", t);
                        }
                    });
                }
            } else {
                Log.e("EQLocationService", "APIconfiguration");
            }

        } catch (Exception e1) {
            Log.e("EQLocationService", "APIconfiguration", e1);
        }
    }

    /**
     * One scheduled pass: make sure there is a fresh fix, decide from the sharing mode and the
     * region estimates whether to send, send over the socket if it is open, then schedule the next
     * pass in finally.
     */
    public void run() {
        long nextRunsUpdateInterval = EQSettings.getInstance().getLocationUpdateTimeInterval();
        ShareMyLocation shareMyLocation = null;
        // Records whether this run asked for a fresh fix, so finally does not remove the listener
        // before that fix can arrive.
        boolean fixRequested = false;

        // The mode stored by onStartCommand or the dialog, held as the enum constant's name.
        String shareMyLocationString = sharedpreferences.getString("ShareMyLocation", null);

        try {

            if (shareMyLocationString != null) {
                shareMyLocation = ShareMyLocation.valueOf(shareMyLocationString);
            }

            if (currentLocation == null) {
                Log.i(LOGTAG, "getting initial location fix...");
                // Any earlier registration is cleared first; then updates are requested with no
                // minimum time or distance, delivered on the looper thread.
                locationManager.removeUpdates(EQLocationService.this);
                locationManager.requestLocationUpdates(0, 0, fineCriteria, this, locationUpdateLooper);
                fixRequested = true;
            }

            if (currentLocation != null) {
                final long maxAge = 30000;
                // A fix older than 30 s is stale: with a fix taken 45,000 ms ago, 45,000 > 30,000,
                // so a fresh fix is requested and the exception jumps to finally, skipping any
                // send; the next run comes after the default interval.
                if ((currentLocation.getTime() < (System.currentTimeMillis() - maxAge))) {
                    locationManager.removeUpdates(this);
                    locationManager.requestLocationUpdates(0, 0, fineCriteria, this, locationUpdateLooper);
                    fixRequested = true;
                    throw new TryCatchBreakException("currentLocation is older than maxAge (" + maxAge + ")");
                }
            }

            boolean shouldSendUpdate = false;
            long estimatedTimeToActiveRegion = Long.MAX_VALUE;

            // With no fix at all, nothing below runs, shouldSendUpdate stays false and the default
            // interval is used.
            if (currentLocation != null) {
                // ALWAYS sends on every run that has a fresh fix, whatever the regions are.
                if (shareMyLocation == ShareMyLocation.ALWAYS) {
                    shouldSendUpdate = true;
                    nextRunsUpdateInterval = EQSettings.getInstance().getLocationUpdateTimeInterval();
                } else {
                    // When sharing is not ALWAYS, this uses the "location-activate" collection
                    // from the config response; without one no region is active. An estimate of 0
                    // is treated as being inside an active region.
                    JSONArray features = locationActivateFeatureCollection != null ? locationActivateFeatureCollection.optJSONArray("features") : new JSONArray();
                    estimatedTimeToActiveRegion = EQRegion.getEstimatedSecondsToNearestActiveRegion(features, currentLocation);
                    long estimatedDistanceToActiveRegion = EQRegion.getMetersToNearestActivRegion(features, currentLocation);

                    // Within 100 m the fine criteria are used and beyond that the coarse ones; 80
                    // m gives fine, and both 250 m and 600 m give coarse. setHorizontalAccuracy
                    // changes the shared coarse criteria, and the change carries over to later
                    // runs.
                    Criteria c = fineCriteria;
                    if (estimatedDistanceToActiveRegion > 100) {
                        c = coarseCriteria;
                        c.setHorizontalAccuracy(Criteria.ACCURACY_COARSE);
                    }
                    if (estimatedDistanceToActiveRegion > 500) {
                        c = coarseCriteria;
                    }
                    // Registers the listener with the chosen criteria, the time estimate as the
                    // minimum time between updates and no minimum distance.
                    locationManager.requestLocationUpdates(estimatedTimeToActiveRegion, 0, c, this, locationUpdateLooper);

                    if (estimatedTimeToActiveRegion == 0) {
                        // Inside an active region only NEAR_BY_EVENT sends; a null mode or NEVER
                        // sends nothing.
                        if (shareMyLocation == ShareMyLocation.NEAR_BY_EVENT) {
                            shouldSendUpdate = true;
                        }
                        nextRunsUpdateInterval = EQSettings.getInstance().getLocationUpdateTimeInterval();
                    } else {
                        // A negative estimate falls back to the configured interval.
                        if (estimatedTimeToActiveRegion < 0) {
                            nextRunsUpdateInterval = EQSettings.getInstance().getLocationUpdateTimeInterval();
                        }
                        // The estimate is multiplied by 1000 to give milliseconds, e.g. 90 becomes
                        // a 90,000 ms delay. Once the estimate exceeds 3,600 s, the delay is
                        // fixed at one hour (3,600,000 ms).
                        else if ((estimatedTimeToActiveRegion > (60 * 60))) {
                            nextRunsUpdateInterval = 60 * 60 * 1000;
                        } else {
                            nextRunsUpdateInterval = estimatedTimeToActiveRegion * 1000;
                        }
                    }

                }
            }

            Log.i(LOGTAG, "nextRunsUpdateInterval: " + nextRunsUpdateInterval);
            Log.i(LOGTAG, "estimatedTimeToActiveRegion: " + estimatedTimeToActiveRegion);

            if (shouldSendUpdate) {

                String url = EQSettings.getInstance().getTelemetryUrl();

                // connect() returns before the handshake ends, so the state checked below is often
                // still NOT_YET_CONNECTED; that run sends nothing and a later run sends.
                if (lws == null) {
                    if (url == null) {
                        // Caught by the generic handler below; finally still schedules the next
                        // run.
                        throw new Exception("TelemetryUrl is null - wait for next iteration");
                    }
                    wsURI = new URI(url);
                    lws = new LocationWebSocket(wsURI);
                    lws.connect();
                } // next iteration check

                // Only an OPEN socket sends. NOT_YET_CONNECTED waits 500 ms on the scheduler
                // thread and sends nothing, while CLOSED and CLOSING replace the socket, dropping
                // this run's update.
                switch (lws.getReadyState()) {
                    case OPEN:

                        UserLocationSmall userLocationSmall = createLocationSmall(currentLocation);
                        // The message carries only latitude, longitude, DeviceId and a timestamp
                        // in seconds.
                        String s = gson.toJson(userLocationSmall);//LocationMessage
                        lws.send(s);

                        break;
                    case NOT_YET_CONNECTED:
                        Log.i(LOGTAG, "lws NOT_YET_CONNECTED");
                        Thread.sleep(500);
                        break;
                    case CLOSED:
                        wsURI = new URI(url);
                        lws = new LocationWebSocket(wsURI);
                        lws.connect();
                        break;
                    case CLOSING:
                        wsURI = new URI(url);
                        lws = new LocationWebSocket(wsURI);
                        lws.connect();
                        break;

                }

            }

        } catch (TryCatchBreakException tcbEx) {
            Log.i(LOGTAG, tcbEx.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Only a stored value that parses as NEVER stops the loop. A missing or unparseable
            // value leaves shareMyLocation null, which still reschedules. Delays above 10 s drop
            // the location listener until the next run, unless this run asked for a fresh fix;
            // shorter delays keep it registered. A run the dialog scheduled meanwhile is
            // cancelled, so one chain of runs remains.
            if (shareMyLocation != ShareMyLocation.NEVER) {
                if ((nextRunsUpdateInterval > 10000) && (locationManager != null) && !fixRequested) {
                    locationManager.removeUpdates(this);
                }
                if (nextRunFuture != null) {
                    nextRunFuture.cancel(false);
                }
                nextRunFuture = scheduledExecutorService.schedule(this, nextRunsUpdateInterval, TimeUnit.MILLISECONDS);
                Log.i(LOGTAG, "next location check in " + (nextRunsUpdateInterval / 1000) + " sec");
            } else {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                if (lws != null) {
                    lws.close();
                }
                Log.i(LOGTAG, "scheduledExecutorService is stopped.  Location updates will stop.");
            }

            // onDestroy only nulls serviceShutDown, so the real teardown happens here on the next
            // run. It removes updates, closes the socket and quits the looper so
            // locationLooperThread can be joined. It also cancels the future scheduled just above,
            // which is what ends the loop, and shuts the scheduler down.
            if (serviceShutDown == null) {
                Log.i(LOGTAG, "serviceShutdown commencing.");
                try {
                    if (locationManager != null) {
                        locationManager.removeUpdates(this);
                    }
                    if (lws != null) {
                        lws.close();
                    }
                    if (locationUpdateLooper != null) {
                        locationUpdateLooper.quit();
                    }
                    locationLooperThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (nextRunFuture != null) {
                    nextRunFuture.cancel(false);
                }
                scheduledExecutorService.shutdown();
            }

        }
    }

    /**
     * A checked exception used only to leave the try block early and log its message before
     * finally runs.
     */
    private class TryCatchBreakException extends Exception {
        public TryCatchBreakException(String message) {
            super(message);
        }
    }

    /**
     * Writes the EQSettings singleton's values, not fields of the argument, to the preferences
     * onStartCommand opened, or else to those of the context this instance was built with;
     * apply() writes asynchronously.
     */
    private void saveSharedSettings(EQSettings settings) {
        this.settings = settings;
        if (sharedpreferences == null) {
            sharedpreferences = (activityContext != null ? activityContext : this).getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // "ApiUrl" holds the base URL taken from the config response, not the URL the config was
        // fetched from; the interval is stored as text.
        editor.putString("ApiUrl", EQSettings.getInstance().getApiBaseUrl());
        editor.putString("LocationUpdateFrequency", String.valueOf(EQSettings.getInstance().getLocationUpdateTimeInterval()));
        editor.putString("MapKey", EQSettings.getInstance().getMapKey());
        editor.apply();
    }

    /**
     * Builds the full location record; a null fix gives null.
     */
    private UserLocation createLocation(Location currentLocation) {

        UserLocation userLocation = null;

        if (currentLocation == null) {
            userLocation = null;
        } else {

            userLocation = new UserLocation();
            userLocation.lat = currentLocation.getLatitude();
            userLocation.lon = currentLocation.getLongitude();
            userLocation.DeviceId = DeviceId;
            userLocation.Heading = String.valueOf(currentLocation.getBearing());
            // Milliseconds divided by 1000 and truncated to whole seconds: 12,345 ms gives "12".
            Long tsLong = System.currentTimeMillis() / 1000;
            userLocation.dts = tsLong.toString();
            userLocation.horizontalAccuracy = String.valueOf(currentLocation.getAccuracy());
            userLocation.speed = String.valueOf(currentLocation.getSpeed());
            userLocation.verticalAccuracy = String.valueOf(currentLocation.getAccuracy());

            // The cell level needs API 17 or higher, with 0 below it; a failed lookup is logged
            // and leaves the field unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userLocation.signalStrengthLevel = getSignalStrengthLevel();
                } catch (Exception e) {
                    Log.e("EQLocationService", "createLocation", e);
                }
            } else {
                userLocation.signalStrengthLevel = 0;
            }

            userLocation.batteryStatus = EQSettings.getInstance().getBatteryStatus();

            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            // With Wi-Fi on and the active network on Wi-Fi the level is 0–4; with Wi-Fi on but
            // another network active, wifiRSSI is left unset; with Wi-Fi off it is 0.
            if (wifi.isWifiEnabled()) {
                ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                        userLocation.wifiRSSI = getWifiLevel();

                    }
                }
            } else {
                userLocation.wifiRSSI = 0;
            }

        }
        return userLocation;
    }


    /**
     * The payload sent over the socket; a null fix gives null.
     */
    private UserLocationSmall createLocationSmall(Location currentLocation) {

        UserLocationSmall userLocation = null;

        if (currentLocation == null) {
            userLocation = null;
        } else {

            userLocation = new UserLocationSmall();
            userLocation.lat = currentLocation.getLatitude();
            userLocation.lon = currentLocation.getLongitude();
            userLocation.DeviceId = DeviceId;
            Long tsLong = System.currentTimeMillis() / 1000;
            userLocation.dts = tsLong.toString();

        }
        return userLocation;
    }

    /**
     * Runs on the looper thread; a fix replaces the stored one only if its time is later, so equal
     * or older fixes are only logged.
     */
    public void onLocationChanged(Location loc) {
        if (currentLocation == null) {
            currentLocation = loc;
        } else if (loc.getTime() > currentLocation.getTime()) {
            currentLocation = loc;
        }
        String msg = String.format(Locale.US, "%f,%f | %d | %05d ms ago | %s | %s", loc.getLatitude(), loc.getLongitude(), loc.getTime(), System.currentTimeMillis() - loc.getTime(), loc.getProvider(), Thread.currentThread().getName());
        Log.d(LOGTAG, msg);
    }

    /**
     * Bound clients get the EQServiceBinder, whose getService returns this instance so they can
     * call its methods directly.
     */
    public IBinder onBind(Intent intent) {
        Log.d(LOGTAG, System.currentTimeMillis() + " EQLocationService onBind");
        return mBinder;
    }

    public void onProviderDisabled(String provider) {
        Log.d(LOGTAG, "onProviderDisabled: " + provider);
    }

    public void onProviderEnabled(String provider) {
        Log.d(LOGTAG, "onProviderEnabled: " + provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onDestroy(){
        Log.d(LOGTAG, "onDestroy");
        // Only marks shutdown; the scheduler keeps running until the next run sees this null.
        serviceShutDown = null;
        Log.d(LOGTAG, "call super.onDestroy()");
        super.onDestroy();
    }

    /**
     * Returns -1 when the SIM is absent or its state unknown, or when no cell list is available.
     * Otherwise it walks the registered cells, and each overwrites strength with its 0–4 level, so
     * the last registered cell in the list decides the result.
     */
    public int getSignalStrengthLevel() throws Exception {

        pslistener = new EQSignalIdentifier();
        int state = telephonyManager.getSimState();
        if (state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN)
        {
            strength = -1;
        }
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    if (telephonyManager == null) {
                        Log.w(LOGTAG, "getSignalStrengthLevel() telephonyManager null");
                        return -1;
                    } else {
                        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                        if (cellInfoList == null) {
                            Log.w(LOGTAG, "getAllCellInfo() List<CellInfo> null");
                            return -1;
                        } else {


                            for (CellInfo info : telephonyManager.getAllCellInfo()) {
                                if (info == null){
                                    Log.w(LOGTAG, "CellInfo was null (unexpected)");
                                    continue;
                                }
                                // Neighbouring cells the phone is not registered with are skipped.
                                if (!info.isRegistered()){
                                    Log.d(LOGTAG, "not registered with this tower: " + info.toString());
                                    continue;
                                }
                                if (info instanceof CellInfoGsm) {
                                    CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                                    strength = gsm.getLevel();
                                } else if (info instanceof CellInfoCdma) {
                                    CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                                    strength = cdma.getLevel();
                                } else if (info instanceof CellInfoLte) {
                                    CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                                    strength = lte.getLevel();
                                } else if (info instanceof CellInfoWcdma) {
                                    // WCDMA signal strength needs API 18; on API 17 such a cell
                                    // leaves strength unchanged.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                                        strength = wcdma.getLevel();
                                    }
                                } else {
                                    Log.w(LOGTAG, "Unknown type of cell signal ("+info.getClass().getName()+")");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "Unable to obtain cell signal information", e);
                }
            }
        }
        Log.d(LOGTAG, "signal strength: " + strength);
        return strength;
    }

    /**
     * calculateSignalLevel maps the RSSI into 0..numberOfLevels-1, here 0–4.
     */
    public int getWifiLevel() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        int numberOfLevels = 5;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
    }

    /**
     * Tries the last known fix from GPS, then the network provider, then the passive provider, and
     * returns the first that is not null. It returns null when all are empty, when locationManager
     * is not yet set, or when a call throws.
     */
    public Location getLocation() {
        Location l;
        try {
            l = null;

            if (locationManager != null) {
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l == null) {
                    l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (l == null) {
                        l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Service", "Impossible to connect to LocationManager", e);
            l = null;
        }

        return l;
    }

    /**
     * Stored in the preferences by constant name and parsed back with valueOf, so renaming a
     * constant makes stored values unreadable and leaves run with a null mode.
     */
    public enum ShareMyLocation {
        NEVER, NEAR_BY_EVENT, ALWAYS
    }

    public interface CallBack {
        void onNotificationReceived(int NotificationType, EQNotification eqNotification);

        void onSingleTapDismissEvent(String string);

        void onSearchIconVisibilty(String string);

        void onError(EQError eqError);

        void onDestinationReached(String string);

        void onRouteCalculation(EQRouteInfo eqRouteInfo);

        void onNotificationListReceived(UserNotifications userNotifications);

        void onNotificationDetailReceived(UserNotification userNotification);

        void onConfgApiLoaded(EQConfigAPIResponse configApiResponse);
    }

    /**
     * Draft_17 selects the RFC 6455 handshake; every callback here only logs, and incoming
     * messages are not acted on.
     */
    public class LocationWebSocket extends WebSocketClient {
        public LocationWebSocket(URI serverUri) {
            super(serverUri, new Draft_17());
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(LOGTAG, "LocationWebSocket opened at " + getURI().toString());
        }

        @Override
        public void onMessage(String message) {
            Log.d(LOGTAG, "LocationWebSocket Message received: " + message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(LOGTAG, "LocationWebSocket closed: " + reason);
        }

        @Override
        public void onError(Exception ex) {
            Log.d(LOGTAG, "LocationWebSocket error: " + ex.toString());
        }
    }

    /**
     * Prepares a looper on its own thread, publishes it in locationUpdateLooper and loops until
     * shutdown quits it, after which the join in run returns.
     */
    class LocationLooperThread extends Thread {
        public Handler mHandler;
        public void run(){
            Looper.prepare();
            mHandler = new Handler();
            locationUpdateLooper = mHandler.getLooper();
            Looper.loop();
        }
    }

    /**
     * Returned by onBind so a bound client can reach this service instance.
     */
    public class EQServiceBinder extends Binder {
        public EQLocationService getService(){
            return EQLocationService.this;
        }
    }
}
