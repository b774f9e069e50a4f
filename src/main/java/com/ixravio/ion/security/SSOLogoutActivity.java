/*
 * Handles logout across two resumes of the activity. The first resume reads the follow-up URL and
 * the client-logout flag from the launching intent, then opens the URL in a Custom Tab. A later
 * resume, such as returning from that tab, either logs out the client only or simply finishes.
 */
package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.ixravio.ion.log.Logger;

/**
 * Opens the logout follow-up page, or logs out the client only when that was requested.
 */
public class SSOLogoutActivity extends IonActivity {

    private static final String TAG = SSOLogoutActivity.class.getSimpleName();
    /** Intent extra key for the logout follow-up URL. */
    public static final String LOGOUT_EXTRA = SSOLoginActivity.class.getName() + ".FOLLOWUP_URL";
    public static final String LOGOUT_EXTRA_CLIENT = SSOLoginActivity.class.getName() + ".LOGOUT_CLIENT";
    private boolean doClientLogout = false;

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();

        // This flag is set only by an earlier resume, so the client logout runs on the return from
        // the follow-up page and never on first entry.
        if (doClientLogout) {
            IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
            finish();
        } else {
            Intent intent = getIntent();
            if (null != intent) {
                String followup = intent.getStringExtra(SSOLogoutActivity.LOGOUT_EXTRA);
                doClientLogout = intent.getBooleanExtra(SSOLogoutActivity.LOGOUT_EXTRA_CLIENT, false);
                // Clearing the intent makes getIntent return null on later resumes. That sends
                // those resumes to finish instead of opening the follow-up page again.
                setIntent(null);
                if (null != followup) {
                    try {
                        SSOLoginManager.finishLogout(this, followup);
                    } catch (ActivityNotFoundException e) {
                        getDialogs().showChromeMissingError(null);
                    }
                }
            } else {
                finish();
            }

        }
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }
}
