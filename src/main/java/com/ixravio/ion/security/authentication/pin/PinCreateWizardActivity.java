/*
 * Offers the logged-in user the chance to create a PIN. It shows a message with the tenant's name,
 * a reminder switch, and Cancel and Continue buttons. PinWizardClickListener kinds 0 and 1 route
 * button clicks to the static handlers. Continue reports RESULT_OK, closes the wizard and starts
 * the PIN create flow; Cancel only reports RESULT_CANCELED and closes.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsCheckedListener;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public class PinCreateWizardActivity extends IonAuthnActivity {

    /**
     * Saves the switch state as the remind-for-PIN preference; false stops
     * IonPinManager.startPinWizard from offering this wizard again.
     */
    public static void handleRemindToggle(final CompoundButton buttonView, final boolean isChecked) {
        PinManager.Factory.get().setRemindForPinOnLogin(isChecked);
    }

    public static void onContinueClicked(final PinCreateWizardActivity pinCreateWizardActivity, final View v) {
        // Returns the incoming intent as the result data, so the caller gets back the REQUEST_CODE
        // extra (12) it launched with.
        pinCreateWizardActivity.setResult(RESULT_OK, pinCreateWizardActivity.getIntent());
        pinCreateWizardActivity.finish();
        // The PIN create screen is started after finish(), with this wizard as the activity that
        // starts it.
        PinManager.Factory.get().startCreatePin(pinCreateWizardActivity);
    }

    public static void onCancelClicked(final PinCreateWizardActivity pinCreateWizardActivity, final View v) {
        pinCreateWizardActivity.setResult(RESULT_CANCELED, pinCreateWizardActivity.getIntent());
        pinCreateWizardActivity.finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no user is logged in, the activity closes before any layout is set; the return
        // keeps the view lookups below from running on an empty screen.
        if (!getAuthenticationManager().isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_pin_create_wizard);

        OrionEventReporterFactory.getInstance().reportEvent("PIN_SETUP_MESSAGE_WILL_DISPLAY", "SECURITY", null);

        TextView pinMessageTextArea = findViewById(R.id.PinMessageTextArea);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // A null tenant puts an empty string into the message in place of the tenant name.
        String tenantDisplay = null != tenant ? tenant.tenantDisplay : "";
        pinMessageTextArea.setText(getString(R.string.pin_setup_create_pin_message, tenantDisplay));

        ((SwitchCompat) findViewById(R.id.pin_remind_switch)).setOnCheckedChangeListener(new SecuritySettingsCheckedListener(2));

        ((Button) findViewById(R.id.pin_cancel_button)).setOnClickListener(new PinWizardClickListener(this, 0));
        ((Button) findViewById(R.id.pin_continue_button)).setOnClickListener(new PinWizardClickListener(this, 1));

    }
}
