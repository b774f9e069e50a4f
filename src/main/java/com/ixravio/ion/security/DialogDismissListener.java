/*
 * Reports a dialog's dismissal to the matching DialogController callback, with the selector naming
 * the dialog kind: 0 progress, 1 progress with message, anything else full screen.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
  public final int selector;

  public DialogDismissListener(final int selector) {
    this.selector = selector;
  }

  @Override
  public final void onDismiss(final DialogInterface dialogInterface) {
    switch (selector) {
    case 0:
      DialogController.progressDismissed(dialogInterface);
      return;
    case 1:
      DialogController.progressMessageDismissed(dialogInterface);
      return;
    default:
      DialogController.fullScreenDismissed(dialogInterface);
    }
  }
}
