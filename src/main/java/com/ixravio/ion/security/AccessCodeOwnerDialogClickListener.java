package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Dialog buttons bound to an AccessCodeActivity$1 owner. The selector picks one of three handlers.
 */
public final class AccessCodeOwnerDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final AccessCodeActivity$1 owner;

  public AccessCodeOwnerDialogClickListener(final AccessCodeActivity$1 accessCodeActivity$1, final int n) {
    this.selector = n;
    this.owner = accessCodeActivity$1;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    switch (selector) {
    case 0:
      AccessCodeActivity$1.finishAfterRegionError(owner, dialogInterface, n);
      return;
    case 1:
      AccessCodeActivity$1.retryAfterRegionError(owner, dialogInterface, n);
      return;
    // Any selector other than 0 or 1 finishes after a region mismatch.
    default:
      AccessCodeActivity$1.finishAfterRegionMismatch(owner, dialogInterface, n);
    }
  }
}
