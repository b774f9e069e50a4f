/*
 * Forwards a dialog button press, with its dialog and button index, to one of three static
 * AccessCodeActivity handlers, picked by the selector given at construction.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity activity;

  public AccessCodeDialogClickListener(final AccessCodeActivity activity, final int selector) {
    this.selector = selector;
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    case 0:
      AccessCodeActivity.retrySubmitFromError(activity, dialogInterface, which);
      return;
    case 1:
      AccessCodeActivity.finishAfterInvalidCode(activity, dialogInterface, which);
      return;
    // Every selector other than 0 or 1, negative ones included, ends through the
    // unsupported-region handler.
    default:
      AccessCodeActivity.finishAfterUnsupportedRegion(activity, dialogInterface, which);
    }
  }
}
