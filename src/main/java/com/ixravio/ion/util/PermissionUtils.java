/*
 * Finds the dangerous permissions the app declares but has not been granted, and requests
 * permissions in an adjusted order. checkForPermissions keeps the declared permissions whose base
 * protection is dangerous. It drops any that ignoreDangerousPermissions rules out for this device
 * and target SDK, then returns those not yet granted. requestPermissions reorders two permission
 * pairs in the caller's array before passing it to the system with REQUEST_CODE_PERMISSIONS.
 */
package com.ixravio.ion.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for checking and requesting the application's dangerous permissions.
 */
public final class PermissionUtils {
    public static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * The integer used to determine what permissions the application wishes to get.
     */
    @Deprecated
    public static final int REQUESTCODE_PERMISSIONS = 0x86;

    /**
     * The integer used to determine what permissions the application wishes to get.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 0x86;


    /**
     * Target SDK of this app, cached by ignoreDangerousPermissions. The value 0 means it has not
     * been read yet, so a failed lookup is tried again on the next call.
     */
    private static int sdkVersion;

    /**
     * A helper method that will search for application permissions.
     *
     * @param context The {@link Context} of this application.
     * @return the dangerous permissions requested by the application that are not granted; empty if the package
     *         cannot be found.
     */
    public static List<String> checkForPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();

        List<String> permissions = new ArrayList<>();

        String[] arrayPermissions;
        try {
            // GET_PERMISSIONS fills requestedPermissions. If the package is not found, an empty
            // list is returned.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            arrayPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Couldn't get list of permissions");
            return permissions;
        }

        // A set, so a permission listed twice is checked and reported only once.
        Set<String> filteredPermissions = new HashSet<>();

        if (arrayPermissions != null) {
            for (String permission : arrayPermissions) {
                PermissionInfo permissionInfo = null;
                try {
                    // A permission the platform does not know leaves permissionInfo null, and both
                    // checks below skip it.
                    permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d(TAG, "Permission " + permission + " name not found");
                }
                // From Android P, getProtection() gives the base level directly. Older versions
                // mask protectionLevel with PROTECTION_MASK_BASE to strip the flag bits, so a
                // dangerous permission with extra flags still matches PROTECTION_DANGEROUS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (permissionInfo != null && permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS
                            && !ignoreDangerousPermissions(context, permission)) {
                        filteredPermissions.add(permission);
                    }
                } else if (permissionInfo != null
                        && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                        PermissionInfo.PROTECTION_DANGEROUS && !ignoreDangerousPermissions(context, permission)) {
                    filteredPermissions.add(permission);
                }

            }
        }

        for (String permission : filteredPermissions) {
            // Only ungranted permissions are returned; an app that holds all of them gets an empty
            // list.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                Logger.d(TAG, "Missing permission: " + permission);
            }
        }

        return permissions;
    }

    public static boolean ignoreDangerousPermissions(Context context, String permission) {
        if (sdkVersion == 0) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(context.getPackageName(), 0);
                if (applicationInfo != null) {
                    sdkVersion = applicationInfo.targetSdkVersion;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        boolean ignoreDangerousPermission;

        // Example: a target SDK of 31 gives 31 < 33, so the notification permission is ignored. If
        // the target SDK could not be read, sdkVersion stays 0 and the permission is ignored as
        // well.
        if (permission.equalsIgnoreCase(PERMISSION_POST_NOTIFICATIONS)) {
            ignoreDangerousPermission = sdkVersion < V_33;
        } else if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
                || permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            // Storage permissions are ignored on devices newer than Q (API 29). Example: a device
            // on API 30 ignores them whatever the target SDK is.
            ignoreDangerousPermission = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
        } else {
            ignoreDangerousPermission = false;
        }

        return ignoreDangerousPermission;
    }

    /**
     * A helper method that will ask for permissions from the user.
     *
     * @param callingActivity The activity that called this method.
     * @param permissions     The permissions to request.
     */
    public static void requestPermissions(Activity callingActivity, String[] permissions) {
        // A null or empty array requests nothing.
        if (permissions != null && permissions.length != 0) {
            // Arrays.asList is a fixed-size view backed by permissions, so Collections.swap below
            // can act on it. indexOf finds the first occurrence of each name.
            final List<String> permissionStrings = Arrays.asList(permissions);

            boolean shouldRequestPermissions = false;
            // Example: [READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE] becomes
            // [WRITE_EXTERNAL_STORAGE, CAMERA, READ_EXTERNAL_STORAGE], and the other entries keep
            // their places.
            if (permissionStrings.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && permissionStrings.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && permissionStrings.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    < permissionStrings.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Put WRITE_EXTERNAL_STORAGE ahead of READ_EXTERNAL_STORAGE in the request.
                Collections.swap(permissionStrings,
                        permissionStrings.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        permissionStrings.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                shouldRequestPermissions = true;

            }

            // The same swap for the phone pair, done only when CALL_PHONE comes before
            // READ_PHONE_STATE.
            if (permissionStrings.contains(Manifest.permission.READ_PHONE_STATE)
                    && permissionStrings.contains(Manifest.permission.CALL_PHONE)
                    && permissionStrings.indexOf(Manifest.permission.CALL_PHONE)
                    < permissionStrings.indexOf(Manifest.permission.READ_PHONE_STATE)) {

                // Put READ_PHONE_STATE ahead of CALL_PHONE in the request.
                Collections.swap(permissionStrings,
                        permissionStrings.indexOf(Manifest.permission.CALL_PHONE),
                        permissionStrings.indexOf(Manifest.permission.READ_PHONE_STATE));
                shouldRequestPermissions = true;
            }

            if (shouldRequestPermissions) {
                // Writes the list order into the caller's array, which is what gets requested and
                // what the caller sees afterwards.
                int i = 0;
                for (String permission : permissionStrings) {
                    permissions[i++] = permission;
                }
            }

            // The result arrives in the activity's permission-result callback with
            // REQUEST_CODE_PERMISSIONS.
            ActivityCompat.requestPermissions(callingActivity, permissions,
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * The notification permission name as a string, matched case-insensitively in
     * ignoreDangerousPermissions.
     */
    static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * API level 33, the threshold the cached target SDK is compared against.
     */
    private static final int V_33 = Build.VERSION_CODES.TIRAMISU;

}
