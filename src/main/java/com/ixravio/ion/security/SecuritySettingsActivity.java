/*
 * Builds the security settings screen, trimming PIN rows to match the session user's state and
 * setting up a biometric unlock switch. onCreate keeps exactly one PIN group: the
 * service-unavailable row when the PIN service is down, the create row when the user has no PIN,
 * or the change and remove rows when the user has one. The PIN wizard row survives only in debug
 * builds. The create, change and delete actions start a PinManager flow on the current base
 * activity and then finish this screen. Both switch handlers persist the preference through
 * applyBiometricPreference, and onResume recomputes the switch state after onCreate.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelperImpl;

public class SecuritySettingsActivity extends IonAuthnActivity {
  private static final String TAG = SecuritySettingsActivity.class.getSimpleName();
  /**
   * PIN rows and their footers are removed from this container; onCreate stops early when the
   * layout lacks it.
   */
  private LinearLayout securitySettingsView;
  private View createPINButton;
  private View changePINButton;
  private View removePINButton;
  /**
   * Set up in onCreate and again in onResume; because onResume runs later, its enabled and checked
   * state is what the user sees.
   */
  private SwitchCompat biometricSwitch;

  // Entry points used by the click and checked-change listeners
  public static void onChangePinClick(SecuritySettingsActivity activity, View view) {
    activity.changePin(view);
  }

  public static void onCreatePinClick(SecuritySettingsActivity activity, View view) {
    activity.createPin(view);
  }

  public static void onPinWizardClick(SecuritySettingsActivity activity, View view) {
    activity.startPinWizard(view);
  }

  public static void onBiometricSwitchChanged(CompoundButton buttonView, boolean isChecked) {
    biometricSwitchChanged(buttonView, isChecked);
  }

  public static void onBiometricSwitchResumeChanged(CompoundButton buttonView, boolean isChecked) {
    biometricSwitchResumeChanged(buttonView, isChecked);
  }

  public static void onDeletePinClick(SecuritySettingsActivity activity, View view) {
    activity.deletePin(view);
  }

  private static void biometricSwitchChanged(CompoundButton buttonView, boolean isChecked) {
    applyBiometricPreference(buttonView, isChecked);
  }

  private static void biometricSwitchResumeChanged(CompoundButton buttonView, boolean isChecked) {
    applyBiometricPreference(buttonView, isChecked);
  }

  /**
   * This screen finishes even when the factory returns no manager, so the button always leaves the
   * screen.
   */
  private void createPin(View v) {
    IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
    if (pinManager != null) {
      pinManager.startCreatePin(IonActivity.getCurrentIONBaseActivity());
    }

    finish();
  }

  private void changePin(View v) {
    IonPinManager pinManager = (IonPinManager)PinManager.Factory.get();
    if (pinManager != null) {
      pinManager.startChangePin(IonActivity.getCurrentIONBaseActivity());
    }

    finish();
  }

  private void deletePin(View v) {
    IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
    if (pinManager != null) {
      pinManager.startDeletePin(IonActivity.getCurrentIONBaseActivity());
    }

    finish();
  }

  private void startPinWizard(View v) {
    PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(getApplicationContext());

    //Won't start the wizard if the user already has a pin
    if (IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
      Toast.makeText(this, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
    } else {
      // The remind flag is set before the wizard starts; unlike the create, change and delete
      // actions, this one leaves the screen open.
      preferenceHelper.setRemindForPin(true);
      IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
      if (pinManager != null) {
        pinManager.startPinWizard(this);
      }
    }
  }

  /**
   * Persist user preference for using biometric authentication.
   */
  private static void applyBiometricPreference(CompoundButton buttonView, boolean isChecked) {
    // Both biometric switch handlers end here, so a change made through either listener is
    // persisted the same way.
    BiometricUtils.setUserBiometricPreference(isChecked);

    //Set reminded for biometrics. Will prevent showing the reminder dialog
    BiometricUtils.setRemindForBiometric(false);
  }

  /**
   * Each remove helper drops a row together with its footer view, with the footer looked up by id
   * at call time.
   */
  private void removeChangePIN() {
    View footer = findViewById(R.id.vw_change_pin_footer);
    securitySettingsView.removeView(changePINButton);
    securitySettingsView.removeView(footer);
  }

  private void removeCreatePIN() {
    View footer = findViewById(R.id.vw_create_pin_footer);
    securitySettingsView.removeView(createPINButton);
    securitySettingsView.removeView(footer);
  }

  private void removePINServiceUnavailable() {
    View footer = findViewById(R.id.vw_pin_service_unavailable_footer);
    View pinServiceUnavailable = findViewById(R.id.btn_pin_service_unavailable);
    securitySettingsView.removeView(pinServiceUnavailable);
    securitySettingsView.removeView(footer);
  }

  private void removeRemovePIN() {
    View footer = findViewById(R.id.vw_remove_pin_footer);
    securitySettingsView.removeView(removePINButton);
    securitySettingsView.removeView(footer);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_security_settings);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.security_settings_title);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    securitySettingsView = findViewById(R.id.vw_security_settings);


    // These are looked up before the container null check, and any of them may be null in another
    // layout, which is why each listener assignment below is guarded.
    createPINButton = findViewById(R.id.btn_create_pin);
    changePINButton = findViewById(R.id.btn_change_pin);
    removePINButton = findViewById(R.id.btn_remove_pin);
    View pinWizardButton = findViewById(R.id.btn_pin_wizard);
    biometricSwitch = findViewById(R.id.biometric_unlock_switch);

    // Without the container nothing below runs: no PIN buttons are wired and the biometric switch
    // is not set up.
    if (securitySettingsView == null) {
      return;
    }

    // The branches are tried in order, so a service outage wins over PIN state: a user with no PIN
    // while the service is down sees only the service-unavailable row.
    if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
        && IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown()) {
      Logger.d(TAG, "PIN service unknown, removing create/change/remove PIN buttons");
      removeChangePIN();
      removeRemovePIN();
      removeCreatePIN();
    } else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
        && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
      Logger.d(TAG, "User has no PIN, removing change/remove PIN buttons");
      removeChangePIN();
      removeRemovePIN();
      removePINServiceUnavailable();

      if (createPINButton != null) {
        createPINButton.setOnClickListener(new SecuritySettingsClickListener(this, 0));
      }
    } else if (IonAuthnSessionUtils.getAuthnResponse() == null || IonAuthnSessionUtils.getAuthnResponse().getUser() == null
        || !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
      // Reached only when the response or its user is null, because with both present, failing the
      // previous branch means hasPin is true. Returning here also skips the wizard row and the
      // biometric setup below.
      Logger.e(TAG, "Authn response or user null - authnResponse: " + IonAuthnSessionUtils.getAuthnResponse());
      return;
    } else {
      Logger.d(TAG, "User has  PIN, removing create PIN button");
      removeCreatePIN();
      removePINServiceUnavailable();

      if (changePINButton != null) {
        changePINButton.setOnClickListener(new SecuritySettingsClickListener(this, 1));
      }

      if (removePINButton != null) {
        removePINButton.setOnClickListener(new SecuritySettingsClickListener(this, 2));
      }
    }

    // Release builds drop the wizard row; debug builds keep it and attach its listener.
    if (!IonApplication.getInstance().isDebugBuild()) {
      securitySettingsView.removeView(pinWizardButton);
    } else {
      if (pinWizardButton != null) {
        pinWizardButton.setOnClickListener(new SecuritySettingsClickListener(this, 3));
      }
    }

    // Only device capability and enrollment are checked here; the PIN condition is applied in
    // onResume.
    if (!BiometricUtils.deviceHasBiometricAbility(getApplicationContext()) || !BiometricUtils.hasBiometricsEnrolled(getApplicationContext())){
      biometricSwitch.setEnabled(false);
      TextView biometricUnableMessage = findViewById(R.id.biometric_unable_message);
      biometricUnableMessage.setText(getString(R.string.biometric_device_cannot_support_message));
    } else {
      // The listener is attached before setChecked, so if the saved preference differs from the
      // switch's current state, the change fires and writes it back, which also clears the
      // biometric reminder. For example, a saved true with an unchecked switch calls
      // applyBiometricPreference(true).
      biometricSwitch.setOnCheckedChangeListener(new SecuritySettingsCheckedListener(0));
      boolean isBiometricEnabled = BiometricUtils.userBiometricPreference();
      biometricSwitch.setChecked(isBiometricEnabled);
    }
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // The up button enabled in onCreate acts like back and consumes the event.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    TextView biometricUnableMessage = findViewById(R.id.biometric_unable_message);
    User user = IonAuthnSessionUtils.getUser();
    // Biometrics are offered only when there is a PIN or no session user, and the device both
    // supports and has enrolled biometrics. For example, a signed-in user without a PIN always
    // gets the disabled switch and the message.
    if ((user == null || user.hasPin())
        && BiometricUtils.hasBiometricsEnrolled(this)
        && BiometricUtils.deviceHasBiometricAbility(this)) {
      biometricSwitch.setEnabled(true);
      biometricUnableMessage.setText("");
      // As in onCreate, attaching the listener before setChecked lets a state change write the
      // preference and clear the reminder.
      biometricSwitch.setOnCheckedChangeListener(new SecuritySettingsCheckedListener(1));
      boolean isBiometricEnabled = BiometricUtils.userBiometricPreference();
      biometricSwitch.setChecked(isBiometricEnabled);
    } else {
      // The listener is detached first, so turning the switch off here does not write the
      // preference.
      biometricSwitch.setOnCheckedChangeListener(null);
      biometricSwitch.setChecked(false);
      biometricSwitch.setEnabled(false);
      biometricUnableMessage.setText(getString(R.string.biometric_device_cannot_support_message));
    }
  }
}
