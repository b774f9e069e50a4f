/*
 * Asks the user to confirm removing their PIN, then sends the delete request. onCreate sets the
 * tenant message, the title and the up button. It wires the remove button through
 * PinWizardClickListener kind 2 to onRemoveClicked, which shows progress and calls
 * PinApiClient.deletePin. PinRemoveResponseListener then finishes the work and closes this
 * activity.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public class PinRemoveWizardActivity extends IonAuthnActivity {

    /**
     * Shared with PinRemoveResponseListener through getLogTag so both log under one tag.
     */
    private static final String TAG = PinRemoveWizardActivity.class.getSimpleName();

    public static void onRemoveClicked(final PinRemoveWizardActivity pinRemoveWizardActivity, final View v) {
        // The progress dialog stays up until PinRemoveResponseListener hides it when the request
        // finishes or fails.
        pinRemoveWizardActivity.getDialogs().showProgressDialog();
        // The delete is asynchronous. PinRemoveResponseListener clears the local PIN flag and the
        // biometric preference once the server has removed the PIN.
        PinApiClient.deletePin(new PinRemoveResponseListener(pinRemoveWizardActivity), pinRemoveWizardActivity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        setContentView(R.layout.pin_wizard_remove_pin);

        // The header is always the remove-PIN title, whatever the tenant.
        int headerResId = R.string.pin_setup_remove_pin_header;
        final TextView messageTextView = findViewById(R.id.pin_message_text_area);
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();

        // Only a known tenant fills in the message.
        if (null != tenant) {
            messageTextView.setText(this.getString(R.string.pin_setup_remove_pin_message, tenant.tenantDisplay));
        } else {
            // Without a tenant, the main activity is launched but this activity is not finished;
            // setup below still runs, and the message keeps its layout text.
            IonAuthnHelper.launchMainActivity(IonApplication.getInstance().getBaseContext());
        }

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(getString(headerResId));
            // Enables the toolbar home button and up arrow; onOptionsItemSelected routes their
            // click to onBackPressed.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Button removeButton = findViewById(R.id.pin_remove_button);
        // Kind 2 is PinWizardClickListener's default branch, which calls onRemoveClicked.
        removeButton.setOnClickListener(new PinWizardClickListener(this, 2));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back and closes the wizard without removing the PIN.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exposes TAG so that PinRemoveResponseListener logs under this activity's tag.
     */
    public static String getLogTag() {
        return TAG;
    }
}
