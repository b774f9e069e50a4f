package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

import java.util.List;

/**
 * Handles version check for authn
 */
public final class VersionChecker {
  /**
   * Resolved when the class loads, which needs the IonApplication instance; a missing build
   * setting throws there, so the first use of VersionChecker fails, not a later update.
   */
  private static final Uri fallbackUpdateUrl = getFallbackUpdateUrl();
  private static final String TAG = VersionChecker.class.getSimpleName();
  /**
   * Set lazily by getPreferences or directly through setPreferences; handleVersionResponse and
   * updateLater read the field without that fallback, so one of the two must have run first.
   */
  private static PreferenceHelper preferenceHelper;

  private VersionChecker() {

  }

  private static Uri getFallbackUpdateUrl() {
    BuildSettings buildSettings = new BuildSettings(IonApplication.getInstance());
    String urlString = buildSettings.getValue("fallbackUpdateUrl");

    if (urlString == null) {
      throw new IllegalArgumentException("fallbackUpdateUrl must be configured in assets/buildsettings.json");
    }

    return Uri.parse(urlString);
  }

  private static synchronized PreferenceHelper getPreferences(Context context) {
    if (preferenceHelper == null) {
      preferenceHelper = new PreferenceHelperImpl(context);
    }

    return preferenceHelper;
  }

  public static void logoutClick(IonActivity ionActivity, DialogInterface dialog, int which) {
    performLogout(ionActivity, dialog, which);
  }

  public static void retryClick(IonActivity ionActivity, DialogInterface.OnClickListener nextStep, DialogInterface dialogInterface,
      int which) {
    retryVersionCheck(ionActivity, nextStep, dialogInterface, which);
  }

  public static void updateLaterClick(DialogInterface.OnClickListener nextStep, DialogInterface dialogInterface, int which) {
    updateLater(nextStep, dialogInterface, which);
  }

  public static void onVersionResponse(IonActivity ionActivity, DialogInterface.OnClickListener nextListener, CernResponse<VersioningResponse> response) {
    handleVersionResponse(ionActivity, nextListener, response);
  }

  public static void onVersionError(IonActivity ionActivity, DialogInterface.OnClickListener nextListener, VolleyError volleyError) {
    handleVersionError(ionActivity, nextListener, volleyError);
  }

  /**
   * Get versioning info from the server, using the current app version
   *
   * @param responseListener Success listener for version check API call
   * @param errorListener    Error listener for version check API call
   * @return boolean indicating if the request was attempted, or false if it is unable to even attempt the request
   * (e.g. no tenant info available)
   */
  public static Boolean getVersionInfo(
      Response.Listener<CernResponse<VersioningResponse>> responseListener,
      Response.ErrorListener errorListener) {
    IonApplication app = IonApplication.getInstance();
    String versionName = AppUtils.getAppVersionString(app.getApplicationContext());
    ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();

    // Without tenant info no request is made and false is returned.
    if (tenantInfo == null) {
      Logger.d(TAG, "ProvisionedTenant was null, could not get version");
      return false;
    }

    // Example: version "5.2.0" gives the region URL followed by /application/versions/5.2.0.
    String url = IonSecurityRequestHelper.getRegionUrl(tenantInfo.prod,
        tenantInfo.regionId) + "/application/versions/" + versionName;

    Request<?> volleyRequest = new CernJsonRequest<>(Request.Method.GET, url, responseListener,
        errorListener, null, VersioningResponse.class, app.getApplicationContext());

    Logger.d(TAG, "getVersionInfo calling GET on " + url);

    // we do not want to cache "latest version" info, we need to hit the API each time
    volleyRequest.setShouldCache(false);

    app.getQueue().add(volleyRequest);

    return true;
  }

  private static void handleVersionResponse(IonActivity ionActivity, DialogInterface.OnClickListener nextStep, CernResponse<VersioningResponse> response) {
    Logger.d(TAG, "version response: " + ((response == null) ? null : response.data));

    // A null response or null data counts as a pass; only a response that is not the latest
    // version stops the flow.
    if (response != null && response.data != null) {
      if (!response.data.isLatestVersion()) {
        // Returns without recording the check time, so the next checkVersion calls the API again.
        showUpdateRequiredDialog(ionActivity, ionActivity, false, response.data, nextStep);
        return;
      }
    }

    Logger.d(TAG, "version check passed, continuing");
    if (ionActivity.getDialogs() != null) {
      ionActivity.getDialogs().cleanup();
    }

    // Recording the time makes checkVersion skip the API for the next 24 hours.
    preferenceHelper.setLastVersionCheck();

    if (nextStep != null) {
      // nextStep gets a null dialog and 0 for which.
      nextStep.onClick(null, 0);
    }
  }

  private static void retryVersionCheck(IonActivity ionActivity, DialogInterface.OnClickListener nextStep,
      DialogInterface dialogInterface, int which) {
    Logger.d(TAG, "retrying version check...");
    // Goes through checkVersion again, so the 24-hour gate is checked before any new request.
    checkVersion(ionActivity, nextStep);
  }

  private static void performLogout(IonActivity ionActivity, DialogInterface dialog, int which) {
    ionActivity.finish();
    IonAuthnHelper.attemptAutoLogin = false;
    AuthenticationManager.Factory.get().logout(ionActivity);
  }

  private static void handleVersionError(IonActivity ionActivity, DialogInterface.OnClickListener nextStep, VolleyError volleyError) {
    CernVolley.logVolleyError("error checking version", volleyError);
    // Retry re-runs the check with the same nextStep.
    DialogButtonClickListener retry = new DialogButtonClickListener(ionActivity,
        3, nextStep);
    ionActivity.getDialogs().showVolleyError(volleyError, new DialogActionListener(5,
        ionActivity), retry);
  }

  /**
   * Checks for an update to the app (skips the check if already checked in the last 24 hours)
   *
   * @param ionActivity used for informative dialogs
   * @param nextStep    called to continue once the version check has passed or was skipped
   */
  public static void checkVersion(final IonActivity ionActivity, final DialogInterface.OnClickListener nextStep) {
    Logger.d(TAG, "checkVersion");

    // nextStep is called without a null check on this path, so callers must pass one.
    if (getPreferences(ionActivity).isLastVersionCheckWithin24Hours()) {
      Logger.d(TAG, "already checked version recently, continuing without check");
      nextStep.onClick(null, 0);
    } else {
      IonResponseListener successListener = new IonResponseListener(ionActivity, nextStep, 2);
      IonResponseListener errorListener = new IonResponseListener(ionActivity, nextStep, 3);

      Logger.d(TAG, "performing version check");
      ionActivity.getDialogs().showProgressDialog();
      // When no request can be made, the flow continues to the main activity instead of nextStep.
      if (!getVersionInfo(successListener, errorListener)) {
        IonAuthnHelper.launchMainActivity(IonApplication.getInstance().getBaseContext());
      }
    }
  }

  private static void launchUpdate(VersioningResponse versioningResponse, IonActivity ionActivity, IonActivity activity, DialogInterface dialog, int which) {
    // Starts from the fallback URL; a server-supplied update URL replaces it only if some
    // installed app can open it.
    Intent intent = new Intent(Intent.ACTION_VIEW, fallbackUpdateUrl);
    if (versioningResponse != null && versioningResponse.getUpdateUrl() != null) {
      PackageManager packageManager = ionActivity.getPackageManager();
      intent.setData(Uri.parse(versioningResponse.getUpdateUrl()));
      List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
      // An empty result means no activity resolves the URL, for example a malformed link, so the
      // fallback is restored.
      boolean isIntentUnsafe = activities.isEmpty();
      // update Url could be malformed so use fallback if intent is not safe
      if (isIntentUnsafe) {
        intent.setData(fallbackUpdateUrl);
      }
    }

    OrionEventReporterFactory.getInstance().reportEvent(
        "APP_VERSION_SUPPORTED_UPDATE_LATER",
        "SECURITY",
        null);
    // The intent is started from activity, which is then finished; the package manager comes from
    // ionActivity.
    activity.startActivity(intent);
    activity.finish();
  }

  /**
   * Called when the user prefers to update later; calls nextStep (see checkVersion) to continue the authentication flow
   *
   * @param nextStep to continue authentication flow
   */
  private static void updateLater(DialogInterface.OnClickListener nextStep, DialogInterface dialog, int which) {
    // The check time is recorded even with no nextStep, so the prompt is not repeated for 24
    // hours.
    preferenceHelper.setLastVersionCheck();
    if (nextStep != null) {
      OrionEventReporterFactory.getInstance().reportEvent(
          "APP_VERSION_SUPPORTED_UPDATE_LATER",
          "SECURITY",
          null);
      nextStep.onClick(dialog, which);
    }
  }

  public static void setPreferences(PreferenceHelper preferenceHelper) {
    VersionChecker.preferenceHelper = preferenceHelper;
  }

  /**
   * Utility method for showing update required dialog.
   *
   * @param ionActivity  - The current activity, used to build and show the dialog
   * @param activity     - The activity that should close after the user presses Update Now
   * @param unsavedData  - True if the current context has unsaved data
   * @param version      - The current version information matching this application
   * @param nextListener - A listener to be called when the user taps Update Later
   * @return The new dialog being shown for convenience
   */
  @SuppressWarnings("SameParameterValue")
  public static AlertDialog showUpdateRequiredDialog(IonActivity ionActivity, IonActivity activity,
      boolean unsavedData, VersioningResponse version, final DialogInterface.OnClickListener nextListener) {
    Logger.d(TAG, "showUpdateRequiredDialog");
    String title = ionActivity.getString(R.string.version_expired_title);

    String message;
    String negativeButtonLabel = null;
    // More than zero days left means the version is still supported: an update-later label is set
    // and the expiring text is used. Zero, negative or a null version gives the expired text and
    // no negative label.
    if (version != null && version.getDaysTillExpired() > 0) {
      negativeButtonLabel = ionActivity.getString(R.string.version_later_button_label);
      // The day count is both the plural quantity and the format argument, so 1 picks the singular
      // form and 3 the plural form showing 3.
      message = unsavedData
          ? ionActivity.getResources().getQuantityString(R.plurals.version_expiring_body_unsaved,
              version.getDaysTillExpired(), version.getDaysTillExpired())
          : ionActivity.getResources().getQuantityString(R.plurals.version_expiring_body,
              version.getDaysTillExpired(), version.getDaysTillExpired());
      OrionEventReporterFactory.getInstance().reportEvent(
          "APP_VERSION_SUPPORTED_ALERT_DISPLAYED", "SECURITY", null);
    } else {
      message = unsavedData ? ionActivity.getString(R.string.version_expired_body_unsaved) : ionActivity
          .getString(R.string.version_expired_body);
      OrionEventReporterFactory.getInstance().reportEvent("APP_VERSION_EXPIRED_ALERT_DISPLAYED",
          "SECURITY", null);
    }

    String positiveButtonLabel = ionActivity.getString(R.string.version_update_button_label);

    DialogInterface.OnClickListener listener = (dialog, which) ->
        // launch the correct store and close the current activity
        launchUpdate(version, ionActivity, activity, dialog, which);

    ForwardingClickListener forwardingClickListener = new ForwardingClickListener(
        1, nextListener);

    // The negative label and forwarding listener come before the update label and listener; when
    // negativeButtonLabel is null, no update-later label is passed.
    return ionActivity.getDialogs().showError(title, message, negativeButtonLabel, forwardingClickListener,
        positiveButtonLabel, listener, null, null);
  }

}
