package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons for SSOLoginActivity error and config dialogs. The selector picks one of six
 * handlers.
 */
public final class SSOLoginDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final SSOLoginActivity activity;

  public SSOLoginDialogClickListener(final SSOLoginActivity ssoLoginActivity, final int n) {
    this.selector = n;
    this.activity = ssoLoginActivity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    switch (selector) {
    case 0:
      SSOLoginActivity.logoutFromInvalidConfigDialog(activity, dialogInterface, n);
      return;
    case 1:
      SSOLoginActivity.retryLoginFromErrorDialog(activity, dialogInterface, n);
      return;
    case 2:
      SSOLoginActivity.cancelFromLoginErrorDialog(activity, dialogInterface, n);
      return;
    case 3:
      SSOLoginActivity.returnFromNoTenantDialog(activity, dialogInterface, n);
      return;
    case 4:
      SSOLoginActivity.retryFromServerErrorDialog(activity, dialogInterface, n);
      return;
    // Any selector outside 0 to 4 logs out from the server error dialog.
    default:
      SSOLoginActivity.logoutFromServerErrorDialog(activity, dialogInterface, n);
    }
  }
}
