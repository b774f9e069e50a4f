/*
 * Runs a forced logout in two passes through onResume. When the intent carries a base URL extra,
 * the activity keeps that intent, replaces its own intent with a copy lacking the extra, and calls
 * SSOLoginManager.forceLogout. When it is later resumed with extras but no base URL, it reads the
 * success flag, reports the outcome as an event, returns the matching result code with the kept
 * intent, and finishes.
 */
package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.BaseBundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;

/**
 * The SSOForceLogoutActivity is an activity that starts a forced logout through {@link SSOLoginManager}
 * and reports its result once the logout returns.
 */
public class SSOForceLogoutActivity extends IonActivity {
    private static final String TAG = "SSOForceLogoutActivity";
    private static final String SUCCESS_EXTRA = "success";
    /**
     * Set on the first pass and handed back as result data on the second.
     */
    private Intent initiatingIntent;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed so the next onResume reads the extras of the new intent rather than the launching
        // one.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                // A baseUrl extra marks the initial launch; its absence marks a later resume, which
                // reports the logout's result.
                final String baseUrl = extras.getString(SSOLoginManager.BASE_URL_EXTRA);
                if (baseUrl != null) {
                    //force logout request
                    initiatingIntent = intent;
                    Intent launched = new Intent(intent);
                    // Removing the extra from the activity's own intent makes the next resume take
                    // the result branch instead of starting another logout.
                    launched.removeExtra(SSOLoginManager.BASE_URL_EXTRA);
                    setIntent(launched);
                    Logger.d(TAG, "onResume:Starting force logout");
                    try {
                        SSOLoginManager.forceLogout(this, baseUrl);
                    } catch (ActivityNotFoundException anfe) {
                        // Thrown when no activity can handle the logout request; the error dialog
                        // is shown and this activity stays open.
                        getDialogs().showChromeMissingError(null);
                    }
                } else {
                    Logger.d(TAG, "onResume:Force logout returns");
                    //logout has completed
                    final int resultCode;
                    // getBoolean returns false when the extra is absent, so a missing flag counts
                    // as a failure.
                    if (extras.getBoolean(SUCCESS_EXTRA)) {
                        OrionEventReporterFactory.getInstance().reportEvent("Force Logout Succeeded", "SECURITY", null);
                        resultCode = SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS;
                    } else {
                        OrionEventReporterFactory.getInstance().reportEvent("Force Logout Failed", "SECURITY", null);
                        resultCode = SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE;
                    }
                    setResult(resultCode, initiatingIntent);
                    finish();
                }
            }
        }
    }
}
