/*
 * Sends each press, with its dialog and button index, to one of two static AccessCodeActivity
 * handlers, picked by the selector set at construction.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons bound to the AccessCodeActivity whose code validation failed.
 */
public final class AccessCodeSecondDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity owner;

  public AccessCodeSecondDialogClickListener(final AccessCodeActivity accessCodeActivity, final int selector) {
    this.selector = selector;
    this.owner = accessCodeActivity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    // Selector 0 sets the flag to false before ending the activity through the dismiss handler.
    case 0:
      AccessCodeActivity.finishWithFailOnDismiss(owner, false, dialogInterface, which);
      return;
    // Every other selector resubmits through the retry handler.
    default:
      AccessCodeActivity.retrySubmitFromError(owner, dialogInterface, which);
    }
  }
}
