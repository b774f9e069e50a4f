/*
 * Shows the introductory screen for an unprovisioned device, fills its body text with the required
 * release from the build settings, and starts access code entry when the enter button is pressed.
 * The screen closes itself when a tenant is already provisioned at resume, when a local
 * discovery-found broadcast arrives, or when access code entry returns, passing that result code
 * up. The returningFromBackground flag is set on the first onStart and cleared before each screen
 * opened from here. That lets a later onStart tell a return from the background, which relaunches
 * the main activity, apart from a return from one of its own child screens.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.lang.ref.WeakReference;

/**
 * Displays introductory screen notifying users of need to print an acceess code from Millennium
 */

public class GettingStartedActivity extends IonActivity {


    private static final String TAG = GettingStartedActivity.class.getSimpleName();
    /**
     * Extra result code for displaying this activity
     */
    public static final int SHOW_GETTING_STARTED = 12;
    /**
     * True after the first onStart. Each navigation started from this screen clears it, so coming
     * back from that screen is not treated as foregrounding.
     */
    protected boolean returningFromBackground = false;
    /**
     * Read by the discovery receiver to finish this screen. It is assigned in onCreate before the
     * receiver is registered.
     */
    private WeakReference<GettingStartedActivity> weakReference;

    private final BroadcastReceiver discoveryFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.d(TAG, "Discovery found action");
            OrionEventReporterFactory.getInstance().reportEvent("GETTING_STARTED_DISCOVERY_FOUND",
                    "SECURITY", null);
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().finish();
            }
        }
    };

    /**
     * Click handler for the enter button. Starts the access code entry.
     */
    void onEnterButtonClick(final View view) {
        // A fresh workflow status is stored before access code entry starts, so the provisioning
        // flow begins from a new state.
        IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
        // Cleared so that the onStart after returning from access code entry does not relaunch the
        // main activity.
        returningFromBackground = false;
        startActivityWithResult(new Intent(IonApplication.getInstance(), AccessCodeActivity.class));
    }

    @Override
    public void onActivityWithResult(final ActivityResult activityResult) {
        // A null result still finishes the screen but leaves its result code unset.
        if (activityResult != null) {
            // Return result from callback, if any
            this.setResult(activityResult.getResultCode());
        }
        returningFromBackground = false;
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakReference = new WeakReference<>(this);
        forceOverflowMenu();
        setContentView(R.layout.activity_getting_started);
        final TextView gettingStartedText = findViewById(R.id.gettingStartedBody);
        final String requiredMillenniumRelease = IonApplication.getInstance().getBuildSettings().getValue("requiredMillenniumRelease");
        // Used when the build settings have no requiredMillenniumRelease value.
        final String defaultVersion = "2018.01";
        gettingStartedText.setText(getString(R.string.getting_started_body,
                requiredMillenniumRelease != null ? requiredMillenniumRelease : defaultVersion));

        // Add the click listeners to interact with the buttons
        findViewById(R.id.getting_started_button_enter).setOnClickListener(v -> onEnterButtonClick(v));

        // Adjust the action bar settings
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setElevation(0);
        }

        // Registered for the whole life of the activity and paired with the unregister call in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(discoveryFoundReceiver, new IntentFilter(ProvisionedTenantStore.DISCOVERY_FOUND_ACTION));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.getting_started, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryFoundReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_item_about_app) {
            returningFromBackground = false;
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any provisioned tenant means setup is already done, so the screen closes instead of
        // showing the system message.
        if (!ProvisionedTenantStore.getAll().isEmpty()) {
            finish();
        } else {
            // Only display system message if we are on entry screen
            SystemMessage.displaySystemMessage(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When coming back to the foreground, relaunch the main activity
        if (returningFromBackground) {
            // Reached on the second and later onStart calls, unless a navigation from this screen
            // cleared the flag in between, for example after the app was sent to the background
            // and brought back.
            Logger.d(TAG, "Launching main activity from GettingStartedActivity due to foregrounding.");
            IonActivity.isFirstActivityAccessSet = false;
            IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
        } else {
            // first time getting started, set the flag and let it proceed
            returningFromBackground = true;
        }
        Logger.d(TAG, "Launching Getting Started activity");

        // Record getting started screen view
        OrionEventReporterFactory.getInstance().reportEvent("GETTING_STARTED_SHOWN",
                "SECURITY", null);
    }
}
