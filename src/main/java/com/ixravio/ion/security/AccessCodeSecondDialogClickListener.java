package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons bound to an AccessCodeActivity$2 owner.
 */
public final class AccessCodeSecondDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity$2 owner;

  public AccessCodeSecondDialogClickListener(final AccessCodeActivity$2 accessCodeActivity$2, final int n) {
    this.selector = n;
    this.owner = accessCodeActivity$2;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    switch (selector) {
    case 0:
      AccessCodeActivity$2.finishAfterValidationError(owner, dialogInterface, n);
      return;
    // Any selector other than 0 retries validation. Only 0 finishes.
    default:
      AccessCodeActivity$2.retryAccessCodeValidation(owner, dialogInterface, n);
    }
  }
}
