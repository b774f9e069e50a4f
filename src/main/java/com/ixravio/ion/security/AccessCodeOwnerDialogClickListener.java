/*
 * Hands each press, with the pressed dialog and button index, to a static AccessCodeActivity
 * handler, along with the activity stored at construction.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons bound to the AccessCodeActivity whose region look-up failed. The selector picks one of three handlers.
 */
public final class AccessCodeOwnerDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity owner;

  public AccessCodeOwnerDialogClickListener(final AccessCodeActivity accessCodeActivity, final int selector) {
    this.selector = selector;
    this.owner = accessCodeActivity;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    // Selector 0 always passes false as the flag, unlike AccessCodeFlagDialogClickListener, which
    // carries its own value.
    case 0:
      AccessCodeActivity.finishWithFailOnDismiss(owner, false, dialogInterface, which);
      return;
    case 1:
      AccessCodeActivity.retrySubmitFromError(owner, dialogInterface, which);
      return;
    // Any selector other than 0 or 1 takes the unsupported-region path.
    default:
      AccessCodeActivity.finishAfterUnsupportedRegion(owner, dialogInterface, which);
    }
  }
}
