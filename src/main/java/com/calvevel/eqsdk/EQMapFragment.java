/*
 * Hosts a Skobbler map that draws POI layers from a REST service, searches POIs, navigates along a
 * JSON route and shows live parking and ETA data from a WebSocket. onCreateView copies assets,
 * prepares textures and initializes the SDK; onStart attaches the map holder; onSurfaceCreated
 * sets mapView, loads layers and wakes threads waiting on mapViewSync. Location updates fill
 * locationHistory and currentPosition; a thread moves the marker every 33 ms and, while
 * navigating, routeMonitor checks progress every 500 ms. Per-layer lists share mPoiName's indexes,
 * and annotation ids are poiId.hashCode(), mapped back to names and descriptions.
 */
package com.calvevel.eqsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevel.eqsdk.APIConfigModels.Point;
import com.calvevel.eqsdk.Interface.EQCheckboxListener;
import com.calvevel.eqsdk.Models.EQPoiSearchResultsAdapter;
import com.calvevel.eqsdk.Networking.EQApiMethods;
import com.calvevel.eqsdk.Overlays.EQCustomListOverlay;
import com.calvevel.eqsdk.Overlays.EQOverlayResponse;
import com.calvevel.eqsdk.Overlays.Layer;
import com.calvevel.eqsdk.RestClientConnection.EQRestClient;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.SKPrepareMapTextureThread;
import com.skobbler.ngx.map.SK3DCameraSettings;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapScaleView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKPolygon;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKAdvisorSettings;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.search.SKNearbySearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchStatus;
import com.skobbler.ngx.util.SKGeoUtils;
import com.skobbler.ngx.util.SKLogging;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Registers itself as the listener for Skobbler search results, texture preparation and map
 * surface events, layer checkbox changes, button clicks and location updates, so each of those
 * callbacks below runs on this one instance and shares its fields.
 */
public class EQMapFragment extends Fragment implements SKSearchListener, SKPrepareMapTextureListener,
        SKMapSurfaceListener, EQCheckboxListener, View.OnClickListener, LocationListener{

    private static final String TAG = "MainActivity";

    private static final String LOGTAG = "EQMapFragment";

    /**
     * Layer names in the order of the last layer response, rebuilt by mapLayerData; an index into
     * it picks the same layer in mPoiImage, mPoiBitmap, mLayerColor and mLayerAlpha. It is static,
     * so every instance sees the list last loaded, and it stays null until layers arrive.
     */
    static ArrayList<String> mPoiName;

    /**
     * Last parsed route response; displayRoute, updateInstructions and the table building read the
     * first entry of its paths array.
     */
    public JSONObject routeJSON;
    /**
     * Request codes passed to internalReceiver.send with a Bundle: 8 goes with destinationreached,
     * 9 with dismissedittext or searchiconvisibility.
     */
    public static final int ACTION_TOOLBAR_DATA = 7;
    public static final int ACTION_DESTINATION_REACHED = 8;
    public static final int ACTION_SEARCH_ICON = 9;
    /**
     * Monitor for mapView: threads that need the map loop on wait() while mapView is null, and
     * onSurfaceCreated sets it and calls notifyAll under this lock. The layer response handler
     * also holds it while it draws.
     */
    final Object mapViewSync = new Object();
    /**
     * Monitor for the first location: onLocationChanged calls notifyAll under it on every update,
     * waking prepareAndLaunchNavigation while currentLocation is still null.
     */
    final Object currentPositionSync = new Object();
    /**
     * Pending run of routeMonitor; runRouteMonitor cancels it before scheduling the next, so no
     * more than one scheduled run is kept here.
     */
    ScheduledFuture<?> routeMonitorFuture;
    /**
     * Name of the SharedPreferences file holding one boolean per layer name, true when the layer
     * is selected.
     */
    public static final String CustomPOIPREFERENCES = "CustomPOISearch";
    /**
     * chooseStoragePath asks for MEGA * 50 free bytes, which with this value is 102400 bytes.
     */
    public static final long MEGA = 2048;
    /**
     * Skobbler position built from the latest location; null until the first update, then changed
     * in place under currentPositionSync.
     */
    private SKPosition currentPosition;
    /**
     * Coordinate of the latest location, changed in place by onLocationChanged, so every holder of
     * this object sees new positions.
     */
    SKCoordinate currentCoordinate;
    SKPositionerManager positionerManager;
    TextView txtDistanceRemaining;
    TextView txtTimeRemaining;
    TextView txtArrivalTime;
    TextView txtDebug;
    LinearLayout navigationBottom;
    RelativeLayout navigationTop;
    TextView textDirectionText;
    TextView textDirectionDigit;
    ImageView imgNavigationDirection;

    /**
     * Route vertices in the order of the route response, appended by displayRoute; the tables
     * below use the same index.
     */
    private ArrayList<SKCoordinate> routeCoordinates = new ArrayList<>();
    /**
     * For each route vertex, the index of the instruction that comes next from there, filled by
     * getAndDisplayJSONRoute.
     */
    private ArrayList<Integer> coordinateIndexToInstructionIndex = new ArrayList<>();
    /**
     * For each route vertex, the route distance still to go from it to the finish.
     */
    private ArrayList<Double> coordinateIndexToTotalRemainingDistance = new ArrayList<>();
    private ArrayList<Double> intervalToRemainingInstructionDistance = new ArrayList<>();
    /**
     * For each route vertex, the route time in milliseconds still to go from it to the finish.
     */
    private ArrayList<Double> coordinateIndexToTotalRemainingTime = new ArrayList<>();
    private ArrayList<Double> intervalToRemainingInstructionTime = new ArrayList<>();
    /**
     * Estimated time to the end of the current instruction, set by updateInstructions and read by
     * routeMonitor to choose a zoom.
     */
    long timeToInstructionInMS;
    /**
     * Street name taken from the last instruction text containing onto; used to word the text
     * shown before the finish.
     */
    private String previousStreet = null;
    /**
     * Set by routeMonitor on arrival so concludeNavigation reports it; reset by
     * initializeNavigationVariables.
     */
    private boolean destinationReached = false;
    /**
     * Travel mode chosen in the callout: 1 requests a car route, 0 a foot route and makes
     * routeMonitor hold zoom 21.
     */
    int isCarModeSelect = 1;

    private ImageView btnCancel;
    private ImageButton btnLocation;
    private ImageButton btnOverlay;

    /**
     * Fixed id of the single pin from long press, search or callout, so onSingleTap can delete it
     * by id.
     */
    private static final int NAVIGATION_PIN_ID = 12344321;
    /**
     * Fixed identifier of the route polyline, used to clear it from the map.
     */
    private static final int NAVIGATION_ROUTE = 98765;

    private static final int NAVIGATION_ROUTE_UPDATE = 4321;
    private static final int ROUTE_MONITOR_UPDATE_500 = 500;
    private static final int ROUTE_MONITOR_UPDATE_1000 = 1000;
    private static final int ROUTE_MONITOR_UPDATE_5000 = 5000;
    /**
     * Minimum time between location updates passed to requestLocationUpdates while navigating; 0
     * asks for updates as often as the provider gives them.
     */
    private static final int LOCATION_UPDATE_INTERVAL_NAVIGATION = 0;
    private static final int LOCATION_UPDATE_INTERVAL_IDLE = 7500;
    /**
     * Names shown in the Skobbler result list; adapter wraps this very list, so refilling it and
     * calling notifyDataSetChanged updates the view.
     */
    ArrayList<String> addResults = new ArrayList<>();
    ArrayAdapter adapter;
    /**
     * Adapter over the EQ search lists mPoiIdList, mPoiNameList, mPoiDescriptionList and
     * mPoiImagedata, which it receives in onCreateView.
     */
    EQPoiSearchResultsAdapter eqAdapter;
    private SKMapSurfaceView mapView;
    private SKMapViewHolder mapHolder;
    /**
     * Counter that gives identifiers to the polygons drawPolygon adds.
     */
    private int countPolygon = 0;
    /**
     * Counter used as unique id for the ticket annotation; incremented after each use.
     */
    public int count = 0;

    /**
     * Skobbler results that have a name, in the same order as addResults, so a list position
     * indexes both.
     */
    private List<SKSearchResult> mListSkSearchResultData;
    private ProgressDialog progressDialog;
    /**
     * Folder for map resources, set in onCreateView to the chosen storage path plus SKMaps/ and
     * also stored in the app preferences.
     */
    public static String mapResourcesDirPath = "";
    /**
     * True once the user confirms a layer selection; while set, a single tap also deletes the
     * annotation with unique id 1. The EQ search task sets it back to false.
     */
    private boolean isOverlayPlot = false;
    /**
     * Editor for layer choices: setCheckedValue writes into it, OK commits it, Cancel drops it.
     * onClick takes a fresh one before each dialog.
     */
    SharedPreferences.Editor editorSelectedMapLayers;
    SharedPreferences sharedpreferences;
    public ListView listviewData;
    private Dialog mapLayersDialog;
    /**
     * Parallel lists filled by EQSearchPOIAsyncTask: one entry per result at the same index,
     * matching PoiSearchData and mPoiImagedata.
     */
    ArrayList<String> mPoiIdList = new ArrayList<>(), mPoiNameList = new ArrayList<>(),
            mPoiCategoryList = new ArrayList<>(), mPoiDescriptionList = new ArrayList<>();
    String poiIdData = "";
    private String mPoiDescription;
    /**
     * Tells drawPolygonPOI to draw the polygon icon; centroid() or an annotationlocation sets it
     * and drawing the icon clears it.
     */
    private boolean centroidFlag = false;
    String mListString = "";
    private ArrayList<String> mIsChecked;
    private ProgressDialog progressDialogMapLayers;
    EQCustomListOverlay adaptor;
    /**
     * Coordinates of each EQ search result at the index of its row: a Point's [lon, lat] pair or a
     * Polygon ring of such pairs.
     */
    JSONArray PoiSearchData =new JSONArray();
    /**
     * Base64 icon for each EQ search result row, decoded with Base64ToBitMap when a row is picked.
     */
    private ArrayList<String> mPoiImagedata = new ArrayList<>();
    ArrayList<Bitmap> mPoiBitmap;
    /**
     * Parallel per-layer lists in mPoiName order: Base64 icon, color string and alpha string;
     * mPoiBitmap holds the decoded icons.
     */
    ArrayList<String> mPoiImage, mLayerColor, mLayerAlpha;
    SKAnnotation mPoi, mAnnotationPoi;
    int mPoiSearchImageLocation;
    View mPoiview;
    /**
     * Set before drawing a searched polygon; drawPolygonPOI selects the annotation it draws while
     * this is true and then clears it.
     */
    private boolean drawPOISearch = false;
    /**
     * Maps an annotation's unique id, which is poiId.hashCode(), back to the POI id; two ids with
     * the same hash code share one entry, the later put winning.
     */
    HashMap<Integer, String> hashAnnotationIdPoiId = new HashMap<>();
    /**
     * POI id to the identifier of the last polygon drawn for it.
     */
    HashMap<String, Integer> hashPoiIdOverlayId = new HashMap<>();
    /**
     * POI id to name and, below, to description; onAnnotationSelected reads both to fill the
     * callout.
     */
    HashMap<String, String> hashPoiIdName = new HashMap<>();
    HashMap<String, String> hashPoiIdDescription = new HashMap<>();
    /**
     * POI id to the capacity TextView in its polygon icon, filled by drawPolygonPOI.
     */
    HashMap<String, TextView> hashPoiIdCapacityTextView = new HashMap<>();
    public LocationManager locationManager = null;
    /**
     * Latest location; null until the first one arrives. launchNavigation refuses to start while
     * it is null, and routeMonitor reads it on the executor thread.
     */
    public Location currentLocation = null;
    /**
     * Recent locations; the estimator thread asks it for the current estimated location. Cleared
     * whenever location updates are registered again or stopped.
     */
    private LocationHistory locationHistory = new LocationHistory();
    /**
     * Runs routeMonitor as one-shot delayed tasks that each schedule the next.
     */
    private ScheduledThreadPoolExecutor routeMonitorExecutor = new ScheduledThreadPoolExecutor(3);
    private Dialog searchResultsDialog;
    LayoutInflater layoutInflater;
    private ProgressDialog progressDialogPrepareAndLaunchNav;
    /**
     * Parsed layer list from the last layer response; static, so it outlives the fragment. While
     * null, the layer button only shows a network error.
     */
    private static EQOverlayResponse overlayResponse;
    /**
     * Cameras for car and for foot navigation, built in onResume; both put the center at 0.22, at
     * distance 130 for car and 50 for foot.
     */
    private SK3DCameraSettings navCameraSettings;
    private SK3DCameraSettings pedestrianCameraSettings;
    SKCoordinate poiCoordinates;
    SKSearchResult place;
    /**
     * Values of followerMode read by the estimator thread: NONE keeps the view where it is, while
     * POSITION, ROUTE and POSITION_AND_HEADING recenter on each estimate and turn the map to the
     * bearing while shouldUpdateBearing is set.
     */
    public final int FOLLOWERMODE_NONE = 0;
    public final int FOLLOWERMODE_POSITION = 1;
    public final int FOLLOWERMODE_ROUTE = 2;
    public final int FOLLOWERMODE_POSITION_AND_HEADING = 3;
    int positionofOverlays;
    /**
     * True from launchNavigation until concludeNavigation; while true, a single tap keeps the pin
     * and route on the map. Static, so shared by all instances.
     */
    public static boolean mNavigationFlag = false;
    public int followerMode = FOLLOWERMODE_NONE;
    private String BUILDTYPE="DEBUG";
    private Context baseContext;
    private WebSocketClient mWebSocketClient;
    /**
     * Host callback set by newInstance; it is not in the arguments Bundle, so a fragment recreated
     * by the framework has none and every send is skipped.
     */
    private ResultReceiver internalReceiver;

    private IntentFilter dialogEventsIntentFilter;

    final Object searchResultDialogSync = new Object();
    /**
     * Set by the UI-thread runnable in openSearchResultsDialog once the dialog exists, and reset
     * to false by the waiting thread so the next call waits again.
     */
    boolean searchResultsDialogReady = false;
    /**
     * Source of random overlay identifiers for drawPolygonPOI.
     */
    Random random = new Random();

    /**
     * Bound state and service from mConnection; onPause unbinds only while mBound is true.
     */
    boolean mBound = false;
    EQNotificationService service;

    /**
     * Receives the binder of EQNotificationService, takes the service from it and records the
     * bound state that onPause checks.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            EQNotificationService.EQServiceBinder serviceBinder = (EQNotificationService.EQServiceBinder) binder;
            service = serviceBinder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * The framework recreates fragments through this public no-argument constructor, so any state
     * it needs must come from the arguments Bundle.
     */
    public EQMapFragment()
    {
        super();
        Log.d(LOGTAG, "empty constructor called");
    }

    /**
     * Creates the fragment with an empty Bundle, so onCreateView reads -999 for lat and lon and
     * plots no ticket location.
     */
    public static EQMapFragment newInstance(int containerViewId, EQLocationReceiver receiver) {
        Bundle args = new Bundle();
        EQMapFragment fragment = new EQMapFragment();
        fragment.setArguments(args);
        fragment.setExternalReceiver(receiver);
        return fragment;
    }

    /**
     * Stores lat and lon in the arguments; onCreateView turns them into a coordinate that, once
     * layers load, is marked with the seat layer's icon while the host is told to hide its search
     * icon.
     */
    public static EQMapFragment newInstance(double lat, double lon, EQLocationReceiver receiver) {
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        EQMapFragment fragment = new EQMapFragment();
        fragment.setArguments(args);
        fragment.setExternalReceiver(receiver);
        return fragment;
    }

    LinearLayout calloutView;
    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });

        Log.d("onCreateView", "A" + System.nanoTime());


        if (savedInstanceState == null)
        {
            Log.d("Mapfrag", "onCreateView is fresh");
        } else
        {
            Log.d("Mapfrag", "onCreateView is recreated with bundle");
        }

        sharedpreferences = getSharedpreferences();

        Bundle args = getArguments();

        if (internalReceiver != null)
        {
            Log.d("Mapfrag", "receiver set to :" + internalReceiver.toString());
        } else{
            Log.w("Mapfrag", "receiver was null");
        }

        // Absent keys read as -999, and only values above it on both axes count. Example: lat
        // 47.6, lon -122.3 gives SKCoordinate(-122.3, 47.6), longitude first as every call in this
        // class passes it.
        double lat = args.getDouble("lat",-999);
        double lon = args.getDouble("lon",-999);

        if (lat > -999 && lon > -999) {
            locationCoordinatesOfTicketNumber = new SKCoordinate(lon, lat);
        } else {
            locationCoordinatesOfTicketNumber = null;
            Log.d("Mapfrag", "lat, lon not passed in bundle");
        }

          Log.d("onCreateView", "B" + System.nanoTime());
          // The application context is used for adapters and the main looper; it is cast to
          // EQApplication, so the app must use that Application class.
          baseContext = getActivity().getApplicationContext();
          locationManager =(LocationManager)getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

          Log.d("onCreateView", "C" + System.nanoTime());
          adapter = new ArrayAdapter<String>(baseContext, R.layout.eq_searchtext, R.id.result, addResults);
          eqAdapter = new EQPoiSearchResultsAdapter(baseContext, mPoiIdList, mPoiNameList, mPoiDescriptionList, mPoiImagedata);

          Log.d("onCreateView", "D" + System.nanoTime());

          // Storage root with room for map resources; all later resource paths hang off
          // mapResourcesDirPath.
          String applicationPath = chooseStoragePath(getActivity());
          mapResourcesDirPath = applicationPath + "/SKMaps/";
          ((EQApplication)baseContext).getAppPrefs().saveStringPreference("mapResourcesPath", mapResourcesDirPath);
          ((EQApplication)baseContext).setMapResourcesDirPath(mapResourcesDirPath);

          Log.d("onCreateView", "E" + System.nanoTime());

          // Both start their own threads and return at once, so their files may still be copying
          // while the steps below run.
          copyOtherResources();
          prepareMapCreatorFile();

          Log.d("onCreateView", "F" + System.nanoTime());

          // load OpenGL textures
          SKPrepareMapTextureThread skPrepThread = new SKPrepareMapTextureThread(getActivity(), mapResourcesDirPath, "SKMaps.zip", this);
          // join() blocks this UI thread until the texture thread ends; only then are the SDK
          // settings applied.
          skPrepThread.start();
          try {
              skPrepThread.join();
          } catch (InterruptedException e1) {
              e1.printStackTrace();
          }

          Log.d("onCreateView", "G" + System.nanoTime());

          // Needs mapResourcesDirPath, set above, for the resource, style and advisor paths.
          setMapSettings();

          Log.d("onCreateView", "H" + System.nanoTime());

          rootView = inflater.inflate(R.layout.eq_maps_fragment, container, false);


          Log.d("onCreateView", "I" + System.nanoTime());

          initView(rootView);

          AppCompatActivity compatActivity = ((AppCompatActivity) getActivity());

          if (compatActivity != null && compatActivity.getSupportActionBar() != null) {
              compatActivity.getSupportActionBar().setTitle("MAP");
          } else {
              Log.w("MAP", "compatActivity was null - could not set title");
          }

          setHasOptionsMenu(true);
          // The layer dialog is created once and kept across view recreations.
          if (mapLayersDialog == null) {
              mapLayersDialog = new EQMapLayerDialog(getActivity());
          }

          // Listens for the layer dialog's focus broadcast to hide the loading indicator;
          // unregistered in onDestroy.
          dialogEventsIntentFilter = new IntentFilter(EQMapLayerDialog.Broadcasts.FocusChanged);
          LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
          lbm.registerReceiver(dialogEventsReceiver, dialogEventsIntentFilter);

          Log.d("onCreateView", "J" + System.nanoTime());
        return rootView;
    }

    public void setExternalReceiver(EQLocationReceiver receiver) {
        internalReceiver = receiver;
    }

    /**
     * Looks up the navigation panels, text views and buttons in the inflated layout and routes the
     * three buttons to onClick. Sets the layer dialog's content here, so later findViewById calls
     * on it find the list and its buttons.
     */
    private void initView(View rootView) {

        navigationTop = (RelativeLayout) rootView.findViewById(R.id.navigationTop);
        navigationBottom = (LinearLayout) rootView.findViewById(R.id.navigationBottom);
        textDirectionText=(TextView)rootView.findViewById(R.id.textDirectionText);
        textDirectionDigit = (TextView) rootView.findViewById(R.id.textDirectionDigit);
        imgNavigationDirection= (ImageView) rootView.findViewById(R.id.imgNavigationDirection);
        txtTimeRemaining = (TextView) rootView.findViewById(R.id.txtTimeRemaining);
        txtDistanceRemaining = (TextView) rootView.findViewById(R.id.txtDistanceRemaining);
        txtArrivalTime = (TextView) rootView.findViewById(R.id.txtArrivalTime);
        btnOverlay = (ImageButton) rootView.findViewById(R.id.btnOverlay);
        btnCancel = (ImageView) rootView.findViewById(R.id.navigationCancel);
        btnLocation = (ImageButton) rootView.findViewById(R.id.btnLocation);
        if (mapLayersDialog == null) {
            mapLayersDialog = new EQMapLayerDialog(getActivity());
        }
        mapLayersDialog.setContentView(R.layout.eq_overlay_layout);


        txtDebug = (TextView) rootView.findViewById(R.id.txtDebug1);

        btnLocation.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOverlay.setOnClickListener(this);
    }

    private SKCoordinate locationCoordinatesOfTicketNumber;

    /**
     * Marks the ticket coordinate with the icon of the layer named seat, using count as unique id.
     * If no layer has that name, indexOf gives -1, get(-1) throws and the catch only logs, so
     * nothing is drawn. Needs mapView and the layer lists, so it runs from the layer response.
     */
    private void plotAnnotationPointOnMap(SKCoordinate locationCoordinatesTicketNumber) {
        try {

            positionofOverlays = mPoiName.indexOf("seat");
            SKAnnotation annotation = new SKAnnotation(1);
            annotation.setLocation(locationCoordinatesTicketNumber);
            annotation.setMininumZoomLevel(5);
            annotation.setAnnotationType(39);
            String imagedata = mPoiImage.get(positionofOverlays);
            Bitmap bp = Base64ToBitMap(imagedata);
            annotation.setAnnotationType(39);
            SKAnnotationView annotationView = new SKAnnotationView();
            RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);
            annotationView.setView(customView);
            ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
            imgdata.setImageBitmap(bp);
            annotation.setAnnotationView(annotationView);
            annotation.setUniqueID(count);
            count++;
            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "TicketError", e);
        }
    }

    /**
     * Copies the GPXTracks and images asset folders into the resource folder on a new thread; the
     * fragment does not wait for it.
     */
    private void copyOtherResources() {
        // copy gpx tracks and images
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = mapResourcesDirPath + "GPXTracks";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    copyAssetsToFolder(getActivity().getAssets(), "GPXTracks", mapResourcesDirPath + "GPXTracks");

                    String imagePath = mapResourcesDirPath + "images";
                    File imageFile = new File(imagePath);
                    if (!imageFile.exists()) {
                        imageFile.mkdirs();
                    }
                    copyAssetsToFolder(getActivity().getAssets(), "images", mapResourcesDirPath + "images");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Creates toPath if needed and copies every entry listed under fromAssetPath into it.
     */
    private static void copyAssetsToFolder(AssetManager assetManager, String fromAssetPath, String toPath) throws IOException {
        String[] files = assetManager.list(fromAssetPath);

        File f = new File(toPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        copyAsset(assetManager, fromAssetPath, toPath, files);
    }

    /**
     * Copies each named asset to toPath/name. An entry whose listing is empty or null is taken as
     * a file and copied, overwriting any existing file; an entry with children is a folder and is
     * skipped, not recursed into. A single file name works too, as its listing is empty. Both
     * streams are closed in finally whether the copy succeeded or not.
     */
    private static void copyAsset(AssetManager assetManager, String fromAssetPath, String toPath,
                           String... assetsNames) throws IOException {
        for (String assetName : assetsNames) {
            String destination = toPath + "/" + assetName;
            String[] files = assetManager.list(fromAssetPath + "/" + assetName);
            if (files == null || files.length == 0) {
                OutputStream out = new FileOutputStream(new File(destination));
                InputStream assetInputStream = null;
                try {
                    assetInputStream = assetManager.open(fromAssetPath + "/" + assetName);
                    ByteStreams.copy(assetInputStream, out);
                } catch (Exception e) {

                } finally {
                    if (assetInputStream != null) {
                        assetInputStream.close();
                    }
                    out.close();
                }

            }
        }
    }

    /**
     * On a background-priority thread, creates the MapCreator and logFile folders and copies one
     * asset into each. The map creator path is given to EQApplication before its file is copied.
     */
    private void prepareMapCreatorFile() {
        final EQApplication app = (EQApplication)getActivity().getApplicationContext();

        Thread prepareGPXFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String mapCreatorMapPath = mapResourcesDirPath + "MapCreator";
                    File file = new File(mapCreatorMapPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    app.setMapCreatorFilePath(mapCreatorMapPath+ "/mapcreatorFile.json");
                    copyAsset(getActivity().getAssets(), "MapCreator", mapCreatorMapPath, "mapcreatorFile.json");

                    String logFilePath = mapResourcesDirPath + "logFile";
                    File logFilePathFile = new File(logFilePath);

                    if (!logFilePathFile.exists()) {
                        logFilePathFile.mkdirs();
                    }
                    copyAsset(getActivity().getAssets(), "logFile", logFilePath, "Seattle.log");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        prepareGPXFileThread.start();
    }

    /**
     * Points the SDK at the resource folder and its daystyle, configures English advisor resources
     * under Advisor, sets the API key from EQSettings and initializes SKMaps with the activity.
     */
    private void setMapSettings() {
        SKMapsInitSettings initMapSettings = new SKMapsInitSettings();
        initMapSettings.setMapResourcesPaths(mapResourcesDirPath, new SKMapViewStyle(mapResourcesDirPath + "daystyle/", "daystyle.json"));
        SKAdvisorSettings advisorSettings = initMapSettings.getAdvisorSettings();
        advisorSettings.setAdvisorConfigPath(mapResourcesDirPath + "/Advisor");
        advisorSettings.setResourcePath(mapResourcesDirPath + "/Advisor/Languages");
        advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN);
        advisorSettings.setAdvisorVoice("en");
        initMapSettings.setAdvisorSettings(advisorSettings);

        String mapkey = EQSettings.getInstance().getMapKey();
        SKMaps.getInstance().setApiKey(mapkey);
        SKMaps.getInstance().initializeSKMaps(getActivity(), initMapSettings);
    }

    /**
     * Picks internal files storage when the data partition has at least MEGA * 50 = 102400 bytes
     * free, else external files storage if it has that much. Otherwise it logs and falls back to
     * internal, then external. Returns null only if the context is null or neither folder is
     * available.
     */
    private static String chooseStoragePath(Context context) {
        String finalPath = null;
        long minimumMemory = MEGA * 50;
        // Example: 80000 free bytes internally and 500000 externally returns the external path;
        // 80000 on both falls through to the internal path.
        if (getAvailableMemorySize(Environment.getDataDirectory().getPath()) >= minimumMemory) {
            if (context != null && context.getFilesDir() != null) {
                return context.getFilesDir().getPath();
            }
        } else if (context != null && context.getExternalFilesDir(null) != null
                && getAvailableMemorySize(context.getExternalFilesDir(null).toString()) >= minimumMemory) {
            return context.getExternalFilesDir(null).toString();
        }
        SKLogging.writeLog(TAG, "There is not enough memory on any storage, but return internal memory", 0);
        if (context != null && context.getFilesDir() != null) {
            finalPath = context.getFilesDir().getPath();
        } else if (context != null && context.getExternalFilesDir(null) != null) {
            finalPath = context.getExternalFilesDir(null).toString();
        }
        return finalPath;
    }

    /**
     * Returns free bytes at path, 0 when StatFs cannot be built. getAvailableBytes is looked up by
     * reflection; when it is absent or its call fails, free blocks times block size is used.
     */
    private static long getAvailableMemorySize(final String path) {
        long availableSpace = -1L;
        StatFs statFs = null;
        try {
            statFs = new StatFs(path);
        } catch (IllegalArgumentException ex) {
            SKLogging.writeLog("SplashActivity", "Exception when creating StatF ; message = " + ex, 0);
        }
        if (statFs != null) {
            Method getAvailableBytesMethod = null;
            try {
                getAvailableBytesMethod = statFs.getClass().getMethod("getAvailableBytes");
            } catch (NoSuchMethodException e) {
                SKLogging.writeLog(TAG, "Exception at getAvailableMemorySize method = " + e.getMessage(), 0);
            }
            if (getAvailableBytesMethod != null) {
                try {
                    SKLogging.writeLog(TAG, "Using new API for getAvailableMemorySize method !!!", 0);
                    availableSpace = (Long) getAvailableBytesMethod.invoke(statFs);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // The block count is widened to long before the multiply: 1,000,000 blocks of
                    // 4096 bytes is 4,096,000,000, beyond the int range.
                    availableSpace = (long) (statFs.getAvailableBlocks()) * statFs.getBlockSize();
                }
            } else {
                availableSpace = (long) (statFs.getAvailableBlocks()) * statFs.getBlockSize();
            }
        } else {
            availableSpace = 0;
        }
        return availableSpace;
    }

    /**
     * Sets the destination and starts at once; if no location has arrived yet, launchNavigation
     * shows a toast instead of routing.
     */
    public void launchNavigation(SKCoordinate destination) {
        poiCoordinate = destination;
        launchNavigation();
    }

    /**
     * Requests search results for searchTerm and, for each result, points poiCoordinate at a
     * Point's coordinates or at the mean of a Polygon's outer ring, then shows its callout once
     * the map exists. Network failures and parse errors are only logged.
     */
    public void displayTShirtPOI(final String searchTerm)
    {
        EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
        Call<String> call = restService.getSearchResultPOI(searchTerm);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                try {
                    // An empty body skips everything; otherwise the body must parse as a JSON
                    // array of objects with value.properties and value.geometry.
                    if (response.body().length() > 0) {
                        String eqResponse = response.body();
                        JSONArray mResponce = new JSONArray(eqResponse);
                        for (int i = 0; i < mResponce.length(); i++) {
                            JSONObject objData = (JSONObject) mResponce.get(i);
                            String mPoiNameSearch = objData.getJSONObject("value").getJSONObject("properties").getString("name");
                            String mPoiDescription = objData.getJSONObject("value").getJSONObject("properties").getString("description");

                            if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Point")) {
                                JSONArray mpointList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                                if (mPoiDescription != null & mPoiNameSearch != null) {

                                    // GeoJSON order: index 0 is longitude, 1 latitude, matching
                                    // SKCoordinate's argument order.
                                    poiCoordinate = new SKCoordinate(mpointList.getDouble(0), mpointList.getDouble(1));
                                }
                            } else if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Polygon")) {
                                ArrayList<Point> pointsData = new ArrayList<Point>();
                                JSONArray coordinatesList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");

                                // points of the outer ring
                                JSONArray outerRing = coordinatesList.getJSONArray(0);
                                for (int k = 0; k < outerRing.length(); k++) {
                                    JSONArray coordinatesData = outerRing.getJSONArray(k);
                                    double lon = coordinatesData.getDouble(0);
                                    double lat = coordinatesData.getDouble(1);
                                    pointsData.add(new Point(lat, lon));
                                }
                                double[] centerLocation = null;
                                // centroid returns longitude first, then latitude, so the two
                                // values go straight into SKCoordinate.
                                centerLocation = centroid(pointsData);
                                if (centerLocation != null & mPoiNameSearch != null & mPoiDescription != null) {

                                    poiCoordinate = new SKCoordinate(centerLocation[0], centerLocation[1]);
                                }
                            }

                            // The background step only waits for mapView; onPostExecute then runs
                            // on the UI thread, where the callout and map calls are made.
                            new AsyncTask<String, Void, String[]>() {

                                @Override
                                protected String[] doInBackground(String... strings) {
                                    // Holds the callout until the map surface exists, waiting
                                    // for the notifyAll on mapViewSync that onSurfaceCreated
                                    // sends.
                                    synchronized (mapViewSync) {
                                        try{while (mapView == null) {mapViewSync.wait();}}catch (Exception ex) {ex.printStackTrace();}
                                        return strings;
                                    }
                                }

                                @Override
                                protected void onPostExecute(String[] strings) {
                                    // showMapCallout also reads poiCoordinate, the field set in
                                    // the loop above, for the pin and the default description.
                                    showMapCallout(strings[0], strings[1]);

                                    mapView.centerMapOnPosition(poiCoordinate);
                                    super.onPostExecute(strings);
                                }
                            }.execute(new String[] { mPoiNameSearch, mPoiDescription});
                        }

                    }
                } catch (Exception e) {
                    Log.e("EqMapFragment", "displayTshirtPOI", e);
                }
            }

            @Override
            public void onFailure(Throwable t) {

                Log.e("EQMapActivity", "displayTshirtPOI", t);
            }
        });

    }

    /**
     * Stores the destination now and starts navigation once both a location and the map exist;
     * launchNavigation runs on the UI thread from onPostExecute.
     */
    public void prepareAndLaunchNavigation(final SKCoordinate coordinate) {
        poiCoordinate = coordinate;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Waits first for a position (every onLocationChanged calls notifyAll), then for
                // the map (onSurfaceCreated's notify), so launchNavigation has both. Because it
                // was started with execute(), it occupies the serial AsyncTask executor while
                // waiting.
                try{
                    synchronized (currentPositionSync) {
                        while (currentLocation == null) {
                            currentPositionSync.wait();
                        }
                    }
                    synchronized(mapViewSync) {
                        while (mapView == null) {
                            mapViewSync.wait();
                        }
                    }
                }catch (Exception ex) {
                    Log.e(LOGTAG, "Synchronized error");
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                launchNavigation();
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    /**
     * Starts the EQ platform search on the thread pool, runs a Skobbler nearby search from the
     * current position, then waits up to 10 s for the EQ result. It blocks, so it must run off the
     * UI thread; the dialog opens if either search went through, otherwise a network toast shows.
     */
    public void executeSearchRequest(String searchTerm)
    {
        SKSearchManager searchManager = new SKSearchManager(this);
        SKNearbySearchSettings nearbySearchObject = new SKNearbySearchSettings();

        // Search:  EQ Platform, started asynchronously
        EQSearchPOIAsyncTask task = null;
        try {
            task = new EQSearchPOIAsyncTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchTerm);
        }catch (Exception e) {
            Log.w(LOGTAG, e);
        }

        boolean eqSearchSuccess = false;
        boolean skSearchSuccess = false;

        // Search:  Nearby
        if (currentPosition == null){
            Log.w(LOGTAG, "Cannot searchDataForOverlayPOI, currentPosition is not set yet");
        } else {
            // Nearby search around the last location: radius 3000, at most 100 results, online
            // only. Results arrive later in onReceivedSearchResults.
            nearbySearchObject.setLocation(currentCoordinate);
            nearbySearchObject.setRadius((short) 3000);
            nearbySearchObject.setSearchTerm(searchTerm);
            nearbySearchObject.setSearchResultsNumber(100);
            nearbySearchObject.setSearchMode(SKSearchManager.SKSearchMode.ONLINE);
            SKSearchStatus status = searchManager.nearbySearch(nearbySearchObject);
            Log.i(LOGTAG, "SKSearchStatus: " + status);

            // Only means the request was accepted; results may come after the dialog is shown, and
            // notifyDataSetChanged then updates it.
            if (status == SKSearchStatus.SK_SEARCH_NO_ERROR) {
                skSearchSuccess = true;
            }
        }

        // Check results
        if (task != null) {
            try {
                // A timeout or failure leaves eqSearchSuccess false. Example: the EQ search times
                // out after 10 s but the nearby search returned no error, so the dialog still
                // opens.
                eqSearchSuccess = task.get(10L, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.w(LOGTAG, e);
            }
        }

        if (eqSearchSuccess || skSearchSuccess) {
            openSearchResultsDialog();
        } else {
            displayToast("Network Error - Try Again");
        }
    }

    /**
     * Must be called off the UI thread. It posts dialog creation to the UI thread and waits on
     * searchResultDialogSync until that runnable has set searchResultsDialogReady before reading
     * the dialog's list views, so a notifyAll that comes before the wait is not lost.
     */
    private void openSearchResultsDialog() {
        Activity activity = getActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built once; a later search dismisses the open one before it is
                    // shown again with fresh lists.
                    if (searchResultsDialog == null) {
                        searchResultsDialog = new Dialog(getActivity());
                        searchResultsDialog.setContentView(R.layout.eq_searchdata);
                    } else {
                        searchResultsDialog.dismiss();
                    }
                    synchronized (searchResultDialogSync) {
                       searchResultsDialogReady = true;
                       searchResultDialogSync.notifyAll();
                   }
                }
            });
        }

        synchronized (searchResultDialogSync) {
            try {while (!searchResultsDialogReady) {searchResultDialogSync.wait();}}catch (InterruptedException e) {e.printStackTrace();}
            searchResultsDialogReady = false;
        }

        ListView mListViewSearch;
        ListView mEqListViewSearch;
        mListViewSearch = (ListView) searchResultsDialog.findViewById(R.id.listViewSearch);
        mEqListViewSearch = (ListView) searchResultsDialog.findViewById(R.id.eqListViewSearch);

        // Binds the adapters whose lists the two searches fill, so rows follow those lists.
        mListViewSearch.setAdapter(adapter);
        mEqListViewSearch.setAdapter(eqAdapter);
        mEqListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row added by EQSearchPOIAsyncTask when nothing was found;
                // tapping it does nothing.
                if (!mPoiNameList.contains("No Results Found")) {

                    try {
                        String poiId = mPoiIdList.get(position);
                        String poiName = mPoiNameList.get(position);
                        String poiDescription = mPoiDescriptionList.get(position);
                        // Row position indexes every EQ search list and PoiSearchData alike.
                        JSONArray coordinateList = (JSONArray) PoiSearchData.get(position);
                        String selectedCategory = mPoiCategoryList.get(position);
                        // Also sets positionofOverlays to the category's layer index, -1 when the
                        // category is no layer.
                        positionofOverlays = mPoiName.indexOf(selectedCategory);
                        double[] centerLocation = null;
                        SKCoordinate initLocation = null;
                        // More than one element with an array first is read as a polygon ring: it
                        // draws the ring and uses its centroid. Example:
                        // [[-122.3,47.6],[-122.2,47.6],[-122.2,47.7]] is a ring, while
                        // [-122.3,47.6] is one point.
                        if (coordinateList.length() > 1 && coordinateList.get(0) instanceof JSONArray) {
                            ArrayList<Point> pointsData = new ArrayList<Point>();
                            for (int k = 0; k < coordinateList.length(); k++) {
                                JSONArray coordinatesData = coordinateList.getJSONArray(k);
                                double lon = coordinatesData.getDouble(0);
                                double lat = coordinatesData.getDouble(1);

                                pointsData.add(new Point(lat, lon));
                            }

                            centerLocation = centroid(pointsData);
                            drawPOISearch = true;
                            drawPolygon(pointsData, centerLocation);
                        }

                        // No centroid: a list of arrays uses its first pair, a flat list is itself
                        // the [lon, lat] pair.
                        if (centerLocation == null) {
                            if (coordinateList.get(0) instanceof JSONArray) {
                                double lon = coordinateList.getJSONArray(0).getDouble(0);
                                double lat = coordinateList.getJSONArray(0).getDouble(1);
                                initLocation = new SKCoordinate(lon, lat);
                            } else {
                                initLocation = new SKCoordinate(coordinateList.getDouble(0),
                                        coordinateList.getDouble(1));
                            }
                        } else {
                            initLocation = new SKCoordinate(centerLocation[0], centerLocation[1]);
                        }

                        SKAnnotation annotation = new SKAnnotation(10);
                        annotation.setLocation(initLocation);
                        annotation.setMininumZoomLevel(5);

                        Bitmap bp = Base64ToBitMap(mPoiImagedata.get(position));
                        // The icon is scaled to a square of 9% of the map width: a 1080 px wide
                        // map gives 97 px.
                        int poiBitmapSize = (int) (mapView.getWidth() * 0.09);
                        bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);

                        SKAnnotationView annotationView = new SKAnnotationView();
                        RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);
                        annotationView.setView(customView);
                        ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
                        imgdata.setImageBitmap(bp);
                        annotation.setAnnotationView(annotationView);
                        // Registers the id, name and description so that onAnnotationSelected,
                        // called below and on later taps, can fill the callout.
                        hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);
                        hashPoiIdName.put(poiId, poiName);
                        hashPoiIdDescription.put(poiId, poiDescription);
                        annotation.setUniqueID(poiId.hashCode());
                        count++;
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                        // Stops following the position so the estimator thread does not pull the
                        // view back from the result.
                        followerMode = FOLLOWERMODE_NONE;
                        mapView.centerMapOnPosition(initLocation);
                        onAnnotationSelected(annotation);
                        hideSearchTextEntry();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The dialog closes on success and on a JSON error alike.
                        searchResultsDialog.dismiss();
                    }
                }
            }
        });
        mListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder text added by onReceivedSearchResults; tapping it does nothing.
                if (!addResults.contains("No Result Found")) {

                    // position indexes mListSkSearchResultData, which holds the results the list
                    // shows in addResults: those with a name.
                    SKSearchResult sk = mListSkSearchResultData.get(position);
                    // The id comes from name and location, as these results carry no POI id here;
                    // its hash code becomes the annotation id.
                    String skid = getSKSearchResultId(sk);
                    int annotationId = skid.hashCode();
                    hashAnnotationIdPoiId.put(annotationId, skid);
                    hashPoiIdName.put(skid, sk.getName());
                    SKAnnotation annotation = new SKAnnotation(annotationId);
                    annotation.setAnnotationType(39);
                    annotation.setLocation(sk.getLocation());
                    annotation.setMininumZoomLevel(5);
                    mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    followerMode = FOLLOWERMODE_NONE;
                    mapView.centerMapOnPosition(sk.getLocation());
                    onAnnotationSelected(annotation);

                    hideSearchTextEntry();
                    searchResultsDialog.dismiss();
                }

            }
        });

        // Showing must happen on the UI thread, as this method runs on a background thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchResultsDialog.show();
                }
            });
        }
    }


    /**
     * Name followed by the location's string form; two results with equal name and location get
     * the same id.
     */
    private String getSKSearchResultId(SKSearchResult searchResult) {
        return searchResult.getName() + searchResult.getLocation().toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapHolder != null){
            mapHolder.onPause();
        }

        try {
            if (mBound) {
                if (mConnection!=null)
                    getActivity().unbindService(mConnection);
                mBound = false;
            }
        } catch(Exception e) {
            System.out.println("Exception" +e);
        }

        hideSearchTextEntry();
        // closeWebSocket drops the field before closing, so that client's onClose does not
        // schedule a reconnect.
        closeWebSocket();

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.e(LOGTAG, "Could not remove FLAG_KEEP_SCREEN_ON: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeLocationUpdates(0L);

        if (mapHolder != null){
            mapHolder.onResume();
        }

        connectWebSocket();
        hideSearchTextEntry();

        navCameraSettings = new SK3DCameraSettings();
        navCameraSettings.setDistance(130f);
        navCameraSettings.setCenter(0.22f);

        pedestrianCameraSettings = new SK3DCameraSettings();
        pedestrianCameraSettings.setDistance(50.0f);
        pedestrianCameraSettings.setCenter(0.22f);

        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.e(LOGTAG, "Could not add FLAG_KEEP_SCREEN_ON: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        mapHolder = (SKMapViewHolder) getActivity().findViewById(R.id.map_surface_holder);
        mapHolder.setMapSurfaceListener(this);
        mapHolder.setScaleViewEnabled(true);
        mapHolder.setScaleViewPosition(0, 0, 9, 12);
        SKMapScaleView scaleView = mapHolder.getScaleView();
        scaleView.setLighterColor(Color.argb(255, 255, 200, 200));
        scaleView.setFadeOutEnabled(true);
        scaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET);


    }

    @Override
    public void setCheckedValue(boolean value, String poiName) {
       editorSelectedMapLayers.putBoolean(poiName, value);
    }


    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder)
    {
        synchronized(mapViewSync) {
                mapView = mapHolder.getMapSurfaceView();

            Log.d(LOGTAG, "compass: " + mapView.getMapSettings().getCompassPosition().toString());
            int LEFTMARGIN = 0;
            // The compass offset is minus 9% of the map width on both axes: a 1080 px wide map
            // gives -97.
            int compassOffset = LEFTMARGIN - (int)(mapView.getWidth() * 0.09);
            SKMapSettings settings = mapView.getMapSettings();
            settings.setCompassPosition(new SKScreenPoint(compassOffset, compassOffset));
            settings.setCompassShown(true);
            settings.setInertiaPanningEnabled(false);
            settings.setMapPoiIconsShown(true);
            mapView.showAccuracyCircle(true);
            mapView.showHeadingIndicator(false);

            // Starts the layer request; its response draws the saved layers while holding this
            // same lock.
            ApicallForMapLayers("maplayers");
            // Closes the progress dialog opened in onCreateView, now that the map is ready.
            progressDialog.dismiss();
            mapView.setZoomSmooth(16.0f, 400);
            Log.d(LOGTAG, "Set zoom to 15");
            // The estimator thread is started here, after mapView exists, because its loop calls
            // mapView whenever it has an estimate.
            if (!locationEstimaterThread.isAlive()){
                locationEstimaterThread.start();
            }
            centerMap();
            mapViewSync.notifyAll();
        }

    }

    /**
     * Tells the host through internalReceiver to close its search text entry; does nothing without
     * a receiver.
     */
    private void hideSearchTextEntry() {
         if (internalReceiver != null) {
            Bundle data =new Bundle();
            data.putString("dismissedittext", "true");
            internalReceiver.send(ACTION_SEARCH_ICON, data);
        }
    }

    /**
     * Moves to the latest location over 800 ms and follows the position again, turning bearing and
     * zoom updates back on after gestures turned them off.
     */
    private void centerMap() {
        mapView.centerMapOnPositionSmooth(currentCoordinate,800);
        followerMode = FOLLOWERMODE_POSITION;
        shouldUpdateBearing = true;
        shouldUpdateZoom = true;
    }


    /**
     * Joins every key whose stored value is Boolean true, each followed by a comma. Example:
     * Parking=true, Food=false, seat=true gives Parking,seat, in the map's iteration order.
     */
    private String getLayersListFromPreferences() {
        String layerList = "";
        sharedpreferences = getSharedpreferences();
        if (sharedpreferences != null) {
            Map<String, ?> keys = sharedpreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getValue().equals(true)) {
                    layerList = layerList + entry.getKey() + ",";
                }
            }
        }
        return layerList;
    }

    /**
     * Requests the layer list named by mMapLayears. Its response, under mapViewSync, parses the
     * layers, rebuilds the per-layer lists, fetches and draws POIs of the saved layers, refreshes
     * an open layer dialog and plots the ticket location. Any error shows a toast. Without an API
     * base URL nothing is requested.
     */
    private void ApicallForMapLayers(String mMapLayears) {

        if (EQSettings.getInstance().getApiBaseUrl() != null)
        {
            EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
            Call<String> call = restService.getOverlayList(mMapLayears);

            //asynchronous call
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    synchronized(mapViewSync) {
                        try {
                            overlayResponse = new Gson().fromJson(response.body(), EQOverlayResponse.class);
                            // Must come before the POI drawing: the drawing looks up icons, colors
                            // and alphas by layer index in the lists rebuilt here.
                            mapLayerData();

                            String layerList = getLayersListFromPreferences();

                            // Blocks this callback up to 15 s; an empty layer list gives an empty
                            // array and no request.
                            JSONArray layerData = fetchSelectedLayerPOI(layerList);
                            displaySelectedLayerPOI(layerData, false);

                            // An open dialog is closed and rebuilt so it lists the newly loaded
                            // layers.
                            if (mapLayersDialog.isShowing()){
                                mapLayersDialog.dismiss();
                                displayMapLayersDialog();
                            }

                            // With a ticket location, the layer button is hidden, the ticket
                            // marker is drawn and the host is told to hide its search icon.
                            if (locationCoordinatesOfTicketNumber != null) {
                                btnOverlay.setVisibility(View.GONE);
                                plotAnnotationPointOnMap(locationCoordinatesOfTicketNumber);
                                if (internalReceiver != null) {
                                    Bundle data = new Bundle();
                                    data.putString("searchiconvisibility", "false");
                                    internalReceiver.send(ACTION_SEARCH_ICON, data);
                                }
                            }

                        } catch (Exception ex) {
                            Log.e(LOGTAG, ex.toString());
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Failed to retrieve map POIs", Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    Toast.makeText(getActivity(), "Failed to retrieve map POIs", Toast.LENGTH_SHORT).show();
                    Log.e("onSurfaceCreated", "onFailure", t);
                }
            });
        } else {
            Log.e("ApicallForMapLayers", "API Base Url has not been Set.");
            Toast.makeText(getActivity(), "Network connection issues.  Try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the layer dialog's loading indicator for its list and buttons.
     */
    private void unhideMapOverlayViews()
    {
        mapLayersDialog.findViewById(R.id.loadingMapLayers).setVisibility(View.GONE);
        mapLayersDialog.findViewById(R.id.listviewData).setVisibility(View.VISIBLE);
        mapLayersDialog.findViewById(R.id.linearButtonlayout).setVisibility(View.VISIBLE);

    }

    private BroadcastReceiver navigationIntentManager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Fires on the layer dialog's focus broadcast, dismisses the progress dialog from
     * displayMapLayersDialog and reveals the list.
     */
    private BroadcastReceiver dialogEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOGTAG, "dialogEventsReceiver: " + intent.toString());
            if (progressDialogMapLayers != null) {
                progressDialogMapLayers.dismiss();
            }
            unhideMapOverlayViews();
        }
    };

    /**
     * Runs the EQ search synchronously and rebuilds the parallel result lists and PoiSearchData.
     * Returns true when the response was handled, including an empty body or array, which yields
     * one placeholder row; false on any exception.
     */
    protected class EQSearchPOIAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;
            try {
                String searchData = params[0];
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.getSearchResultPOI(searchData);
                Response<String> response = call.execute();

                // A new search resets isOverlayPlot, so single taps stop deleting annotation 1.
                isOverlayPlot = false;
                // Clears all five lists before filling, so their indexes stay in step.
                mPoiIdList.clear(); mPoiNameList.clear(); mPoiDescriptionList.clear(); mPoiImagedata.clear(); mPoiCategoryList.clear();

                if (response.body().length() > 0) {
                    String eqResponse = response.body();
                    JSONArray poiJson = new JSONArray(eqResponse);
                    PoiSearchData = new JSONArray();
                    // An empty array adds the placeholder row and the loop below adds nothing.
                    if (poiJson.length() == 0) {
                        mPoiIdList.add("");
                        mPoiNameList.add("No Results Found");
                        mPoiDescriptionList.add("");
                        mPoiImagedata.add("");
                        mPoiCategoryList.add("");
                    }

                    for (int i = 0; i < poiJson.length(); i++) {
                        JSONObject objData = (JSONObject) poiJson.get(i);
                        String mPoiNameSearch = objData.getJSONObject("value").getJSONObject("properties").getString("name");
                        String mPoiDescription = objData.getJSONObject("value").getJSONObject("properties").getString("description");
                        String mPoiCategory = objData.getJSONObject("value").getJSONObject("properties").getString("category");

                        // A category that is a known layer uses that layer's icon; otherwise the
                        // result's own icon, else a default drawable encoded as JPEG Base64, so
                        // every row decodes the same way. If layers have not loaded, mPoiName is
                        // null and the task returns false.
                        if (mPoiName.contains(mPoiCategory))
                        {
                            mPoiSearchImageLocation = mPoiName.indexOf(mPoiCategory);
                            mPoiImagedata.add(mPoiImage.get(mPoiSearchImageLocation));
                        } else {
                            String icon = objData.getJSONObject("value").getJSONObject("properties").optString("icon", null);
                            String encodedImage;
                            if (icon != null) {
                                mPoiImagedata.add(icon);
                            } else {
                                // default image is the destination drawable
                                Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.destination);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] imageBytes = baos.toByteArray();
                                encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                                mPoiImagedata.add(encodedImage);
                            }
                        }

                        // Id, name, category and description go in at the same index as the image
                        // added above.
                        mPoiIdList.add(objData.getString("id"));
                        mPoiNameList.add(mPoiNameSearch);
                        mPoiCategoryList.add(mPoiCategory);
                        mPoiDescriptionList.add(mPoiDescription);

                        if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Point")) {
                            JSONArray coordinateList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                            // put(i, ...) stores at the row's index; JSONArray pads skipped
                            // indexes with null.
                            PoiSearchData.put(i, coordinateList);
                        }

                        if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Polygon")) {
                            JSONArray coordinatesList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");

                            // Each ring is put at index i in turn, so only the last ring stays.
                            for (int k = 0; k < coordinatesList.length(); k++) {
                                JSONArray coordinatesData = coordinatesList.getJSONArray(k);
                                PoiSearchData.put(i, coordinatesData);
                            }
                        }
                    }

                } else {
                    // An empty body also yields the placeholder row.
                    mPoiIdList.add("");
                    mPoiNameList.add("No Results Found");
                    mPoiDescriptionList.add("");
                    mPoiImagedata.add("");
                    mPoiCategoryList.add("");
                }
                result = true;
            } catch (Exception e) {
                Log.e(LOGTAG, e.toString());
                result = false;
            }
            return result;
        }
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint)
    {
        if(!mNavigationFlag)
        {
            mapView.deleteAnnotation(NAVIGATION_PIN_ID);

            mapView.clearOverlay(NAVIGATION_ROUTE);

        }
        hideSearchTextEntry();
        if (mapPopup != null) {
            mapPopup.setVisibility(View.GONE);
        }
        if(isOverlayPlot)
        {
            mapView.deleteAnnotation(1);
        }
    }

    SKCalloutView mapPopup;
    SKCoordinate poiCoordinate;

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint)
    {
        onSingleTap(skScreenPoint);
        try {
            poiCoordinate = mapView.pointToCoordinate(skScreenPoint);
            String coordinatesStr = String.format(Locale.US, "%.4f, %.4f", poiCoordinate.getLatitude(), poiCoordinate.getLongitude());
            showMapCallout("Dropped Pin", coordinatesStr);
        } catch (Exception e) {
            Log.e(LOGTAG, "OnLongPress", e);
        }

    }

    /**
     * Places the pin at poiCoordinate, which must be set first, and shows the callout above it
     * with name and description. A null or empty name becomes Point of Interest and a null or
     * empty description becomes the coordinates. The callout view is inflated once and reused; its
     * listeners are set again on each call.
     */
    public void showMapCallout(String name, String description) {

        // defaults populated in here
        if (name == null) {
            name = "Point of Interest";
        } else if (name.equals("")) {
            name = "Point of Interest";
        }

        String descriptionDefault = String.format(Locale.US, "%.4f, %.4f", poiCoordinate.getLatitude(), poiCoordinate.getLongitude());
        if (description == null) {
            description = descriptionDefault;
        } else if (description.equals("")) {
            description = descriptionDefault;
        }


        SKAnnotation annotation = new SKAnnotation(NAVIGATION_PIN_ID);
        annotation.setAnnotationType(39);
        annotation.setLocation(poiCoordinate);
        annotation.setMininumZoomLevel(5);
        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

        mapPopup = mapHolder.getCalloutView();

        if (calloutView == null) {
            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            calloutView = (LinearLayout) li.inflate(R.layout.eq_callout_layout, null, false);
        }

        mapPopup.setCustomView(calloutView);
        ImageButton imgNavigation = (ImageButton) mapPopup.findViewById(R.id.imgNavigation);
        TextView title = (TextView) mapPopup.findViewById(R.id.txtName);
        title.setText(name);
        TextView txtDesc = (TextView) mapPopup.findViewById(R.id.txtDescription);
        txtDesc.setText(description);

        imgNavigation.setOnClickListener(startNavigation);

        final ImageButton imgCar = (ImageButton) mapPopup.findViewById(R.id.imgcar);
        final ImageButton imgPedestrian = (ImageButton) mapPopup.findViewById(R.id.imgPedestrian);
        // The mode buttons set isCarModeSelect, which launchNavigation and reroute turn into car
        // or foot; the chosen one turns grey.
        imgCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCarModeSelect = 1;
                imgCar.setBackgroundColor(Color.parseColor("#A4A4A4"));
                imgPedestrian.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        });
        imgPedestrian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCarModeSelect = 0;
                imgPedestrian.setBackgroundColor(Color.parseColor("#A4A4A4"));
                imgCar.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        });
        // The callout is lifted by 9% of the map width so it sits above the pin icon.
        int mapPopupOffset = (int)(mapView.getWidth() * 0.09);
        mapPopup.setVerticalOffset(mapPopupOffset);
        mapPopup.showAtLocation(poiCoordinate, true);
        mapView.centerMapOnPositionSmooth(poiCoordinate,300);

        // Clicking the current mode's button again redraws the highlight, so the last chosen mode
        // stays marked in the reused view.
        switch (isCarModeSelect) {
            case 1:
                imgCar.callOnClick();
                break;
            case 0:
                imgPedestrian.callOnClick();
                break;
        }

    }

    /**
     * Navigation button in the callout; routes to poiCoordinate with the mode chosen there.
     */
    public View.OnClickListener startNavigation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchNavigation();

        }
    };

    @Override
    public void onObjectSelected(int i) {}

    @Override
    public void onInternetConnectionNeeded() {}

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {}

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {}

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint)
    {
        mapView.zoomInAt(skScreenPoint);
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {}

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {}

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {}

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation)
    {
        poiCoordinate = skAnnotation.getLocation();
        final int annotationId = skAnnotation.getUniqueID();
        final String poiId = hashAnnotationIdPoiId.get(annotationId);
        String name = hashPoiIdName.get(poiId);
        String description = hashPoiIdDescription.get(poiId);

        showMapCallout(name, description);
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {}

    @Override
    public void onCompassSelected() {
    }

    @Override
    public void onCurrentPositionSelected()
    {
    }

    @Override
    public void onRotateMap() {
        shouldUpdateBearing = false;
    }

    @Override
    public void onActionPan() {
        followerMode = FOLLOWERMODE_NONE;
        shouldUpdateZoom = false;
        shouldUpdateBearing = false;
    }

    @Override
    public void onActionZoom() {
        shouldUpdateZoom = false;
    }

    @Override
    public void onInternationalisationCalled(int i) {
    }

    @Override
    public void onBoundingBoxImageRendered(int i) {
    }

    @Override
    public void onGLInitializationError(String s) {
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {}

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {}

    @Override
    public void onMapTexturesPrepared(boolean success) {
        Log.i("MAP", "onMapTexturesPrepared " + success);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onClick(View v)
    {
        if (v == btnLocation)
        {
            centerMap();
        } else if (v == btnCancel) {

            concludeNavigation();

        } else if (v == btnOverlay) {
            long t1 = System.nanoTime();
            btnOverlay.setEnabled(false);
            if (overlayResponse != null) {
                editorSelectedMapLayers = getMapLayerSelectionEditor();
                displayMapLayersDialog();
            } else {
                Log.w(LOGTAG, "overlayResponse was null during btnOverlay click");
                displayToast("Network Error");
            }
            btnOverlay.setEnabled(true);
            long t2 = System.nanoTime();
            Log.d(LOGTAG, "click maplayers took " + ((t2 - t1) / 1000000) + " ms");
        }
    }

    private void displayMapLayerDialog()
    {
        progressDialogMapLayers = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialogMapLayers.dismiss();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listviewData = (ListView) mapLayersDialog.findViewById(R.id.listviewData);

                        EQCustomListOverlay adaptor = new EQCustomListOverlay(getActivity(), mPoiName, mPoiBitmap, sharedpreferences, EQMapFragment.this);

                        Button btnOk = (Button) mapLayersDialog.findViewById(R.id.mbtnOk);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mapView.deleteAllAnnotationsAndCustomPOIs();
                                mapView.clearAllOverlays();
                                editorSelectedMapLayers.commit();
                                mapLayersDialog.dismiss();
                                isOverlayPlot = true;
                            }
                        });
                        Button btnCancel = (Button) mapLayersDialog.findViewById(R.id.mbtnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (editorSelectedMapLayers != null) {
                                    editorSelectedMapLayers.clear();
                                }
                                if (mapLayersDialog != null) {
                                    mapLayersDialog.dismiss();
                                }
                            }
                        });

                        Log.d(LOGTAG, "mapLayersDialog.show()");
                        mapLayersDialog.show();


                        listviewData.setAdapter(adaptor);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a progress dialog, then on the UI thread builds the layer list adapter from mPoiName,
     * mPoiBitmap and the saved preferences and wires OK and Cancel. The progress dialog is
     * dismissed by dialogEventsReceiver.
     */
    private void displayMapLayersDialog(){

        progressDialogMapLayers = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialogMapLayers.dismiss();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listviewData = (ListView) mapLayersDialog.findViewById(R.id.listviewData);

                        adaptor = new EQCustomListOverlay(getActivity(), mPoiName, mPoiBitmap, sharedpreferences, EQMapFragment.this);

                        final Button btnOk = (Button) mapLayersDialog.findViewById(R.id.mbtnOk);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    // Layer names checked in the adapter, in the comma-separated
                                    // form fetchSelectedLayerPOI sends.
                                    String layersList = adaptor.getLayersList();

                                    JSONArray layerData = null;
                                    try {
                                        // Blocks the click handler up to 15 s; null means failure
                                        // or timeout and keeps the dialog open with a toast.
                                        layerData = fetchSelectedLayerPOI(layersList);
                                    } catch (Exception e) {
                                        btnOk.setEnabled(true);
                                        displayToast("Network Error");
                                    }

                                if (layerData != null)
                                {
                                    // On success: close, commit the choices so the next layer load
                                    // reads them, clear every annotation and overlay, then draw
                                    // the fetched POIs.
                                    mapLayersDialog.dismiss();
                                    isOverlayPlot = true;
                                    if (mapPopup != null) {
                                        mapPopup.hide();
                                    }
                                    editorSelectedMapLayers.commit();
                                    mapView.deleteAllAnnotationsAndCustomPOIs();
                                    mapView.clearAllOverlays();

                                    displaySelectedLayerPOI(layerData, true);
                                } else {
                                    btnOk.setEnabled(true);
                                    displayToast("Network Error");
                                }
                            }
                        });

                        Button btnCancel = (Button) mapLayersDialog.findViewById(R.id.mbtnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // clear() only marks removals in this editor; Cancel never commits
                                // it and the next layer click takes a fresh editor, so the saved
                                // choices stay.
                                if (editorSelectedMapLayers != null) {
                                    editorSelectedMapLayers.clear();
                                }
                                if (mapLayersDialog != null) {
                                    mapLayersDialog.dismiss();
                                }

                            }
                        });

                        Log.d(LOGTAG, "mapLayersDialog.show()");
                        mapLayersDialog.show();


                        listviewData.setAdapter(adaptor);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the layer preferences file once and caches it.
     */
    private SharedPreferences getSharedpreferences() {
        if (sharedpreferences == null) {
            sharedpreferences = getActivity().getSharedPreferences(CustomPOIPREFERENCES, Context.MODE_PRIVATE);
        }
        return sharedpreferences;
    }

    /**
     * Each call returns a new editor over the same file.
     */
    private SharedPreferences.Editor getMapLayerSelectionEditor() {
        if (sharedpreferences == null) {
            sharedpreferences = getActivity().getSharedPreferences(CustomPOIPREFERENCES, Context.MODE_PRIVATE);
        }
        return sharedpreferences.edit();
    }

    // fetches the POIs of the given comma separated layers
    private JSONArray fetchSelectedLayerPOI(final String layerList)
    {
        // Runs the request on the thread pool while this thread waits up to 15 s in get(). An
        // empty layer list returns an empty array without a request; a failed request, bad JSON or
        // timeout returns null.
        AsyncTask<Void, Void, JSONArray> at = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                if (!layerList.equals("")) {
                    EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                    Call<String> call = restService.getPOISearch(layerList);
                    try {
                        Response<String> response = call.execute();
                        String jsonData = response.body();
                        array = new JSONArray(jsonData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else {
                    array = new JSONArray();
                }
                return array;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // be careful - could block
        JSONArray array = null;
        try {array = at.get(15000L, TimeUnit.MILLISECONDS); }catch(Exception ex) {ex.printStackTrace();}
        return array;
    }

    /**
     * Draws each POI of the array: polygons ring by ring with an icon, points as annotations.
     * Records every name and description for callouts, and opens or closes the parking socket
     * depending on whether any POI has category parking. A JSON error stops the loop and is only
     * logged.
     */
    private void displaySelectedLayerPOI(JSONArray poiJson, boolean centerMap) {

        try {
            boolean isParkingLayerDisplayed = false;
            for (int i = 0; i < poiJson.length(); i++)
            {
                JSONObject obj = (JSONObject) poiJson.get(i);
                String poiId = obj.getString("id");
                String geoType = obj.getJSONObject("value").getJSONObject("geometry").getString("type");
                String poiName = obj.getJSONObject("value").getJSONObject("properties").getString("name");
                String poiDescription =
                        obj.getJSONObject("value").getJSONObject("properties").optString("description", "");
                String poiCategory = obj.getJSONObject("value").getJSONObject("properties").getString("category");
                String colorString = obj.getJSONObject("value").getJSONObject("properties").optString("color", "");
                String colorAlpha = obj.getJSONObject("value").getJSONObject("properties").optString("alpha", "");
                JSONArray annotationLocation = obj.getJSONObject("value").getJSONObject("properties").optJSONArray("annotationlocation");

                // An empty color or alpha falls back to the POI's layer values from the per-layer
                // lists.
                if (colorString.equalsIgnoreCase("")) {
                    colorString = mLayerColor.get(mPoiName.indexOf(poiCategory));
                }

                if (colorAlpha.equalsIgnoreCase("")) {
                    colorAlpha = mLayerAlpha.get(mPoiName.indexOf(poiCategory));
                }

                // Builds #AARRGGBB: alpha 0.5 gives 127.5, cut to 127, hex 7f, so #ff0000 becomes
                // #7fff0000.
                if ((!colorString.equalsIgnoreCase("") & (!colorAlpha.equalsIgnoreCase("")))) {
                    double alpha = (Double.parseDouble(colorAlpha) * 255);
                    colorAlpha = Integer.toHexString((int) alpha);
                    colorString = "#" + colorAlpha + colorString.substring(1, colorString.length());
                }
                hashPoiIdName.put(poiId, poiName);
                hashPoiIdDescription.put(poiId, poiDescription);

                if (geoType.equalsIgnoreCase("Polygon")) {
                    JSONArray coordinatesList = obj.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");

                    for (int j = 0; j < coordinatesList.length(); j++)
                    {
                        JSONArray coordinates = coordinatesList.getJSONArray(j);
                        ArrayList<Point> points = new ArrayList<Point>();
                        for (int k = 0; k < coordinates.length(); k++)
                        {
                            JSONArray coordinate = coordinates.getJSONArray(k);
                            double lon = coordinate.getDouble(0);
                            double lat = coordinate.getDouble(1);
                            points.add(new Point(lat, lon));
                        }
                        // positionofOverlays carries the layer index to drawPolygonPOI and
                        // drawAnnotationMapLayers, so it must be set before each call.
                        positionofOverlays = mPoiName.indexOf(poiCategory);
                        double[] iconPosition = new double[2];
                        // An annotationlocation gives the icon position as [lon, lat] and sets
                        // centroidFlag by hand, as centroid() would.
                        if (annotationLocation != null)
                        {
                            try {
                                iconPosition[0] = annotationLocation.optDouble(0);
                                iconPosition[1] = annotationLocation.optDouble(1);
                                centroidFlag = true;
                            }catch (Exception e){e.printStackTrace();}
                        } else {
                            iconPosition = centroid(points);
                        }
                        drawPolygonPOI(points, iconPosition, poiId, colorString);
                    }
                }

                if (geoType.equalsIgnoreCase("Point")) {
                    ArrayList<Point> points = new ArrayList<Point>();
                    positionofOverlays = mPoiName.indexOf(poiCategory);
                    JSONArray mpointList = obj.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                    double lon = mpointList.getDouble(0);
                    double lat = mpointList.getDouble(1);
                    points.add(new Point(lat, lon));

                    drawAnnotationMapLayers(points, poiId, poiName);
                }

                // The category match ignores case; connectWebSocket itself also requires the
                // Parking preference to be true.
                if (poiCategory.equalsIgnoreCase("parking")) {
                    isParkingLayerDisplayed = true;
                }

            }

            if (isParkingLayerDisplayed) {
                connectWebSocket();
            } else {
                closeWebSocket();
            }

        } catch (JSONException e) {
            Log.e(LOGTAG, "fetchPOIsForSelectedLayers", e);
            }
        }

    /**
     * Adds one annotation per point with the icon of the layer at positionofOverlays, scaled to 9%
     * of map width, with id poiId.hashCode(). An error is logged and any remaining points are
     * skipped.
     */
    private void drawAnnotationMapLayers(ArrayList<Point> points, String poiId, String poiName)
    {
        try
        {
            for (Point point : points)
            {
                SKAnnotation annotation = new SKAnnotation(10);
                annotation.setLocation(new SKCoordinate(point.getLongitude(), point.getLatitude()));
                annotation.setMininumZoomLevel(5);
                String imagedata = mPoiImage.get(positionofOverlays);
                Bitmap bp = Base64ToBitMap(imagedata);
                int poiBitmapSize = (int)(mapView.getWidth() * 0.09);
                bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);
                annotation.setAnnotationType(39);
                SKAnnotationView annotationView = new SKAnnotationView();
                annotationView.setReuseIdentifierWithId(poiName);
                RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);
                annotationView.setView(customView);
                ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
                imgdata.setImageBitmap(bp);
                annotation.setAnnotationView(annotationView);
                annotation.setUniqueID(poiId.hashCode());
                hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);

                mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
            }
        }catch (Exception e){
            Log.e(LOGTAG, "Error" +e);
        }
    }

    /**
     * Decodes Base64 image data; returns null when the string is not Base64 or the bytes are not
     * an image.
     */
    public Bitmap Base64ToBitMap(String encodedString)
    {
        Bitmap bitmap = null;
        try
        {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e)
        {
            e.getMessage();
        }
    return bitmap;
    }

    /**
     * Draws one red polygon with 20% fill over the points. Nodes are set again as each point is
     * added, so the final call holds all points, and the identifier ends one below the updated
     * counter. Example: 4 points with countPolygon 0 give identifier 3 and countPolygon 4.
     */
    private void drawPolygon(ArrayList<Point> points, double[] data) {

        ArrayList<SKCoordinate> nodes = new ArrayList<SKCoordinate>();

        SKPolygon polygon = new SKPolygon();
        try {
            for (Point point : points) {
                Double lat = point.getLatitude();
                Double lon = point.getLongitude();
                nodes.add(new SKCoordinate(lon, lat));
                polygon.setNodes(nodes);
                polygon.setIdentifier(countPolygon);
                countPolygon++;
                polygon.setOutlineColor(new float[]{1f, 0f, 0f, 1f});
                polygon.setColor(new float[]{1f, 0f, 0f, 0.2f});
            }

            mapView.addPolygon(polygon);
        } catch (Exception e) {
            Log.e("DrawPolygon", "Error" + e);
        }

    }

    private  int nextIdForOverlay() {
        int id = random.nextInt();
        while(hashPoiIdOverlayId.containsKey(id)) {
            id = random.nextInt();
        }
        return id;
    }

    /**
     * Draws one ring as a polygon colored by polygonColor and, while centroidFlag is set, an icon
     * annotation at iconPosition with an empty capacity label for parking updates. Each loop pass
     * sets the grown node list and a new random identifier, so the added polygon carries the last
     * one, which hashPoiIdOverlayId also ends with. Errors are logged and nothing more is drawn.
     */
    private void drawPolygonPOI(ArrayList<Point> points, double[] iconPosition, String poiId, String polygonColor) {

        ArrayList<SKCoordinate> nodes = new ArrayList<SKCoordinate>();

        SKPolygon polygon = new SKPolygon();
        try {
            for (Point point : points) {
                Double lat = point.getLatitude();
                Double lon = point.getLongitude();
                nodes.add(new SKCoordinate(lon, lat));
                polygon.setNodes(nodes);
                int overlayId = nextIdForOverlay();
                polygon.setIdentifier(overlayId);
                hashPoiIdOverlayId.put(poiId, overlayId);
                countPolygon++;
                if (!polygonColor.equalsIgnoreCase("")) {
                    int color = Color.parseColor(polygonColor);
                    int red = Color.red(color);
                    int blue = Color.blue(color);
                    int green = Color.green(color);
                    int alpha = Color.alpha(color);

                    // Channels become floats from 0 to 1: #7fff0000 gives red 1.0, green 0, blue 0
                    // and alpha 127/255 = 0.498.
                    float redFloat = (float) red / 255;
                    float greenFloat = (float) green / 255;
                    float blueFloat = (float) blue / 255;
                    float alphaFloat = (float) alpha / 255;
                    float borderAlpha;
                    // Border alpha is fill alpha plus 0.2, and full from 0.8 up: 0.498 gives
                    // 0.698.
                    if (alphaFloat >= 0.8) {
                        borderAlpha = 1;
                    } else {
                        borderAlpha = alphaFloat + 0.2f;
                    }
                    polygon.setOutlineColor(new float[]{redFloat, greenFloat, blueFloat, borderAlpha});
                    polygon.setColor(new float[]{redFloat, greenFloat, blueFloat, alphaFloat});
                } else {
                    polygon.setOutlineColor(new float[]{1f, 0f, 0f, 1f});
                    polygon.setColor(new float[]{1f, 0f, 0f, 0.2f});

                }

                // The icon is drawn only while centroidFlag is set. centroid() or an
                // annotationlocation sets it and drawing clears it, so only the first pass of this
                // loop can draw.
                if (iconPosition != null &&centroidFlag)
                {
                    double startingLon = iconPosition[0];
                    double startingLat = iconPosition[1];
                    // Uses the decoded bitmap of the layer at positionofOverlays, set by the
                    // caller.
                    Bitmap bp = mPoiBitmap.get(positionofOverlays);
                    int poiBitmapSize = (int)(mapView.getWidth() * 0.09);
                    bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);
                    SKAnnotation annotation = new SKAnnotation(10);
                    SKCoordinate centroid = new SKCoordinate(startingLon, startingLat);
                    annotation.setLocation(centroid);
                    annotation.setMininumZoomLevel(5);
                    annotation.setAnnotationType(39);
                    SKAnnotationView annotationView = new SKAnnotationView();
                    annotationView.setReuseIdentifierWithId(poiId);
                    if (layoutInflater == null) {
                        layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    RelativeLayout customView = (RelativeLayout)layoutInflater.inflate(R.layout.eq_custom_map_overlays, null, false);
                    RelativeLayout capacityView = (RelativeLayout)layoutInflater.inflate(R.layout.eq_capacity_annotation, null, false);
                    TextView tvCapacity = (TextView)capacityView.findViewById(R.id.capacity);
                    tvCapacity.setText("");
                    // Kept by POI id for parking updates; updateParkingCapacity reaches the label
                    // again through the view's id.
                    hashPoiIdCapacityTextView.put(poiId, tvCapacity);
                    customView.addView(capacityView);
                    ImageView imgdata = (ImageView)customView.findViewById(R.id.ImageViewOverlays);
                    imgdata.setImageBitmap(bp);
                    annotation.setAnnotationView(annotationView);
                    annotation.setUniqueID(poiId.hashCode());
                    hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);

                    annotationView.setView(customView);
                    mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    centroidFlag = false;
                    if (drawPOISearch) {
                        onAnnotationSelected(annotation);
                        drawPOISearch = false;
                    }
                }
            }

            mapView.addPolygon(polygon);
        } catch (Exception e) {
            Log.e("DrawPolygon", "Error" + e);
            e.printStackTrace();
        }
    }

    /**
     * Arithmetic mean of the points, longitude first then latitude; sets centroidFlag. Example:
     * (0,0), (0,2), (2,2), (2,0) gives [1, 1]; a closed ring repeating (0,0) at the end gives
     * [0.8, 0.8]. An empty list divides by 0 and gives NaN.
     */
    public double[] centroid(ArrayList<Point> points) {
        double[] centroid = {0.0, 0.0};
        for (int i = 0; i < points.size(); i++) {
            centroid[0] += points.get(i).getLongitude();
            centroid[1] += points.get(i).getLatitude();
        }
        int totalPoints = points.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;
        centroidFlag = true;
        return centroid;
    }

    /**
     * Requests a route from source to destination, adding heading when data has one. The response
     * fills the per-vertex tables, switches to the 3D navigation view, draws the route, shows the
     * first instruction and starts routeMonitor. The tables and routeCoordinates must be empty
     * first, which launchNavigation and reroute ensure. A failed request is only logged.
     */
    private void getAndDisplayJSONRoute(JSONObject data) throws JSONException {

        EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getRoutingBaseUrl());
        Call<String> call;

        if(data.has("heading")) {
            call = restService.getRoutingUrlData(data.getString("source"), data.getString("destination"), data.getString("type"), data.getString("vehiclemode"), data.getString("heading"), data.getString("points_encoded"));
        } else{
            call = restService.getRoutingUrlData(data.getString("source"), data.getString("destination"), data.getString("type"), data.getString("vehiclemode"), data.getString("points_encoded"));
        }

        final String vehicleMode = data.getString("vehiclemode");

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {

                try {

                    String mRouteNavigationJSONData = response.body();

                    routeJSON = new JSONObject(mRouteNavigationJSONData);

                    // Totals from the first path: distance, and time in milliseconds as formatTime
                    // expects.
                    double totalDistanceInMeters = routeJSON.getJSONArray("paths").getJSONObject(0).getDouble("distance");
                    long totalTimeInMS = routeJSON.getJSONArray("paths").getJSONObject(0).getInt("time");
                    String totalTime = formatTime(totalTimeInMS);
                    String totalDistance = formatDistance(totalDistanceInMeters);
                    txtTimeRemaining.setText(totalTime);
                    txtDistanceRemaining.setText(totalDistance);

                    int totalCoordinateIndices = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONObject("points").getJSONArray("coordinates").length();
                    JSONArray instructions = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions");

                    // updateInstructions(1) shows instruction 1 as the next one and takes distance
                    // and time from instruction 0.
                    int initialNextInstruction = 1;

                    double remainingDistance = totalDistanceInMeters;
                    double remainingTime = totalTimeInMS;
                    // For each instruction with interval [a, b], vertex a+j gets the remaining
                    // distance and time minus the share j/(b-a) of the instruction. Example: total
                    // 1000, instruction 0 of 300 over [0,3] gives 1000, 900, 800, 700; instruction
                    // 1 of 200 over [3,5] sets vertex 3 to 700 again and adds 600 and 500.
                    for (int i = 0; i < instructions.length(); i++) {
                        double instructionTotalDistance = instructions.getJSONObject(i).getDouble("distance");
                        double instructionTotalTime = instructions.getJSONObject(i).getInt("time");
                        int firstIntervalValue = instructions.getJSONObject(i).getJSONArray("interval").getInt(0);

                        int maxLoopIndex = instructions.getJSONObject(i).getJSONArray("interval").getInt(1) - firstIntervalValue;
                        int j, coordinateIndex = firstIntervalValue;
                        if (!instructions.getJSONObject(i).getString("text").equals("Finish!")) {
                            for (j = 0; j <= maxLoopIndex; j++) {
                                double fractionalDistance = (double) j / maxLoopIndex * instructionTotalDistance;
                                double fractionalTime = (double) j / maxLoopIndex * instructionTotalTime;
                                double tempRemainingDistance = remainingDistance - fractionalDistance;
                                double tempRemainingTime = remainingTime - fractionalTime;
                                // When vertex a was stored by the previous instruction it is
                                // overwritten and keeps its next-instruction index; new vertices
                                // are appended, which needs the lists to grow exactly one per
                                // vertex from empty.
                                if (coordinateIndexToInstructionIndex.size() != coordinateIndex) {
                                    coordinateIndexToTotalRemainingDistance.set(coordinateIndex, tempRemainingDistance);
                                    coordinateIndexToTotalRemainingTime.set(coordinateIndex, tempRemainingTime);
                                } else {
                                    coordinateIndexToTotalRemainingDistance.add(coordinateIndex, tempRemainingDistance);
                                    coordinateIndexToTotalRemainingTime.add(coordinateIndex, tempRemainingTime);
                                    // From vertices inside instruction i the next instruction is
                                    // i+1; in the example vertices 0 to 3 map to 1 and vertices 4
                                    // and 5 to 2.
                                    coordinateIndexToInstructionIndex.add(coordinateIndex, i + 1);
                                }
                                coordinateIndex++;
                                // After the last vertex, the running totals drop by the full
                                // instruction.
                                if (j == maxLoopIndex) {
                                    remainingDistance -= fractionalDistance;
                                    remainingTime -= fractionalTime;
                                }
                            }
                        } else {
                            // The finish vertex is set to the Finish! instruction's own index.
                            coordinateIndexToInstructionIndex.set(coordinateIndex, i);
                        }
                    }

                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    if (activity != null) {
                        ActionBar ab = activity.getSupportActionBar();
                        if (ab != null && ab.isShowing()) {
                            ab.hide();
                        }
                    }

                    // Follows position and heading along the route; with the action bar hidden and
                    // panels shown, the 3D view uses the foot or car camera.
                    followerMode = FOLLOWERMODE_ROUTE;

                    if (navigationBottom.getVisibility() == View.GONE) {
                        navigationBottom.setVisibility(View.VISIBLE);
                    }
                    if (navigationTop.getVisibility() == View.GONE) {
                        navigationTop.setVisibility(View.VISIBLE);
                    }

                    if (mapView.getMapSettings().getMapDisplayMode() != SKMapSettings.SKMapDisplayMode.MODE_3D) {
                        mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_3D);
                    }

                    if (vehicleMode.equalsIgnoreCase("foot")) {
                        mapView.getMapSettings().setCameraSettings(pedestrianCameraSettings);
                    } else {
                        mapView.getMapSettings().setCameraSettings(navCameraSettings);
                    }

                    displayRoute();
                    // Instruction 1 is shown first, using instruction 0 for distance and time.
                    updateInstructions(initialNextInstruction);
                    // Zoom 20 over a second; routeMonitor later adjusts it while shouldUpdateZoom
                    // holds.
                    mapView.setZoomSmooth(20.0f, 1000);
                    // First monitor pass after 500 ms; each pass schedules the next.
                    runRouteMonitor(ROUTE_MONITOR_UPDATE_500);
                } catch (Exception ex) {
                    // Any parse or view error ends navigation and tells the user.
                    concludeNavigation();
                    Toast.makeText(getActivity().getBaseContext(), "Error. Contact EQ Support if the issue persists", Toast.LENGTH_LONG).show();
                    Log.e(LOGTAG, "OnResponse Error: " + ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {

                Log.e("getAndDisplayJSONRoute", "onFailure", t);
            }
        });
    }

    /**
     * Turns the first path's [lon, lat] points into routeCoordinates and a blue polyline with a
     * dotted outline, three pixels drawn and three skipped, under the fixed route id. A JSON error
     * is logged and nothing is drawn.
     */
    public void displayRoute() {

        try {
            JSONArray coordinateArray = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONObject("points").getJSONArray("coordinates");

            int totalCoordinates = coordinateArray.length();
            ArrayList<SKCoordinate> coordinates = new ArrayList<SKCoordinate>();

            for (int i = 0; i < totalCoordinates; i++) {
                JSONArray coordinate = coordinateArray.getJSONArray(i);
                SKCoordinate skCoordinate = new SKCoordinate(coordinate.getDouble(0), coordinate.getDouble(1));
                coordinates.add(skCoordinate);
                routeCoordinates.add(skCoordinate);
            }

            SKPolyline polyline = new SKPolyline();
            polyline.setNodes(coordinates);
            polyline.setColor(new float[]{65f / 255f, 164f / 255f, 1f, 0.8f});
            polyline.setOutlineColor(new float[]{45f / 255f, 124f / 255f, 1f, 0.8f});
            polyline.setOutlineSize(4);
            polyline.setIdentifier(NAVIGATION_ROUTE);
            polyline.setOutlineDottedPixelsSolid(3);
            polyline.setOutlineDottedPixelsSkip(3);

            mapView.addPolyline(polyline);
        } catch (JSONException ex) {
            Log.e(LOGTAG, "displayRoute JSONException: " + ex.toString());
        }

    }

    /**
     * Starts navigation to poiCoordinate from currentPosition when a location exists: sets the
     * flag, hides the layer button and callout, resets the tables, asks for location updates as
     * often as possible and requests the route. Without a location it only shows a toast.
     */
    public void launchNavigation(){
        if(currentLocation!=null) {
            mNavigationFlag = true;
            btnOverlay.setVisibility(View.GONE);

            hideSearchTextEntry();
            initializeNavigationVariables();

            initializeLocationUpdates(LOCATION_UPDATE_INTERVAL_NAVIGATION);

            if (mapPopup != null) {
                mapPopup.setVisibility(View.GONE);
            }

            String vehicle;
            if (isCarModeSelect == 0) {
                vehicle = "foot";
            } else {
                vehicle = "car";
            }
            JSONObject object = new JSONObject();

            try {

                // Both points are sent as lat,lon text, for example 47.6062,-122.3321.
                object.put("destination", String.valueOf(poiCoordinate.getLatitude()) + "," + String.valueOf(poiCoordinate.getLongitude()));
                object.put("source", String.valueOf(currentPosition.getCoordinate().getLatitude() + "," + String.valueOf(currentPosition.getCoordinate().getLongitude())));
                object.put("type", "json");
                object.put("vehiclemode", vehicle);
                object.put("points_encoded", "false");
                getAndDisplayJSONRoute(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Current location is unknown, unable to start navigation", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateETAData() {
    }

    @Override
    public void onReceivedSearchResults(List<SKSearchResult> skSearchResultList) {

        mListSkSearchResultData = new ArrayList<SKSearchResult>();
        addResults.clear();
        if (skSearchResultList != null){
            if (skSearchResultList.size() > 0){
                for (SKSearchResult mSKSearchResultData : skSearchResultList) {
                    String mResultName = mSKSearchResultData.getName();
                    if (!mSKSearchResultData.getName().equals("")) {
                        addResults.add(mResultName);
                        mListSkSearchResultData.add(mSKSearchResultData);
                    }
                }
            } else{
                addResults.add("No Result Found");
            }
        } else{
            addResults.add("No Result Found");
        }
        adapter.notifyDataSetChanged();
    }

    private void setMapOverlays() {

        mIsChecked = new ArrayList<String>();
        try {
            sharedpreferences = getSharedpreferences();
            if (sharedpreferences != null & overlayResponse != null) {
                for (int i = 0; i < overlayResponse.getLayers().size(); i++) {
                    if (sharedpreferences.contains(overlayResponse.getLayers().get(i).getName())) {
                        String mName = overlayResponse.getLayers().get(i).getName();
                        boolean isBool = sharedpreferences.getBoolean(mName, false);
                        if (isBool) {
                            mIsChecked.add("true");
                        } else {
                            mIsChecked.add("false");
                        }
                    } else {
                        mIsChecked.add("false");
                    }
                }
            } else{
                Log.w(LOGTAG, "setMapOverlays sharedPreferences was null");
            }
            mapLayerData();
        } catch (Exception e) {
            Log.e("EQmapFragment", "SetMapOverlays", e);
        }
    }

    /**
     * Rebuilds the five per-layer lists in layer order from overlayResponse, decoding each Base64
     * icon into mPoiBitmap once. New list objects are created, so adapters built earlier keep the
     * old lists. A null response leaves them empty; a bad Base64 icon throws to the caller.
     */
    private void mapLayerData() {
        mPoiName = new ArrayList<>();
        mPoiImage = new ArrayList<>();
        mPoiBitmap = new ArrayList<>();
        mLayerColor = new ArrayList<>();
        mLayerAlpha = new ArrayList<>();
        if (overlayResponse != null) {
            for (int i = 0; i < overlayResponse.getLayers().size(); i++) {
                mPoiName.add(overlayResponse.getLayers().get(i).getName());
                String iconString = overlayResponse.getLayers().get(i).getIcon();
                mPoiImage.add(iconString);
                byte[] decodedString = Base64.decode(iconString, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                mPoiBitmap.add(bitmap);
                mLayerColor.add(overlayResponse.getLayers().get(i).getColor());
                mLayerAlpha.add(overlayResponse.getLayers().get(i).getAlpha());
            }
        }
    }

    /**
     * Schedules a single routeMonitor run after navUpdateInterval ms, cancelling one still pending
     * first.
     */
    public void runRouteMonitor(int navUpdateInterval) {
        if (routeMonitorFuture != null) {
            routeMonitorFuture.cancel(true);
        }
        routeMonitorFuture = routeMonitorExecutor.schedule(routeMonitor, navUpdateInterval, TimeUnit.MILLISECONDS);
    }

    private void closeWebSocket() {
        if (mWebSocketClient != null) {
            Log.d(LOGTAG, "Parking Update WebSocket attempting close");
            // let go of the client first, so that its onClose does not take it for the one in use
            WebSocketClient client = mWebSocketClient;
            mWebSocketClient = null;
            client.close();
        }
    }

    /**
     * Opens the parking update socket when the Parking preference is true, the map exists and a
     * routing base URL is set. An open or connecting client only gets a ping; any other client is
     * closed and replaced. The URL's scheme, host, port and path are kept, and parking/updates is
     * appended.
     */
    private void connectWebSocket() {

        sharedpreferences = getSharedpreferences();
        if (!sharedpreferences.getBoolean("Parking", false))
        {
            return;
        }

        if (mapView == null)
        {
            return;
        }

        URI uri;
        try
        {
            if (EQSettings.getInstance().getRoutingBaseUrl() == null) {
                return;
            }

            URL url = new URL(EQSettings.getInstance().getRoutingBaseUrl());

            boolean secure = "https".equalsIgnoreCase(url.getProtocol());
            String parkingWSUri = (secure ? "wss://" : "ws://") + url.getHost();
            if (url.getPort() != -1) {
                parkingWSUri = parkingWSUri + ":" + url.getPort();
            }

            if (url.getPath().length() > 0 && url.getPath().charAt(0) == '/') {
                parkingWSUri = parkingWSUri + url.getPath();
            } else {
                parkingWSUri = parkingWSUri + "/" + url.getPath();
            }

            if (parkingWSUri.charAt(parkingWSUri.length() - 1) == '/') {
                parkingWSUri = parkingWSUri + "parking/updates";
            } else {
                parkingWSUri = parkingWSUri + "/parking/updates";
            }
            uri = new URI(parkingWSUri);

            if (uri == null) {
                return;
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "connectWebSocket", e);
            return;
        }

        if (mWebSocketClient != null)
        {
            // already connecting or connected
            switch (mWebSocketClient.getReadyState())
            {
                // Repeated calls, such as from onResume or a new layer draw, just ping a live
                // connection.
                case CONNECTING:
                case OPEN:

                    // send ping to keep connection alive
                    FramedataImpl1 resp = FramedataImpl1.get(Framedata.Opcode.PING);
                    if (mWebSocketClient != null)
                    {
                        mWebSocketClient.sendFrame(resp);
                    }
                    return;

                default:
                    // A closed or closing client is discarded and a new one is built below.
                    mWebSocketClient.close();
                    mWebSocketClient = null;
                    break;
            }
        }

        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.d(LOGTAG, "Parking Update WebSocket Opened | " + this.uri.toString());
            }

            // Messages are JSON: eta with poiId shows an ETA callout; geometry with _id updates
            // the parking count from properties.availableParking; anything else with poiId reaches
            // setPOIAnnotationData with no type, which changes nothing on the map. Parse errors
            // are only printed.
            @Override
            public void onMessage(String s) {

                final String POIID = "poiId";
                final String ETA = "eta";
                final String VALUE = "value";
                final String GEOJSON_GEOMETRY = "geometry";
                final String COUCHDBID ="_id";

                try {
                    JSONObject data = new JSONObject(s);
                    if (data.has(ETA) && data.has(POIID)) {
                        setPOIAnnotationData(data.getString(POIID), data.getString(ETA), "ETA");
                    } else if (data.has(GEOJSON_GEOMETRY) && data.has(COUCHDBID)) {
                        String availableParking = "0";
                        JSONObject properties = data.getJSONObject("properties");
                        if (properties != null) {
                            availableParking = properties.getString("availableParking");
                        }
                        setPOIAnnotationData(data.getString(COUCHDBID), availableParking, "PARKING");
                    } else if (!data.has(POIID)) {
                        Log.i(LOGTAG, "Parking Update WebSocket message did not include poiId.  Nothing to do");
                    } else {
                        setPOIAnnotationData(data.getString(POIID), data.getString(VALUE), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.d(LOGTAG, "Parking Update WebSocket Closed");

                // Reconnects 4 s after a close, unless closeWebSocket let this client go (onPause,
                // or the layer deselected); onResume connects again. The early returns in
                // connectWebSocket also stop the retries. The sleep runs on the serial AsyncTask
                // executor.
                if (mWebSocketClient != this) {
                    return;
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connectWebSocket();
                        return null;
                    }
                }.execute();
            }

            @Override
            public void onError(Exception e) {
                Log.e(LOGTAG, "Parking Update WebSocket err:", e);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connectWebSocket();
                        return null;
                    }
                }.execute();
            }
        };
        // A wss address needs a TLS socket from the default factory before connect; if that fails
        // the client is dropped.
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                mWebSocketClient.setSocket(SSLSocketFactory.getDefault().createSocket());
            } catch (IOException e) {
                Log.e(LOGTAG, "connectWebSocket", e);
                mWebSocketClient = null;
                return;
            }
        }
        mWebSocketClient.connect();
    }

    /**
     * Finds the map annotation whose unique id is key.hashCode() and applies data by type: ETA
     * formats milliseconds and shows them in a callout, PARKING writes the count into the icon.
     * Example: ETA 125000 gives 2 min.
     */
    private void setPOIAnnotationData(String key, String data, String dataType) {
        final int uniqueId = key.hashCode();
        String dataFormatted = data;

        // get all current annotations
        List<SKAnnotation> annotationList = mapView.getAllAnnotations();

        SKAnnotation skAnnotation = null;
        // find ours
        for (SKAnnotation annotation : annotationList) {
            if (annotation.getUniqueID() == uniqueId) {
                skAnnotation = annotation;
                break;
            }
        }

        if (skAnnotation == null) {
            Log.w(LOGTAG, "annotation for " + key + " was not found");
        } else {
            if (dataType != null && dataType.equals("ETA")){
                dataFormatted = formatTime(Long.parseLong(data));
                drawpoiETA(skAnnotation, dataFormatted);
            } else if(dataType != null && dataType.equals("PARKING")){
                updateParkingCapacity(key, skAnnotation, dataFormatted);
            }
        }
    }

    /**
     * Deletes the annotation and adds a copy with the same id, location and minimum zoom, reusing
     * the old annotation's layout with its capacity text set. Needs the layout from
     * drawPolygonPOI, which holds the capacity view.
     */
    private void updateParkingCapacity(String poiId, SKAnnotation poiAnnotation, String capacity)
        {
            try {
                mapView.deleteAnnotation(poiAnnotation.getUniqueID());

               SKAnnotation replacement = new SKAnnotation(poiAnnotation.getUniqueID());
               replacement.setLocation(poiAnnotation.getLocation());
               replacement.setMininumZoomLevel(poiAnnotation.getMininumZoomLevel());

               SKAnnotationView originalView = poiAnnotation.getAnnotationView();
               SKAnnotationView replacementView = new SKAnnotationView();

               // update view
               RelativeLayout rl = (RelativeLayout)originalView.getView();
               TextView tv = (TextView)rl.findViewById(R.id.capacity);
               tv.setText(capacity);

               replacementView.setView(rl);

               replacement.setAnnotationView(replacementView);
               mapView.addAnnotation(replacement, SKAnimationSettings.ANIMATION_NONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Adds an annotation with the POI's id and location, then posts to the map view a callout
     * showing mETA, lifted by 6% of the map width.
     */
    private void drawpoiETA(SKAnnotation mPoi, final String mETA)
    {
        try {
            mAnnotationPoi = new SKAnnotation(mPoi.getUniqueID());
            mAnnotationPoi.setLocation(mPoi.getLocation());
            mAnnotationPoi.setMininumZoomLevel(5);
            mAnnotationPoi.setAnnotationType(39);
            mapView.addAnnotation(mAnnotationPoi, SKAnimationSettings.ANIMATION_NONE);

            mapPopup = mapHolder.getCalloutView();

            mPoiview = getActivity().getLayoutInflater().inflate(R.layout.eq_poi_eta_time, null);
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    mapPopup.setCustomView(mPoiview);
                    TextView txtEta = (TextView) mapPopup.findViewById(R.id.etaText);
                    txtEta.setText(mETA);
                    int mapPopupOffset = (int) (mapView.getWidth() * 0.06);
                    mapPopup.setVerticalOffset(mapPopupOffset);
                    mapPopup.showAtLocation(mAnnotationPoi.getLocation(), true);

                }
            };

            mapView.post(runnable);

        } catch (Exception e1) {
            Log.e(LOGTAG, "onAnnotationSelected");
        }

    }

    /**
     * Formats milliseconds for the panels: 45000 gives < 1 min, 300000 gives 5 min, 3600000 gives
     * 1 hr, 5400000 gives 1 hr 30 min, 7500000 gives 2 hrs 5 min, and a day or more gives > 24
     * hrs. Seconds count only through the rounding below.
     */
    public static String formatTime(long milliseconds) {
        long mleft = milliseconds/1000;
        final long mDays = mleft / 86400;
        mleft %= 86400;
        final long mHours = mleft / 3600;
        mleft %= 3600;
        final long mMinutes = mleft / 60;
        mleft %= 60;
        final long mSeconds = mleft;

        if (mDays > 0) {
            return "> 24 hrs";
        } else if (mHours > 0) {

            String sHour = "";
            if (mHours > 1) {
                sHour = " hrs ";
            } else{
                sHour = " hr ";
            }

            String sTimeRemaining = "";
            if (mMinutes > 0){
                sTimeRemaining = mHours + sHour + mMinutes + " min";
            }else{
                sTimeRemaining = mHours + sHour;
                sTimeRemaining = sTimeRemaining.trim();
            }
            return sTimeRemaining;
        } else if (mMinutes > 0) {
            // just over one minute is shown as two minutes
            if (mMinutes < 2 && mSeconds > 20) {
                return mMinutes +1 + " min";
            } else {
                return mMinutes + " min";
            }
        } else {
            return "< 1 min";
        }
    }

    /**
     * Converts meters at 1609.3 per mile. From 10 miles up, rounds up to whole miles; above 0.1,
     * up to tenths; otherwise to feet rounded up to a multiple of 50. Examples: 20000 m gives
     * 13mi, 1000 m gives 0.7mi, 100 m is 328 ft and gives 350ft. The decimal separator follows the
     * default locale.
     */
    private String formatDistance(double distanceInMeters) {
        DecimalFormat df1 = new DecimalFormat("#");
        DecimalFormat df = new DecimalFormat("#.#");

        df1.setRoundingMode(RoundingMode.CEILING);
        df.setRoundingMode(RoundingMode.CEILING);

        double distanceInMiles = distanceInMeters / 1609.3;
        String sRemainingDistance;
        if (distanceInMiles >= 10) {
            sRemainingDistance = df1.format(distanceInMiles) + "mi";
        } else if (distanceInMiles > 0.1) {
            sRemainingDistance = df.format(distanceInMiles) + "mi";
        } else {
            double distanceInFeet = distanceInMiles * 5280;
            int roundedDistanceInFeet = (((int) distanceInFeet+49) / 50) * 50;
            sRemainingDistance = df1.format(roundedDistanceInFeet) + "ft";
        }
        return sRemainingDistance;
    }

    @Override
    public void onStop() {
        super.onStop();
        locationManager.removeUpdates(this);
        locationHistory.clear();
        SKMaps.getInstance().destroySKMaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogEventsReceiver);
        locationEstimaterThread.interrupt();
    }

    @Override
    public void onLowMemory(){
        Log.d(LOGTAG, "onLowMemory");
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.d(LOGTAG, "onTrimMemory " + level);
        switch(level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                break;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                break;

        }
    }

    /**
     * Replaces any earlier registration: removes this listener, empties the history and asks the
     * provider that best fits high accuracy with speed and bearing for updates at least
     * updateInterval ms apart, with no minimum distance, delivered on the main looper.
     */
    public void initializeLocationUpdates(long updateInterval) {
        // Obtain a fine location provider based on Criteria
        Criteria fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        fineCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setSpeedRequired(true);
        fineCriteria.setAltitudeRequired(false);
        fineCriteria.setBearingRequired(true);

        locationManager.removeUpdates(this);
        locationHistory.clear();
        locationManager.requestLocationUpdates(updateInterval, 0, fineCriteria, this, baseContext.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        synchronized(onLocationChangedSync) {
            String msg;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                long fixTimeNanos = location.getElapsedRealtimeNanos();
                long nowNanos = SystemClock.elapsedRealtimeNanos();
                long deltaMS = (nowNanos - fixTimeNanos) / 1000000;
                msg = "n: " + deltaMS + " ms";
            } else {
                long fixTimeMillis = location.getTime();
                long nowMillis = System.currentTimeMillis();
                long deltaMS = nowMillis - fixTimeMillis;
                msg = "m: " + deltaMS + " ms";
            }

            if (locationHistory.size() > 0) {
                Location lPrev = locationHistory.getLast();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    long prevFixTimeNanos = lPrev.getElapsedRealtimeNanos();
                    long fixTimeNanos = location.getElapsedRealtimeNanos();
                    long deltaMS = (fixTimeNanos - prevFixTimeNanos) / 1000000;
                    msg += "|" + deltaMS + " ms";
                } else {
                    long prevFixTimeMS = lPrev.getTime();
                    long fixTimeMS = location.getTime();
                    long deltaMS = fixTimeMS - prevFixTimeMS;
                    msg += "| " + deltaMS + " ms";
                }
            }

            // Appended before the fields change; the estimator reads this history, not
            // currentLocation.
            locationHistory.add(location);

            if (positionerManager == null) {
                positionerManager = SKPositionerManager.getInstance();
            }
            if (currentCoordinate == null) {
                currentCoordinate = new SKCoordinate();
            }

            // The first update creates currentPosition inside the lock, so a waiter woken by
            // notifyAll sees it together with currentLocation.
            if (currentPosition == null) {
                synchronized (currentPositionSync) {
                    currentPosition = new SKPosition();
                    currentLocation = location;
                    currentCoordinate.setLatitude(location.getLatitude());
                    currentCoordinate.setLongitude(location.getLongitude());
                    currentPosition.setHeading(location.getBearing());
                    currentPosition.setAltitude(location.getAltitude());
                    currentPosition.setHorizontalAccuracy(location.getAccuracy());
                    currentPosition.setSpeed(location.getSpeed());
                    currentPosition.setCoordinate(currentCoordinate);
                    currentPositionSync.notifyAll();
                }
            } else {
                // reuses the existing currentCoordinate and currentPosition instead of allocating new ones
                synchronized (currentPositionSync) {
                    currentLocation = location;
                    currentCoordinate.setLatitude(location.getLatitude());
                    currentCoordinate.setLongitude(location.getLongitude());
                    currentPosition.setHeading(location.getBearing());
                    currentPosition.setAltitude(location.getAltitude());
                    currentPosition.setHorizontalAccuracy(location.getAccuracy());
                    currentPosition.setSpeed(location.getSpeed());
                    currentPosition.setCoordinate(currentCoordinate);
                    currentPositionSync.notifyAll();
                }
            }
        }
    }

    /**
     * Wall-clock time of the last estimate the estimator applied.
     */
    long lastLocationUpdate = 0;
    final Object onLocationChangedSync = new Object();
    /**
     * Reused by the estimator for every marker update.
     */
    SKCoordinate estimatedCoordinate = new SKCoordinate();

    // moves the current position marker to the estimated location about every 33 ms
    final Runnable locationEstimater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when onDestroy interrupts it.
            while (true) {
                // LocationHistory gives the estimate; null skips the update until locations
                // arrive.
                Location location = locationHistory.estimateCurrentLocation();
                if (location != null) {
                    estimatedCoordinate.setLatitude(location.getLatitude());
                    estimatedCoordinate.setLongitude(location.getLongitude());
                    SKCoordinate center = mapView.getMapCenter();
                    // The marker moves first; in FOLLOWERMODE_NONE the map is then set back to the
                    // center it had before, so the view stays where the user left it.
                    mapView.setPositionAsCurrent(estimatedCoordinate, location.getAccuracy(), false);
                    switch (followerMode) {
                        case FOLLOWERMODE_POSITION:
                        case FOLLOWERMODE_ROUTE:
                            mapView.centerMapOnPositionSmooth(estimatedCoordinate, 33);
                            if (shouldUpdateBearing) {
                                mapView.setMapHeading(location.getBearing(), true);
                            }
                            break;
                        case FOLLOWERMODE_POSITION_AND_HEADING:
                            mapView.centerMapOnPositionSmooth(estimatedCoordinate, 33);
                            if (shouldUpdateBearing) {
                                mapView.setMapHeading(location.getBearing(), true);
                            }
                            break;
                        default:
                            mapView.centerMapOnPosition(center);
                            break;
                    }
                    lastLocationUpdate = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };
    /**
     * Created with the fragment, started in onSurfaceCreated once mapView exists and interrupted
     * in onDestroy.
     */
    Thread locationEstimaterThread = new Thread(locationEstimater);
    /**
     * Cleared by user rotation or pan, and the zoom flag by zoom or pan; centerMap sets both
     * again. Read by the estimator and routeMonitor.
     */
    boolean shouldUpdateBearing = true;
    boolean shouldUpdateZoom = true;


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Ends navigation: cancels the next monitor run without interrupting a running one, since
     * routeMonitor itself calls this on arrival. Restores the 2D map, panels, action bar and layer
     * button on the UI thread, reports arrival to the user and host, then resets the tables and
     * flag.
     */
    public void concludeNavigation(){

        try {
            if (routeMonitorFuture != null) {
                routeMonitorFuture.cancel(false);
            }
            Activity activity = getActivity();
            if (activity != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOverlay.setVisibility(View.VISIBLE);
                        navigationTop.setVisibility(View.GONE);
                        navigationBottom.setVisibility(View.GONE);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        mapView.invalidate();
                        mapView.requestLayout();
                        rootView.invalidate();
                        rootView.requestLayout();
                        mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
                        mapView.setZoomSmooth(16.0f, 300);
                    }
                });
            }
            if (destinationReached) {
                displayToast("Destination reached!", Toast.LENGTH_LONG);
                if (internalReceiver != null) {
                    Bundle data = new Bundle();
                    data.putString("destinationreached", "true");
                    internalReceiver.send(ACTION_DESTINATION_REACHED, data);
                }
            }

            initializeNavigationVariables();
            mNavigationFlag = false;

       } catch (Exception e) {
               e.printStackTrace();
       }
    }

    Runnable routeMonitor = new Runnable() {
        @Override
        public void run() {
            try {
                // One pass: finds the nearest route vertex and segment, ends on arrival, reroutes
                // when off the route, otherwise refreshes the panels and zoom and schedules the
                // next pass in 500 ms.
                SKCoordinate curLoc = new SKCoordinate(currentLocation.getLongitude(), currentLocation.getLatitude());
                int closestCoordinateIndex = findClosestCoordinate(curLoc);
                HashMap results = findNextInstruction(closestCoordinateIndex);
                double shortestDistance = (Double) results.get("shortestDistance");
                int nextCoordinateIndex = (Integer) results.get("nextCoordinateIndex");
                // The vertex found next maps to the instruction shown next.
                int nextInstructionIndex = coordinateIndexToInstructionIndex.get(nextCoordinateIndex);

                // Arrival needs the nearest vertex to be the last one and the segment distance at
                // most 0.0001, in the degree units of the raw latitude and longitude that
                // findNextInstruction uses.
                if (shortestDistance <= 0.0001 & closestCoordinateIndex == routeCoordinates.size() - 1) {
                    destinationReached = true;
                    concludeNavigation();
                }

                // Beyond this segment distance, in the same degree units, the position counts as
                // off the route.
                double rerouteDistance = 0.0003811;

                // No next pass is scheduled here: the route response that reroute requests starts
                // the monitor again.
                if (shortestDistance > rerouteDistance) {
                    Log.d(LOGTAG, "Rerouting...");
                    reroute();
                } else {
                    updateInstructions(nextInstructionIndex);
                    if (shouldUpdateZoom && isCarModeSelect != 0)
                    {
                        // have to set zoom here based on time to next instruction
                        if (timeToInstructionInMS <= 10000)
                        {
                            mapView.setZoomSmooth(21f, 1500);
                        } else if (timeToInstructionInMS <= 30000)
                        {
                            mapView.setZoomSmooth(18f, 1500);
                        } else {
                            mapView.setZoomSmooth(17f, 1500);
                        }
                    }
                    if (shouldUpdateZoom && isCarModeSelect == 0) {
                        mapView.setZoomSmooth(21f,1500);
                    }
                    runRouteMonitor(ROUTE_MONITOR_UPDATE_500);
                }

            } catch (Exception ex) {
                Log.e(LOGTAG, ex.toString());
                ex.printStackTrace();
            }
        }
    };

    /**
     * Returns the index of the route vertex with the least air distance from curLoc; ties keep the
     * first, and an empty route returns 0.
     */
    public int findClosestCoordinate(SKCoordinate curLoc) {
        //find the closest coordinate index to current location by finding the distance between curLoc and all coordinate nodes
        double distance;
        double shortestDistance = 99999999;
        int closestCoordinateIndex = 0;
        for (int i = 0; i < routeCoordinates.size(); i++) {
            SKCoordinate loc = routeCoordinates.get(i);
            distance = SKGeoUtils.calculateAirDistanceBetweenCoordinates(curLoc, loc);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                closestCoordinateIndex = i;
            }
        }
        return closestCoordinateIndex;
    }

    /**
     * Measures the distance from the current location to the nearest route segment next to the
     * closest vertex, in planar degree units, and picks the vertex that ends that segment as the
     * next one. Returns a map with shortestDistance as Double and nextCoordinateIndex as Integer.
     * Needs at least two route vertices.
     */
    public HashMap findNextInstruction(int closestCoordinateIndex) {
        //Use the closest coordinate index to determine the next instruction index
        SKCoordinate skClosestCoordinate;
        SKCoordinate skNextCoordinate;
        SKCoordinate skPrevCoordinate;
        Coordinate curLoc;
        HashMap results = new HashMap();
        curLoc = new Coordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
        if (closestCoordinateIndex == 0) {
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex);
            Coordinate closestCoordinate = new Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex + 1);
            Coordinate nextCoordinate = new Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            LineSegment line = new LineSegment(closestCoordinate, nextCoordinate);
            results.put("shortestDistance", line.distance(curLoc));
            results.put("nextCoordinateIndex", 1);
        } else if (closestCoordinateIndex == routeCoordinates.size() - 1) {
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex - 1);
            Coordinate closestCoordinate = new Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex);
            Coordinate nextCoordinate = new Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            LineSegment line = new LineSegment(closestCoordinate, nextCoordinate);
            results.put("shortestDistance", line.distance(curLoc));
            results.put("nextCoordinateIndex", closestCoordinateIndex);
        } else {
            skPrevCoordinate = routeCoordinates.get(closestCoordinateIndex - 1);
            Coordinate prevCoordinate = new Coordinate(skPrevCoordinate.getLatitude(), skPrevCoordinate.getLongitude());
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex);
            Coordinate closestCoordinate = new Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex + 1);
            Coordinate nextCoordinate = new Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            LineSegment lineOne = new LineSegment(prevCoordinate, closestCoordinate);
            LineSegment lineTwo = new LineSegment(closestCoordinate, nextCoordinate);
            double distanceToLineOne = lineOne.distance(curLoc);
            double distanceToLineTwo = lineTwo.distance(curLoc);
            // Being nearer the segment before the vertex means the vertex is still ahead, so it is
            // next; otherwise the following vertex is. Example: closest 5, nearer to segment 5-6,
            // returns 6.
            if (distanceToLineOne < distanceToLineTwo) {
                results.put("shortestDistance", distanceToLineOne);
                results.put("nextCoordinateIndex", closestCoordinateIndex);
            } else {
                results.put("shortestDistance", distanceToLineTwo);
                results.put("nextCoordinateIndex", closestCoordinateIndex + 1);
            }
        }
        return results;
    }

    /**
     * Shows the rerouting text, resets the tables and requests a new route from the current
     * location, adding its bearing as heading when the location has one.
     */
    public void reroute() {
            displayRerouting();
            initializeNavigationVariables();
            String type;
            if (isCarModeSelect == 0) {
                type = "foot";
            } else {
                type = "car";
            }
            JSONObject object = new JSONObject();
            try {

                object.put("destination", String.valueOf(poiCoordinate.getLatitude()) + "," + String.valueOf(poiCoordinate.getLongitude()));
                object.put("source", String.valueOf(currentPosition.getCoordinate().getLatitude() + "," + String.valueOf(currentPosition.getCoordinate().getLongitude())));
                object.put("type", "json");
                object.put("vehiclemode", type);
                if (currentLocation.hasBearing()) {
                    object.put("heading", Float.toString(currentLocation.getBearing()));
                }
                object.put("points_encoded", "false");
                Log.d(LOGTAG, "reroute: " + object.toString());
                getAndDisplayJSONRoute(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
      }

    public void displayRerouting() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    textDirectionDigit.setText("");
                    imgNavigationDirection.setVisibility(View.INVISIBLE);
                    String reroutingStr = getResources().getString(R.string.rerouting);
                    textDirectionText.setText(reroutingStr);
                }
            });
        }
    }

    /**
     * Shows instruction nextInstructionIndex as the next maneuver and takes distance and time from
     * the one before it, whose interval end is the maneuver vertex. An index below 1 makes the
     * lookup throw, which is logged. Distances to the vertex are air distances.
     */
    public void updateInstructions(int nextInstructionIndex) {
        try {
            JSONObject instruction = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex - 1);
            String nextInstructionText = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex).getString("text");
            int turnSign = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex).getInt("sign");
            final int turnImageID = getTurnImageId(turnSign);


            if (nextInstructionText.equals("Finish!")) {
                //Change text instruction if this is final destination
                if (previousStreet != null) {
                    nextInstructionText = "Continue on " + previousStreet + " to the destination";
                } else {
                    nextInstructionText = "Continue to the destination";
                }
            } else if (nextInstructionText.contains("onto")) {
                // Text after onto becomes previousStreet: Turn left onto Main Street gives Main
                // Street with a leading space.
                final String[] previousStreetSplit = nextInstructionText.split("onto");
                previousStreet = previousStreetSplit[1];
            }
            final String instructionText = nextInstructionText;
            double instructionDistance = instruction.getDouble("distance");
            long instructionTime = instruction.getLong("time");

            int instructionCoordinateIndex = instruction.getJSONArray("interval").getInt(1);
            SKCoordinate instructionCoordinate = routeCoordinates.get(instructionCoordinateIndex);
            SKCoordinate curLoc = new SKCoordinate(currentLocation.getLongitude(), currentLocation.getLatitude());
            double distanceToInstructionInMeters = SKGeoUtils.calculateAirDistanceBetweenCoordinates(curLoc, instructionCoordinate);
            final String formattedDistanceToInstruction = formatDistance(distanceToInstructionInMeters);

            // Time to the maneuver scales the instruction time by distance left: 200 of 400 m on a
            // 60000 ms instruction gives 30000 ms. Adding the table's time from the maneuver
            // vertex to the finish gives total time and the arrival clock.
            timeToInstructionInMS = Math.round(distanceToInstructionInMeters / instructionDistance * instructionTime);
            long timeFromInstructionToFinish = Math.round(coordinateIndexToTotalRemainingTime.get(instructionCoordinateIndex));
            long totalTimeRemaining = timeToInstructionInMS + timeFromInstructionToFinish;
            long currentTimeInMS = new Date().getTime();
            long arrivalTimeInMS = currentTimeInMS + totalTimeRemaining;
            Date date = new Date(arrivalTimeInMS);
            // US twelve-hour clock, for example 03:45 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);

            final String formattedArrivalTime = sdf.format(date);
            double totalRemainingDistance = distanceToInstructionInMeters + coordinateIndexToTotalRemainingDistance.get(instructionCoordinateIndex);
            final String formattedRemainingDistance = formatDistance(totalRemainingDistance);
            final String formattedRemainingTime = formatTime(totalTimeRemaining);

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero means no icon for this sign; the previous icon stays.
                        if(turnImageID != 0) {
                            imgNavigationDirection.setVisibility(View.VISIBLE);
                            imgNavigationDirection.setImageResource(turnImageID);
                        }
                        txtTimeRemaining.setText(formattedRemainingTime);
                        txtDistanceRemaining.setText(formattedRemainingDistance);
                        textDirectionText.setText(instructionText);
                        textDirectionDigit.setText(formattedDistanceToInstruction);
                        txtArrivalTime.setText(formattedArrivalTime);
                    }
                });
            }
        } catch (JSONException ex) {
            Log.e(LOGTAG, "UpdateInstructions JSON Exception: " + ex.toString());
        }
    }

    /**
     * Maps the route's turn sign to an arrow drawable: 0 straight, 1 slight, 2 normal, 3 sharp,
     * negatives for left, 4 destination; anything else logs and returns 0.
     */
    public int getTurnImageId(int sign) {
        int imageId = 0;
        switch (sign) {
            case 0:
                imageId = R.drawable.straight;
                break;
            case -2:
                imageId = R.drawable.left;
                break;
            case 2:
                imageId = R.drawable.right;
                break;
            case -3:
                imageId = R.drawable.sharp_left;
                break;
            case 3:
                imageId = R.drawable.sharp_right;
                break;
            case -1:
                imageId = R.drawable.slight_left;
                break;
            case 1:
                imageId = R.drawable.slight_right;
                break;
            case 4:
                imageId = R.drawable.destination;
                break;
            default:
                Log.e(LOGTAG, "Expected [-3,3] for sign, received: " + sign);
                break;
        }
        return imageId;
    }

    /**
     * Replaces every route table with a new empty list, as getAndDisplayJSONRoute appends by
     * vertex index and needs them to start empty for each new route.
     */
    private void initializeNavigationVariables() {
        routeCoordinates = new ArrayList<SKCoordinate>();
        timeToInstructionInMS = 0;
        previousStreet = null;
        destinationReached = false;
        coordinateIndexToInstructionIndex = new ArrayList<>();
        coordinateIndexToTotalRemainingDistance = new ArrayList<>();
        intervalToRemainingInstructionDistance = new ArrayList<>();
        coordinateIndexToTotalRemainingTime = new ArrayList<>();
        intervalToRemainingInstructionTime = new ArrayList<>();
    }

    private void displayToast(final String message)
    {
        displayToast(message,Toast.LENGTH_SHORT);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread; does nothing once the
     * fragment is detached.
     */
    private void displayToast(final String message, final int toastLength)
    {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),message,toastLength).show();
                }
            });
        }
    }

}
