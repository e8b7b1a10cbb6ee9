package com.calvevel.eqsdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The application class. It points EQSettings at the config server named by the manifest's
 * EQ-Api-Url meta-data, so the services find it however they are started (activity, boot,
 * alarm), and keeps the map resource paths.
 */
public class EQApplication extends Application {

    private static final String LOGTAG = EQApplication.class.getSimpleName();
    private AppPrefs appPrefs;
    private String mapResourcesDirPath;
    private String mapCreatorFilePath;

    @Override
    public void onCreate() {
        super.onCreate();
        appPrefs = new AppPrefs(this);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            EQSettings.getInstance().setApiUrl(ai.metaData.getString("EQ-Api-Url"));
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Log.e(LOGTAG, "Failed to load EQ-Api-Url meta-data: " + e.getMessage());
        }
    }

    public AppPrefs getAppPrefs() {
        return appPrefs;
    }

    public void setMapResourcesDirPath(String mapResourcesDirPath) {
        this.mapResourcesDirPath = mapResourcesDirPath;
    }

    public void setMapCreatorFilePath(String mapCreatorFilePath) {
        this.mapCreatorFilePath = mapCreatorFilePath;
    }

    /**
     * The application's own preferences file.
     */
    public static class AppPrefs {
        private final SharedPreferences prefs;

        AppPrefs(Context context) {
            prefs = context.getSharedPreferences("EQAppPrefs", Context.MODE_PRIVATE);
        }

        public void saveStringPreference(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }
    }
}
