/*
 * Forwards a button press on one of the SSO login activity's dialogs to the matching static
 * handler, with the stored activity, the dialog and the button index; the selector fixed at
 * construction picks among six handlers.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class SSOLoginDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final SSOLoginActivity activity;

  public SSOLoginDialogClickListener(final SSOLoginActivity ssoLoginActivity, final int selector) {
    this.selector = selector;
    this.activity = ssoLoginActivity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    case 0:
      SSOLoginActivity.logoutFromInvalidConfigDialog(activity, dialogInterface, which);
      return;
    case 1:
      SSOLoginActivity.retryLoginFromErrorDialog(activity, dialogInterface, which);
      return;
    case 2:
      SSOLoginActivity.cancelFromLoginErrorDialog(activity, dialogInterface, which);
      return;
    case 3:
      SSOLoginActivity.returnFromNoTenantDialog(activity, dialogInterface, which);
      return;
    case 4:
      SSOLoginActivity.retryFromServerErrorDialog(activity, dialogInterface, which);
      return;
    // Selectors of 5 and above, and negative ones, log out from the server error dialog.
    default:
      SSOLoginActivity.logoutFromServerErrorDialog(activity, dialogInterface, which);
    }
  }
}
