/*
 * Works like the other access-code dialog listeners, but also carries a boolean fixed at
 * construction, which it passes unchanged to whichever AccessCodeActivity handler the selector
 * picks.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeFlagDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity activity;
  public final boolean flag;

  public AccessCodeFlagDialogClickListener(final AccessCodeActivity activity, final boolean flag, final int selector) {
    this.selector = selector;
    this.activity = activity;
    this.flag = flag;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    case 0:
      AccessCodeActivity.finishWithFailOnDismiss(activity, flag, dialogInterface, which);
      return;
    // Any selector other than 0 resets through the error handler.
    default:
      AccessCodeActivity.resetOnErrorFromDialog(activity, flag, dialogInterface, which);
    }
  }
}
