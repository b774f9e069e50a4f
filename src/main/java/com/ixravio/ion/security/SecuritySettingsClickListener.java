/*
 * Forwards a click on a security settings PIN control to one of four static
 * SecuritySettingsActivity handlers, passing the stored activity and the clicked view; the
 * selector chooses the handler.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class SecuritySettingsClickListener implements View.OnClickListener {
  public final int selector;
  public final SecuritySettingsActivity activity;

  public SecuritySettingsClickListener(final SecuritySettingsActivity securitySettingsActivity, final int selector) {
    this.selector = selector;
    this.activity = securitySettingsActivity;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      SecuritySettingsActivity.onCreatePinClick(activity, view);
      return;
    case 1:
      SecuritySettingsActivity.onChangePinClick(activity, view);
      return;
    case 2:
      SecuritySettingsActivity.onDeletePinClick(activity, view);
      return;
    // Selectors outside 0 to 2 open the PIN wizard.
    default:
      SecuritySettingsActivity.onPinWizardClick(activity, view);
    }
  }
}
