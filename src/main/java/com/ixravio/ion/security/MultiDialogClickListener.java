package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.ixravio.ion.webview.IonWebViewClient;

/**
 * A single dialog click listener whose fixed selector picks one of six static handlers. Selectors 0
 * and 1 are the retry and cancel buttons of the access code's unprocessable-entity error, which both
 * only dismiss it.
 */
public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;

  public MultiDialogClickListener(final int selector) {
    this.selector = selector;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    case 0:
      AccessCodeActivity.dismissUnprocessableEntityRetry(dialogInterface, which);
      return;
    case 1:
      AccessCodeActivity.dismissUnprocessableEntityRetry(dialogInterface, which);
      return;
    case 2:
      IonCommonResponseHandler.retryNotConnectedOnClick(dialogInterface, which);
      return;
    case 3:
      IonCommonResponseHandler.retryFailedOnClick(dialogInterface, which);
      return;
    case 4:
      SSOAuthenticationManager.onLogoutDialogClick(dialogInterface, which);
      return;
    case 5:
      PinEntryFragment.onLogoutCancelled(dialogInterface, which);
      return;
    // Any selector outside 0 to 5 goes to IonWebViewClient.onDialogCleanupClick.
    default:
      IonWebViewClient.onDialogCleanupClick(dialogInterface, which);
    }
  }
}
