/*
 * Shows and applies app settings: on view creation it copies any values saved in the
 * "mSettingData" preferences into the EQSettings singleton, and onActivityCreated then fills the
 * URL and interval fields from that singleton, so saved values take precedence over whatever
 * EQSettings held before. It binds to EQLocationService when the activity is created and on every
 * resume, and unbinds on pause. The binder callback stores the service, which the share-location
 * button uses only once connected. A second button dumps the logcat buffer to a file on external
 * storage and offers it through an email chooser.
 */
package com.calvevel.eqbeta;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvevel.eqsdk.EQLocationService;
import com.calvevel.eqsdk.EQSettings;

import java.io.File;
import java.io.IOException;

public class SettingsFragment extends Fragment {

    private TableRow tablerowSimulationMode;
    boolean isRealChecked;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The bind intents target EQLocationService, so the binder is cast to its
            // EQServiceBinder type, and getService yields the service instance used by the share
            // button.
            EQLocationService.EQServiceBinder serviceBinder = (EQLocationService.EQServiceBinder) binder;
            service = serviceBinder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };
    /**
     * Null until the first onServiceConnected callback, so callers check it before use.
     */
    EQLocationService service;
    SharedPreferences sharedpreferences;
    Switch mySwitch;
    private TextView sharelocationData;
    private Button btnShareMyLocation;
    private TextView tvDeviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        setHasOptionsMenu(true);
        // Runs before any field is filled, so values saved in preferences are pushed into
        // EQSettings before onActivityCreated reads them back for display.
        getSettings();

        btnShareMyLocation = (Button) rootView.findViewById(R.id.btnShareMyLocation);
        sharelocationData = (TextView) rootView.findViewById(R.id.sharelocationData);

        btnShareMyLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks made before the service connects do nothing.
                if (service != null) {
                    service.showShareMyLocation();
                }

            }
        });

        tvDeviceId = (TextView) rootView.findViewById(R.id.tvDeviceId);
        // Copies the static DeviceId as it stands when the view is built; a later change to it
        // does not update this text.
        tvDeviceId.setText(EQLocationService.DeviceId);

        // Updates the title
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setTitle("SETTINGS");
            }
            else {
                Log.w("ActionBar","Was unable to update ActionBar: (ActionBar was null)");
            }
        } else{
            Log.w("ActionBar","Was unable to update ActionBar: (AppCompatActivity was null)");
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //invoke the connection to the service
        getActivity().bindService(new Intent(
                getActivity(), EQLocationService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        EditText edtApiUrl = (EditText) getView().findViewById(R.id.edtApiUrl);
        EditText edtLocationUpdateFrequency = (EditText) getView().findViewById(R.id.edtLocationUpdateFrequency);

        edtApiUrl.setText(EQSettings.getInstance().getApiBaseUrl());
        // The stored interval is shown divided by 1000 with integer division, so 30000 displays as
        // "30" and 1500 as "1".
        Long interval = EQSettings.getInstance().getLocationUpdateTimeInterval() / 1000L;
        edtLocationUpdateFrequency.setText(interval.toString());

        //Loginfo button
        Button mButtonSendLog = (Button) getView().findViewById(R.id.btnSendLogs);
        mButtonSendLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendLogcatToMail();
            }
        });

    }

    private void getSettings() {
        // A missing key returns null, and each null leaves the matching EQSettings value
        // unchanged.
        sharedpreferences = getActivity().getSharedPreferences("mSettingData",
                Context.MODE_PRIVATE);
        String api = sharedpreferences.getString("ApiUrl", null);
        if (api != null) {
            EQSettings.getInstance().setApiBaseUrl(api);
        }

        String locationUpdateFrequency = sharedpreferences.getString("LocationUpdateFrequency", null);
        if (locationUpdateFrequency != null) {
            // Integer.valueOf throws NumberFormatException if the stored text is not a whole
            // number, and that would propagate out of onCreateView. The value is passed on as
            // stored, without the division by 1000 used for display.
            EQSettings.getInstance().setLocationUpdateTimeInterval(Integer.valueOf(locationUpdateFrequency).intValue());
        }

        String MapKey = sharedpreferences.getString("MapKey", null);
        if (MapKey != null) {
            EQSettings.getInstance().setMapKey(MapKey);
        }
    }

    public void onResume() {
        super.onResume();
        try {
            // hide the toolbar
            ((MainActivity) getActivity()).setToolBarVisibility(false);

            // This bind pairs with the unbind in onPause; BIND_AUTO_CREATE creates the service if
            // it is not already running.
            getActivity().bindService(new Intent(
                            getActivity(), EQLocationService.class), mConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            // A host that is not MainActivity raises ClassCastException at the toolbar call, which
            // is caught here and also skips the bind.
            e.printStackTrace();
        }
    }

    public void SendLogcatToMail() {
        // The name joins the device id with the current epoch time in whole seconds, giving
        // logcat_<id>_<seconds>.txt at the root of external storage.
        File outputFile = new File(Environment.getExternalStorageDirectory(),
                "logcat_" + EQLocationService.DeviceId + "_" + System.currentTimeMillis()/1000L + ".txt");
        try {
            if(outputFile.exists()) {
                outputFile.delete();
            }
            // logcat -d dumps the current buffer and exits, and waitFor blocks the calling thread
            // until the file is written. Failures are only printed, so the chooser below still
            // opens even if no file was produced.
            Runtime.getRuntime().exec(
                    "logcat -d -f " + outputFile.getAbsolutePath()).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        // Whom to send email
        String[] TO = {"logs@app-support.example"};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        String customEmailString = "EventQueue Debug LogFile";
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, customEmailString);
        Uri uri = Uri.parse("file://" + outputFile.getAbsolutePath());
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(emailIntent, "Send Logs via Email"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mConnection != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Undoes the bind made in onActivityCreated or onResume; any exception, such
                    // as unbinding a connection that is not bound, is printed and otherwise
                    // ignored.
                    activity.unbindService(mConnection);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception" + e);
        }
    }
}
