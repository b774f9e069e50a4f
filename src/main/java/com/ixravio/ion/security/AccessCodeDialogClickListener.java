package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons for AccessCodeActivity. The selector is fixed at construction and picks the
 * handler.
 */
public final class AccessCodeDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity activity;

  public AccessCodeDialogClickListener(final AccessCodeActivity activity, final int n) {
    this.selector = n;
    this.activity = activity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    switch (selector) {
    case 0:
      AccessCodeActivity.retrySubmitFromError(activity, dialogInterface, n);
      return;
    case 1:
      AccessCodeActivity.finishAfterInvalidCode(activity, dialogInterface, n);
      return;
    // Every selector other than 0 or 1 finishes after an unsupported region.
    default:
      AccessCodeActivity.finishAfterUnsupportedRegion(activity, dialogInterface, n);
    }
  }
}
