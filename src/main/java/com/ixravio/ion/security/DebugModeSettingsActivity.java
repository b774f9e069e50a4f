package com.ixravio.ion.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixravio.ion.log.Logger;

/**
 * Debug settings screen, opened from the debug builds' shortcut: a custom base URL, mock mode, ADB
 * logging and the folder of recorded transactions. The values are read when the application starts.
 */
public class DebugModeSettingsActivity extends PreferenceActivity {
    static final String BASE_URL_KEY = "base_url_key";
    static final String MOCK_MODE_KEY = "mock_mode_key";
    static final String LOG_ADB_KEY = "log_adb_key";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the base URL set on this screen, or null when none is set
     */
    public static String getConfiguredBaseUrl(Context context) {
        String url = preferences(context).getString(BASE_URL_KEY, null);
        return TextUtils.isEmpty(url) ? null : url;
    }

    public static boolean isMockMode(Context context) {
        return preferences(context).getBoolean(MOCK_MODE_KEY, false);
    }

    /**
     * Applies the ADB logging choice to the logger.
     */
    public static void configureLogADB(Context context) {
        Logger.setLogADB(preferences(context).getBoolean(LOG_ADB_KEY, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.base_url_preference);
    }
}
