/*
 * Forwards a click on the SSO lock interstitial to the activity's static continue or emergency
 * handler, passing the stored activity and the clicked view.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class SSOLockInterstitialClickListener implements View.OnClickListener {
  public final int selector;
  public final SSOLockInterstitialActivity activity;

  public SSOLockInterstitialClickListener(final SSOLockInterstitialActivity ssoLockInterstitialActivity, final int selector) {
    this.selector = selector;
    this.activity = ssoLockInterstitialActivity;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      SSOLockInterstitialActivity.onContinueButtonClicked(activity, view);
      return;
    // Any non-zero selector is treated as the emergency button.
    default:
      SSOLockInterstitialActivity.onEmergencyButtonClicked(activity, view);
    }
  }
}
