package com.ixravio.ion.security.authentication.pin;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Android activity that's responsible for:
 * <ul>
 * <li> Providing ability for a user to enter their PIN to unlock
 * </ul>
 */
public class PinUnlockActivity extends IonPlatformActivity {

    private PinEntryFragment pinEntryFragment;

    private static final String TAG = PinUnlockActivity.class.getSimpleName();

    @Override
    public void onActivityWithResult(ActivityResult result) {
        AuthenticationConstants.IonActivityResult ionResult = new AuthenticationConstants.IonActivityResult(result);
        Logger.d(TAG, "PinUnlockActivity:onActivityResult");

        // This activity finishes either way; an unexpected request or result code is logged
        // and the framework determines the state.
        if ((ionResult.getRequestCode() == AuthenticationConstants.LOGIN_REQUEST_DEFAULT || ionResult.getRequestCode() == AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION)
                && ionResult.getResultCode() == RESULT_OK) {
            finish();
        } else {
            Logger.w(TAG, "PinUnlockActivity:onActivityResult:finishing activity due to unexpected request or result code to let the framework determine state");
            finish();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every fragment attached here is cast to PinEntryFragment, so any other fragment throws
        // ClassCastException.
        pinEntryFragment = (PinEntryFragment) fragment;
    }

    /**
     * Back never leaves the unlock screen. It asks whether to log out instead, the same as the
     * logout menu item.
     */
    @Override
    public void onBackPressed() {
        pinEntryFragment.showLogoutDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, unlike PinEntryActivity, which sets it before.
        sSOTracking = false;
        // Unlocking needs both a session user and a tenant. If either is missing, a forced login
        // starts and this screen closes without a layout, so pinEntryFragment stays null.
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getTenant() == null) {
            AuthenticationManager.Factory.get().forceLogin(this, null, false);
            finish();
        } else {
            forceOverflowMenu();
            setContentView(R.layout.pin_activity_screen);

            // Forces the unlock flow on the shared static flow type, whatever flow set it last.
            PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinUnlock;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getSupportActionBar().setElevation(0);
            }
        }

    }

    /**
     * Inflates the PIN menu into the options menu.
     *
     * @param menu     The options menu in which you place your items.
     * @return always true, so the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.pin, menu);
        // The base class result is ignored, so the PIN menu is shown even if the base class would
        // hide its menu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Handles the logout and about app menu items; other items go to the base class.
     *
     * @param item The menu item that was selected.
     * @return true if the item was handled here, otherwise the base class result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            Logger.d(TAG, "Logout selected");
            pinEntryFragment.showLogoutDialog();
            return true;

        } else if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // pinEntryFragment is null after the forced-login path, so it is checked here and in
        // onWindowFocusChanged.
        if (null != pinEntryFragment) {
            pinEntryFragment.setupDialog();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // isFinishing() also skips editing after the forced-login path or after a result has
        // already closed the screen.
        if (hasFocus && null != pinEntryFragment && !isFinishing()) {
            // Allow editing once the window has gained focus.
            pinEntryFragment.enableEditing();
        }

    }
}
