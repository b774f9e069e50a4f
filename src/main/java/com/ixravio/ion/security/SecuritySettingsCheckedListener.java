/*
 * Routes a switch's checked-state change to a static handler: two for the biometric switch in
 * security settings and one for the PIN wizard's reminder toggle. The listener holds no activity,
 * only the selector.
 */
package com.ixravio.ion.security;

import android.widget.CompoundButton;

import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;

public final class SecuritySettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
  public final int selector;

  public SecuritySettingsCheckedListener(final int selector) {
    this.selector = selector;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
    switch (selector) {
    case 0:
      SecuritySettingsActivity.onBiometricSwitchChanged(compoundButton, isChecked);
      return;
    case 1:
      SecuritySettingsActivity.onBiometricSwitchResumeChanged(compoundButton, isChecked);
      return;
    // Any selector above 1 goes to the reminder toggle.
    default:
      PinCreateWizardActivity.handleRemindToggle(compoundButton, isChecked);
    }
  }
}
