/*
 * Shows an about screen with the app name, version, build date, the Android device ID and a
 * shortened telemetry identifier, plus buttons that open the license, acknowledgements and patents
 * documents. An optional eIFU button uses a static listener that must be assigned before onCreate
 * runs, and the button is hidden unless the build settings enable CE marking. Both the Up button
 * and back close the activity.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.util.TimeCalculator;

/**
 * Activity that displays information about the app.
 */
public class AboutAppActivity extends IonActivity {

    /**
     * Click listener for the eIFU button. When null, no listener is set on the button.
     */
    public static View.OnClickListener eIFUListener = null;

    /**
     * Finishes the activity after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_app);

        // Get view items
        View licenseButton = findViewById(R.id.abtapp_btn_license);
        View acknowledgementsButton = findViewById(R.id.abtapp_btn_acknowledgements);
        View patentsButton = findViewById(R.id.abtapp_btn_patents);
        View eIFUButton = findViewById(R.id.abtapp_btn_eIFU);
        TextView appName = findViewById(R.id.abtapp_txvw_app_name);
        TextView version = findViewById(R.id.abtapp_txvw_version_val);
        TextView buildDate = findViewById(R.id.abtapp_txvw_builddate_val);
        TextView deviceIdentifier = findViewById(R.id.abtapp_txvw_device_id_val);
        TextView telemetryIdentifier = findViewById(R.id.abtapp_txvw_telemetry_id_val);

        // Add listeners
        licenseButton.setOnClickListener(view -> LegalDocsActivity.showLicenseAgreement(this));
        acknowledgementsButton.setOnClickListener(view -> LegalDocsActivity.showAcknowledgements(this));
        patentsButton.setOnClickListener(view -> LegalDocsActivity.showPatents(this));

        // Conditionally enable eIFU button
        View.OnClickListener listener = eIFUListener;
        // The static field is read only once, here, so assigning eIFUListener after the screen is
        // created does not change this button; when it is null the button gets no listener.
        if (listener != null) {
            eIFUButton.setOnClickListener(listener);
        }

        // Hide the eIFU button and its view unless CE marking is enabled in the build settings
        String value = IonApplication.getInstance().getBuildSettings().getValue("enableCEMarking");
        // parseBoolean returns true only for "true" in any letter case, so "TRUE" shows the button
        // while "yes" or a missing key hides it; INVISIBLE still reserves the button's space in
        // the layout.
        if (value == null || !Boolean.parseBoolean(value)) {
            eIFUButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.abtapp_vw_eIFU).setVisibility(View.INVISIBLE);
        }

        // Set text
        appName.setText(AppUtils.getAppName(this));
        version.setText(AppUtils.getAppVersionString(this));
        String deviceId = Settings.Secure.getString(IonApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceIdentifier.setText(deviceId);
        String telemetryId = AppUtils.getTelemetryIdentifier(IonApplication.getInstance());
        int length = telemetryId.length();
        // The telemetry identifier must be at least 16 characters long; for a 40-character value,
        // "..." is followed by its last 16 characters, indexes 24 to 39.
        telemetryId = "..." + telemetryId.substring(length - 16, length);
        telemetryIdentifier.setText(telemetryId);

        try {
            // If the build date cannot be formatted, the catch below shows the raw string from
            // AppUtils instead.
            String date = AppUtils.getBuildDate(this);
            date = TimeCalculator.getDateTimeString(this, date, true);
            buildDate.setText(date);
        } catch (TimeCalculator.DateTimeException exception) {
            buildDate.setText(AppUtils.getBuildDate(this));
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
       }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this activity rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
