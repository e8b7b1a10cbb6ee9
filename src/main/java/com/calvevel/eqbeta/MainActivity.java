/*
 * Builds the main screen and creates one EQLocationReceiver that reports to this activity. That
 * receiver goes to the notification service, the location service and each new map fragment, so
 * SDK events arrive through the CallBack methods at the end of the class. Menu items swap the
 * fragment in R.id.container between the map, survey and settings screens. mapFragment is set by
 * showMap and nulled when the survey or settings screen replaces the map, and search,
 * openMapReceiver and onConfgApiLoaded all go through it. A local "openMap" broadcast is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.calvevel.eqbeta;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvevel.eqsdk.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.eqsdk.EQLocationReceiver;
import com.calvevel.eqsdk.EQLocationService;
import com.calvevel.eqsdk.EQMapFragment;
import com.calvevel.eqsdk.EQNotificationService;
import com.calvevel.eqsdk.EQSettings;
import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Models.EQRouteInfo;
import com.calvevel.eqsdk.Models.UserNotification;
import com.calvevel.eqsdk.Models.UserNotifications;
import com.calvevel.eqsdk.Networking.EQError;

/**
 * The app's start: joins the SDK's services and map to this activity through one
 * EQLocationReceiver, and switches between the map, survey and settings screens.
 */
public class MainActivity extends AppCompatActivity implements EQLocationService.CallBack {

    private static final String LOGTAG = "MainActivity";
    private EQLocationReceiver receiver;
    private EQMapFragment mapFragment;
    private View searchBar;
    private EditText edtSearch;
    /**
     * Read only by onCreateOptionsMenu, so a change takes effect when setToolBarVisibility
     * invalidates the menu.
     */
    private boolean searchIconVisible = true;
    /**
     * True when the last showMap ran while EQSettings had no API base URL yet; onConfgApiLoaded
     * uses it to rebuild that map.
     */
    private boolean mapShownWithoutConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        searchBar = findViewById(R.id.searchBar);
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        // Any editor action, including the keyboard's Enter, starts a search; returning true
        // consumes the action.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // The receiver must exist before the services start and before showMap, because the same
        // instance is handed to all three.
        receiver = new EQLocationReceiver();
        receiver.setReceiver(this);

        EQNotificationService notificationService = new EQNotificationService(this);
        notificationService.setNotificationReceiver(receiver);
        notificationService.start(this);

        EQLocationService locationService = new EQLocationService(this);
        locationService.setLocationReceiver(receiver);
        locationService.start(this);

        // Runs after the receiver is set, since EQMapFragment.newInstance is given that receiver.
        showMap();

        // the survey's success view asks for the map with a POI to show
        LocalBroadcastManager.getInstance(this).registerReceiver(openMapReceiver, new IntentFilter("openMap"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super matches the registration in onCreate; otherwise the broadcast
        // manager would keep calling showMap on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openMapReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver openMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMap();
            // showMap runs first, so mapFragment is the newly created map when the POI is
            // requested on it.
            mapFragment.displayTShirtPOI(intent.getStringExtra("searchTerm"));
        }
    };

    private void showMap() {
        // A null base URL means the config response has not been applied yet.
        mapShownWithoutConfig = EQSettings.getInstance().getApiBaseUrl() == null;
        // Each call makes a new fragment, and replace drops the previous one from the container.
        mapFragment = EQMapFragment.newInstance(R.id.container, receiver);
        showScreen(mapFragment);
        setToolBarVisibility(true);
    }

    private void showScreen(Fragment fragment) {
        // commit schedules the transaction rather than running it at once.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Shows or hides the search toolbar: the search icon, and the search entry with it.
     */
    public void setToolBarVisibility(boolean visible) {
        searchIconVisible = visible;
        // Showing the toolbar does not reopen the search bar; it stays hidden until the search
        // icon is tapped.
        if (!visible) {
            searchBar.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Runs the map's search off the UI thread, since it blocks until the results are in.
     */
    private void search() {
        final String term = edtSearch.getText().toString().trim();
        // Copied to a local so the thread keeps the map that was shown at the time of the search,
        // even if a menu choice nulls mapFragment meanwhile.
        final EQMapFragment map = mapFragment;
        // Empty or whitespace-only text, such as "  ", is trimmed to "" and starts no search.
        if (term.length() > 0 && map != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    map.executeSearchRequest(term);
                }
            }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.action_search).setVisible(searchIconVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Toggles the bar: visible becomes gone, and gone or invisible becomes visible.
            searchBar.setVisibility(searchBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.action_map) {
            showMap();
        } else if (id == R.id.action_survey) {
            // Nulled so that search and onConfgApiLoaded leave the replaced map alone.
            mapFragment = null;
            showScreen(new SurveyFragment());
            setToolBarVisibility(false);
        } else if (id == R.id.action_settings) {
            mapFragment = null;
            // The settings screen leaves the toolbar visibility as it was, unlike the survey
            // screen.
            showScreen(new SettingsFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSearchIconVisibilty(String visibility) {
        // Only the exact string "false" hides the toolbar; null, "FALSE" or any other value shows
        // it.
        setToolBarVisibility(!"false".equals(visibility));
    }

    @Override
    public void onSingleTapDismissEvent(String event) {
        // Hides only the search entry; the search icon stays in the menu.
        searchBar.setVisibility(View.GONE);
    }

    @Override
    public void onConfgApiLoaded(EQConfigAPIResponse configApiResponse) {
        Log.i(LOGTAG, "config loaded, map key: " + configApiResponse.getSkmapsApi()
                + ", event screen: " + configApiResponse.getEventScreen());
        // a map shown before the config arrived had no API to load its layers from
        if (mapShownWithoutConfig && mapFragment != null) {
            // showMap recomputes mapShownWithoutConfig from EQSettings, so the map is rebuilt
            // again on a later config only while the base URL is still null.
            showMap();
        }
    }

    @Override
    public void onNotificationReceived(int notificationType, EQNotification eqNotification) {
        Log.i(LOGTAG, "notification: " + eqNotification.getSubject());
    }

    @Override
    public void onError(EQError eqError) {
        Log.e(LOGTAG, "error: " + eqError.getMessage());
    }

    @Override
    public void onDestinationReached(String string) {
        Log.i(LOGTAG, "destination reached");
    }

    @Override
    public void onRouteCalculation(EQRouteInfo eqRouteInfo) {
    }

    @Override
    public void onNotificationListReceived(UserNotifications userNotifications) {
    }

    @Override
    public void onNotificationDetailReceived(UserNotification userNotification) {
    }
}
