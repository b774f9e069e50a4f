package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This screen is shown to the user when required permissions are not granted to the app.
 */
public class PermissionActivity extends IonActivity {
    private static final String ANDROID_PACKAGE_PARAM_KEY = "package";      // This is a non i18n  value as it is an internal android thing.
    private static final String PERMISSIONS_REQUEST_FILENAME = "permissions_requested";
    private static final String SAVE_BUTTON_STATE_KEY = "buttonStateKey";

    private static final String TAG = "PermissionActivity";
    private transient ViewHolder mViewHolder;
    /**
     * Maps a permission name to its group name. It is used to pick out nearby-devices permissions
     * and to look up the label and icon shown for denied ones.
     */
    protected static final HashMap<String, String> permissionGroups = new HashMap<>(35);
    private boolean mSettingsClicked;

    static {
        // Observed setup of permission groups.  These are literals on purpose as they are android build versions and literals
        //that are not under our control
        permissionGroups.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroups.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroups.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_CELL_BROADCASTS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionGroups.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionGroups.put("android.permission.ACCESS_MEDIA_LOCATION", "android.permission-group.STORAGE");
        permissionGroups.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionGroups.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionGroups.put("android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission-group.LOCATION");
        permissionGroups.put("android.permission.READ_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionGroups.put("android.permission.WRITE_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionGroups.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.CALL_LOG");
        permissionGroups.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.READ_PHONE_NUMBERS", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionGroups.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.ANSWER_PHONE_CALLS", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.ACCEPT_HANDOVER", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");
        permissionGroups.put("android.permission.ACTIVITY_RECOGNITION", "android.permission-group.ACTIVITY_RECOGNITION");
        permissionGroups.put("android.permission.CAMERA", "android.permission-group.CAMERA");
        permissionGroups.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        permissionGroups.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.POST_NOTIFICATIONS", "android.permission-group.NOTIFICATIONS");
        permissionGroups.put("android.permission.BLUETOOTH_SCAN", "android.permission-group.NEARBY_DEVICES");
        permissionGroups.put("android.permission.BLUETOOTH_CONNECT", "android.permission-group.NEARBY_DEVICES");
        permissionGroups.put("android.permission.BLUETOOTH_ADVERTISE", "android.permission-group.NEARBY_DEVICES");
    }

    @NonNull
    public static List<String> checkForPermissionsNearBy(Context context) {
        List<String> permissionsToRequest = PermissionUtils.checkForPermissions(context);
        List<String> permissionsNotYetRequested = new ArrayList<>();
        if (!permissionsToRequest.isEmpty()) {
            for (String permissionName : permissionsToRequest) {
                if (permissionName != null) {
                    if (permissionGroups.get(permissionName) != null && permissionGroups.get(permissionName).equals("android.permission-group.NEARBY_DEVICES")) {
                        if (!hasPermissionsBeenRequested()) {
                            permissionsNotYetRequested.add(permissionName);
                        }
                    } else {
                        permissionsNotYetRequested.add(permissionName);
                    }
                }
            }
        }
        return permissionsNotYetRequested;
    }

    /**
     * There are three outcomes. If nothing is left, a PermissionActivity finishes and any other
     * caller is left as is. If something is left, a PermissionActivity shows the system dialogs.
     * Any other caller is forwarded to the permission screen.
     */
    public static void checkPermissions(Activity callingActivity) {
        List<String> permissionsToRequest = checkForPermissionsNearBy(callingActivity);
        if (permissionsToRequest.isEmpty()) {
            // The permissions are satisfied, so just finish out the permission screen
            if (callingActivity instanceof PermissionActivity) {
                callingActivity.finish();
            }
        } else {
            // There are permissions to request
            if (callingActivity instanceof PermissionActivity) {
                // If we are in the permission activity then show the permission dialogs
                PermissionUtils.requestPermissions(callingActivity, permissionsToRequest.toArray(new String[]{}));
            } else {
                Logger.i(TAG, "All permissions not granted, forwarding to the permission activity");
                // We forward to the permission activity
                startPermissionScreen(callingActivity);
            }
        }
    }

    private static PermissionGroupInfo getPermissionGroupInfo(PackageManager packageManager, String permissionName) throws PackageManager.NameNotFoundException {
        String permissionGroupName = permissionGroups.get(permissionName);

        // A permission missing from the map is looked up under an empty group name. A failed
        // lookup is caught by the caller, and that permission is left off the list.
        permissionGroupName = (permissionGroupName == null) ? "" : permissionGroupName;
        return packageManager.getPermissionGroupInfo(permissionGroupName, PackageManager.GET_META_DATA);
    }

    /**
     * Utility to check if the permissions on this screen have been requested yet or not.
     *
     * @return true if the permissions have been requested false otherwise
     */
    public static boolean hasPermissionsBeenRequested() {
        // The state is only whether the file exists; its contents are never read.
        return new File(IonApplication.getInstance().getApplicationContext().getFilesDir(), PERMISSIONS_REQUEST_FILENAME).exists();
    }

    void openAppSettings(View callingView) {
        // track to see if the settings button has been clicked
        mSettingsClicked = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Builds a "package:<this app's package>" URI, which opens this app's own details page in
        // settings.
        intent.setData(Uri.fromParts(ANDROID_PACKAGE_PARAM_KEY, getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Utility to mark the permissions as requested
     */
    public static void setPermissionsRequested() {
        // A failure to create the file is only logged. The marker then stays absent, and
        // nearby-devices permissions are still requested next time.
        try {
            File permissionsRequestedFile = new File(IonApplication.getInstance().getApplicationContext().getFilesDir(), PERMISSIONS_REQUEST_FILENAME);
            if (!permissionsRequestedFile.exists()) {
                permissionsRequestedFile.createNewFile();
            }
        } catch (IOException exception) {
            Logger.w(TAG, "Unable to create permission requested state file");
        }
    }

    /**
     * This utility starts the permission activity
     *
     * @param callingContext The activity context
     */
    private static void startPermissionScreen(Context callingContext) {
        Logger.d(TAG, "startPermissionScreen");
        Intent startPermissionScreen = new Intent(callingContext, PermissionActivity.class);
        // SINGLE_TOP keeps a second copy from being stacked when the permission screen is already
        // on top.
        startPermissionScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        callingContext.startActivity(startPermissionScreen);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_screen);
        mViewHolder = new ViewHolder(findViewById(android.R.id.content));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.permissions_title);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        isFirstActivityAccessSet = false;
        // mark that permissions are set as requested
        setPermissionsRequested();

        PackageManager packageManager = getPackageManager();

        // Keyed by group label, so denied permissions in the same group show as one row. For
        // example, READ_CONTACTS and WRITE_CONTACTS both denied give one row. The value is the
        // group's icon resource id.
        Map<String, Integer> userAdversePermissionGroups = new HashMap<>();

        // interrogate the permission info for the requested permissions to get the permission group names.
        // We use a map here for uniqueness
        for (int index = 0; index < permissions.length; index++) {
            // permissions and grantResults are parallel arrays: grantResults[index] is the result
            // for permissions[index].
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                try {
                    // this is just to make sure that the permission is found
                    packageManager.getPermissionInfo(permissions[index], PackageManager.GET_META_DATA);
                    final PermissionGroupInfo permissionGroupInfo = getPermissionGroupInfo(packageManager, permissions[index]);
                    // The nearby devices group is compared by its non i18n group name and not shown
                    String permissionGroupLabel = (String) permissionGroupInfo.loadLabel(packageManager);
                    // A denied group is left off the list only when its name is the nearby
                    // devices group.
                    if (!"android.permission-group.NEARBY_DEVICES".equals(permissionGroupInfo.name)) {
                        userAdversePermissionGroups.put(permissionGroupLabel, permissionGroupInfo.icon);
                    }
                } catch (PackageManager.NameNotFoundException | IllegalArgumentException nameNotFoundException) {
                    Logger.d(TAG, "Permission name was not found or an error occurred retrieving the permission or group");
                }
            }
        }

        // The map is also empty when every denial was skipped (unknown permission, unmapped group,
        // or nearby devices), so the screen finishes in those cases too.
        if (userAdversePermissionGroups.isEmpty()) {
            mViewHolder.permissionContainer.setVisibility(View.GONE);
            mViewHolder.settingsButton.setVisibility(View.GONE);
            // all permissions were granted
            finish();
        } else {
            // some permissions were not granted.  render the info for those permissions
            mViewHolder.permissionList.removeAllViews();

            for (Map.Entry<String, Integer> entry : userAdversePermissionGroups.entrySet()) {
                TextView textView = new TextView(this);
                Drawable drawable = ContextCompat.getDrawable(this, entry.getValue());
                if (drawable != null) {
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.ContentActive));
                }
                // When there is no drawable, the row shows text only.
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

                // The padding is in pixels, not density-independent units.
                textView.setCompoundDrawablePadding(16);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(entry.getKey());
                mViewHolder.permissionList.addView(textView);
            }

            // The plural form is chosen by the number of groups. The app label and then that same
            // count fill the format arguments, so two denied groups give the plural form with 2.
            final String explanation = getResources().getQuantityString(
                    R.plurals.permissions_explanation,
                    userAdversePermissionGroups.size(),
                    packageManager.getApplicationLabel(getApplicationInfo()),
                    userAdversePermissionGroups.size()
            );
            mViewHolder.permissionExplanation.setText(explanation);

            mViewHolder.permissionContainer.setVisibility(View.VISIBLE);
            mViewHolder.settingsButton.setVisibility(View.VISIBLE);
            mViewHolder.settingsButton.setOnClickListener(this::openAppSettings);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSettingsClicked = savedInstanceState.getBoolean(SAVE_BUTTON_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super so the value is in the bundle the framework saves.
        outState.putBoolean(SAVE_BUTTON_STATE_KEY, mSettingsClicked);
        super.onSaveInstanceState(outState);
    }

    /**
     * A holder for the view references in this activity
     ***************************************************/
    public static class ViewHolder {
        /**
         * The layout that displays the relevant permissions group
         ***********************************************************/
        FrameLayout permissionContainer;

        /**
         * A view inside of the {@link #permissionContainer} that
         * displays the verbage that explains what the set of permissions
         * that are requested in general, does
         ********************************************************************/
        TextView permissionHeader;

        /**
         * A holder for the individual permission groups that
         * are being requested for this application
         ****************************************************/
        LinearLayout permissionList;

        /**
         * A view inside of the {@link #permissionContainer} that shows
         * the explanation of which individual permissions are being
         * requested
         ****************************************************************/
        TextView permissionExplanation;


        /**
         * A button that will take the user into the settings activity to
         * enable permissions
         *******************************************************************/
        Button settingsButton;

        public ViewHolder(View rootView) {
            permissionContainer = rootView.findViewById(R.id.permission_container);
            permissionHeader = rootView.findViewById(R.id.permissionHeader);
            permissionList = rootView.findViewById(R.id.permissionList);
            permissionExplanation = rootView.findViewById(R.id.permissionExplanation);
            settingsButton = rootView.findViewById(R.id.settingsButton);

            // All five views must exist in the layout. Otherwise onCreate fails at once instead of
            // on first use.
            if (permissionContainer == null
                    || permissionHeader == null
                    || permissionList == null
                    || permissionExplanation == null
                    || settingsButton == null) {
                throw new IllegalArgumentException("Not all views could be found");
            }
        }
    }
}
