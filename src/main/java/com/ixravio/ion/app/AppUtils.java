package com.ixravio.ion.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.util.UUID;

/**
 * Facts about the running app: its name, version, build date and the telemetry ID of this
 * install.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    private static final String PREFERENCES = "com.ixravio.ion.app.AppUtils";
    private static final String TELEMETRY_ID_KEY = "telemetryId";

    /** The telemetry ID once read or made; requests made without a context still send it. */
    private static String telemetryIdentifier;

    /**
     * The key an app can name itself by in requests instead of its label; this app registers
     * none.
     */
    private static String appkey;

    private AppUtils() {
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * @return the build date and time the build settings carry, e.g. 2025-01-01T00:00:00+0000
     */
    public static String getBuildDate(Context context) {
        return new BuildSettings(context).getValue("buildDate");
    }

    public static String getAppkey() {
        return appkey;
    }

    /**
     * @return a random ID made once per install and kept in the app's preferences; with a null
     * context, the ID already read, if any
     */
    public static synchronized String getTelemetryIdentifier(Context context) {
        if (telemetryIdentifier == null && context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            telemetryIdentifier = preferences.getString(TELEMETRY_ID_KEY, null);
            if (telemetryIdentifier == null) {
                telemetryIdentifier = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(TELEMETRY_ID_KEY, telemetryIdentifier).apply();
            }
        }
        return telemetryIdentifier;
    }

    /**
     * @return the value, or the default text for a field without one when it is null or empty
     */
    public static CharSequence defaultField(Context context, CharSequence value) {
        return TextUtils.isEmpty(value) ? context.getString(R.string.value_default) : value;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Package info not found", e);
            return null;
        }
    }
}
