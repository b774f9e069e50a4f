package com.ixravio.ion.security.authentication.biometrics;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.error.OnClickDispatcher;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;

import java.lang.ref.WeakReference;

/**
 * If biometrics are available and registered on the device, allows users to enable biometric authentication.
 * If biometrics are available but not registered, user are offered a chance to register biometrics.
 * A help document URL is provided to learn about biometrics.
 */

public class BiometricCreateWizardActivity extends IonActivity {

    private static final String TAG = BiometricCreateWizardActivity.class.getSimpleName();
    /**
     * Opened in a Custom Tab from openHelp. A device with no handler for it gets the
     * browser-missing dialog.
     */
    private static final String ANDROID_HELP_URL = "https://support.google.com/android/?hl=en#topic=7313011";

    /**
     * User has tapped the "Create biometric" button; biometric unlock is enabled and a success dialog is shown.
     *
     * @param self The currently running BiometricsCreateWizardActivity
     * @param view button view
     */
    public static void onBiometricEnrollClick(BiometricCreateWizardActivity self, View view) {
        self.enrollBiometric(view);
    }

    /**
     * User has tapped the "More Information" button and this action will open a custom tab and
     * navigate to a document describing biometrics.
     *
     * @param self the BiometricsCreateWizardActivity
     * @param view button view
     */
    public static void openHelpUrl(final WeakReference<BiometricCreateWizardActivity> self, View view) {
        BiometricCreateWizardActivity.openHelp(self, view);
    }

    /**
     * User has dismissed the dialog box that announces a successful biometrics creation.
     *
     * @param self the BiometricCreateWizardActivity
     * @param dialog the dialog box
     * @param which indicates which user action occurred
     */
    public static void onFinishDialogClick(final BiometricCreateWizardActivity self,
                                           final DialogInterface dialog, final int which) {
        self.finishWizard(dialog, which);
    }

    /**
     * User has dismissed the dialog shown when the browser could not be opened.
     *
     * @param self the BiometricsCreateWizardActivity
     * @param dialog the error dialog
     * @param which indicates which user action occurred
     */
    public static void onCleanupDialogClick(final WeakReference<BiometricCreateWizardActivity> self,
                                            final DialogInterface dialog, final int which) {
        cleanupDialog(self, dialog, which);
    }

    /**
     * Dismiss the wizard
     *
     * @param dialog the dialog box
     * @param which indicates which user action occurred
     */
    private void finishWizard(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * If there are biometrics supported/registered, allow user to set up biometrics.
     *
     * @param view Tapped button view.
     */
    private void enrollBiometric(View view) {
        // Enabling biometrics and turning off the reminder happen before the dialog, so dismissing
        // it any way keeps both settings.
        BiometricUtils.setUserBiometricPreference(true);
        BiometricUtils.setRemindForBiometric(false);

        getDialogs().showError(getString(R.string.biometric_created_title),
                getString(R.string.biometric_success_message),
                getString(R.string.biometric_done_button),
                new BiometricDialogClickListener(2, this));
    }

    /**
     * User has dismissed the dialog shown when the browser could not be opened.
     *
     * @param self The BiometricsCreateWizardActivity
     * @param dialog the error dialog
     * @param which indicates which user action occurred
     */
    private static void cleanupDialog(final WeakReference<BiometricCreateWizardActivity> self,
                                      final DialogInterface dialog, final int which) {
        // The activity may be gone by the time the dialog is clicked; then nothing is cleaned up.
        final BiometricCreateWizardActivity activity = self.get();
        if (null != activity) {
            activity.getDialogs().cleanup();
        }
    }

    /**
     * Loads requested Help URL in a custom tab.
     *
     * @param view button view
     */
    private static void openHelp(final WeakReference<BiometricCreateWizardActivity> self, View view) {
        // The reminder is turned off even if the browser launch below fails.
        BiometricUtils.setRemindForBiometric(false);
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        final BiometricCreateWizardActivity activity = self.get();
        if (null != activity) {
            try {
                customTabsIntent.launchUrl(activity, Uri.parse(ANDROID_HELP_URL));
            } catch (ActivityNotFoundException e) {
                OrionEventReporterFactory.getInstance().reportException(e, null);
                activity.getDialogs().showChromeMissingError(new BiometricDialogClickListener(1, self));
            }
        }
    }


    public boolean hasBiometricsEnrolled() {
        return BiometricUtils.hasBiometricsEnrolled(this);
    }

    public void layoutView() {
        setContentView(R.layout.activity_biometric_create_wizard);
        setTitle(R.string.biometric_setup_title);

        final TextView textView = findViewById(R.id.biometric_information);
        final Button button = findViewById(R.id.removeFingerprintButton);

        // This branch passes the activity itself and the other passes a WeakReference, matching
        // the parameter types of onBiometricEnrollClick and openHelpUrl.
        if (hasBiometricsEnrolled()) {
            textView.setText(getString(R.string.biometric_setup_create_biometric_message));
            button.setText(getString(R.string.biometric_create_button));
            button.setOnClickListener(new OnClickDispatcher(3, this));
        } else {
            final WeakReference<BiometricCreateWizardActivity> self = new WeakReference<>(this);
            textView.setText(getString(R.string.biometric_create_help_message));
            button.setText(getString(R.string.more_information_button));
            button.setOnClickListener(new OnClickDispatcher(4, self));
        }
    }

    /**
     * On creating the activity, lays out the view:
     * if biometrics are enrolled, prompt to enable biometric sign in,
     * otherwise offer more information about biometrics.
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutView();
    }

    /**
     * Create menu for skipping enrollment
     * @param menu used to create select menu item
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.biometric_skip_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Close the wizard without initiating set up
     * and turn off future reminders
     * @param menuItem used to identify user request
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        Logger.d(TAG, "onOptionsItemSelected");
        // Skipping turns future reminders off. super is still called and its result is returned
        // even when the item was handled.
        if (menuItem.getItemId()==R.id.biometric_skip_menu) {
            BiometricUtils.setRemindForBiometric(false);
            finish();
        }

        return super.onOptionsItemSelected(menuItem);

    }
}
