/*
 * Shows a blocking screen when the session is locked or reauthentication is required. It displays
 * the tenant and user names, and offers a continue button that starts a reauthentication login, an
 * optional emergency call button that sends a bypass broadcast, and a logout menu item. The
 * login's outcome comes back through onActivityWithResult, which finishes the screen on success.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.Objects;

/**
 * This class is an interstitial activity shown to the user when
 * the session is locked or reauthentication is required.
 */
public class SSOLockInterstitialActivity extends IonPlatformActivity {

    private static final String TAG = "SSOLockInterstitialActivity";
    Button continueButton;

    @Override
    public void onActivityWithResult(ActivityResult activityResult) {
        AuthenticationConstants.IonActivityResult result = new AuthenticationConstants.IonActivityResult(activityResult);
        // A successful reauthentication passes RESULT_OK to the caller before finishing.
        if (result.getResultCode() == RESULT_OK && result.getRequestCode() == AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION) {
            Logger.d(TAG, "OnReauth case");
            setResult(result.getResultCode());
            finish();
        }
        // Dismiss the interstitial activity on success
        else if (result.getResultCode() == RESULT_OK) {
            Logger.d(TAG, "onActivityResult shows lock authentication success");
            finish();
        } else {
            Logger.d(TAG, "onActivityResult shows lock authentication failure");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_interstitial);
        forceOverflowMenu();
        Intent intent = getIntent();
        // The action only chooses the action bar title below.
        boolean isReauth = Objects.equals(intent.getAction(),
                "com.ixravio.ion.security.REAUTHENTICATION_ACTION");

        // Set realm/tenant and full name/username
        TextView realm = findViewById(R.id.inter_domain);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        realm.setText(ProvisionedTenant.getDisplayName(tenant));

        TextView fullName = findViewById(R.id.inter_full_name);
        TextView username = findViewById(R.id.inter_username);
        ProvisionedTenant.ProvisionedTenantUser user = tenant != null ? tenant.user : null;
        // The tenant's stored names are preferred and used only when both are present.
        if (tenant != null && user != null && user.fullName != null && user.username != null) {
            fullName.setText(user.fullName);
            username.setText(user.username);
        }

        // Fallback to the session user, formatted by R.string.full_name with last name first. If
        // there is no session user either, the text views keep their layout text.
        if (tenant == null || user == null || user.fullName == null || user.username == null) {
            User sessionUser = IonAuthnSessionUtils.getUser();
            if (sessionUser != null) {
                fullName.setText(String.format(getString(R.string.full_name), sessionUser.getLastName(), sessionUser.getFirstName()));
                username.setText(sessionUser.getUsername());
            }
        }

        continueButton = findViewById(R.id.inter_continue_button);
        // Both buttons use the same listener class and differ only in the number passed: 0 here
        // and 1 for the emergency button.
        continueButton.setOnClickListener(new SSOLockInterstitialClickListener(this, 0));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(isReauth ? getResources().getString(R.string.reauthentication_title) : getResources().getString(R.string.session_locked_title));
            actionBar.setDisplayShowHomeEnabled(false);
            // The transparent background and zero elevation make the action bar blend into the
            // screen.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setElevation(0);
        }

        Button emergencyCall = findViewById(R.id.inter_emergency_call_button);
        emergencyCall.setOnClickListener(new SSOLockInterstitialClickListener(this, 1));
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(this)) {
            emergencyCall.setVisibility(View.VISIBLE); // show view
        } else {
            emergencyCall.setVisibility(View.INVISIBLE); // hide view
        }
    }

    static void onContinueButtonClicked(SSOLockInterstitialActivity activity, View view) {
        ((SSOAuthenticationManager) IonAuthnApplication.getInstance().getAuthenticationManager()).startLogin(
                activity, AuthenticationConstants.LOGIN_REQUEST_REAUTHENTICATION, null, true, false);
    }

    static void onEmergencyButtonClicked(SSOLockInterstitialActivity activity, View view) {
        activity.sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(activity));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        // The menu is inflated before super, and returning true makes the menu show.
        getMenuInflater().inflate(R.menu.sso_interstitial_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            IonAuthnApplication application = IonAuthnApplication.getInstance();
            // The logout is handed to the authentication manager, and returning true marks the
            // item as handled.
            application.getAuthenticationManager().userInitiatedLogout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
