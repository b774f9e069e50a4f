/*
 * Tells DialogController that a dialog has been shown, using the callback for that dialog's kind
 * as chosen by the selector set at construction.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final int selector;

  public DialogShowListener(final int selector) {
    this.selector = selector;
  }

  @Override
  public final void onShow(final DialogInterface dialogInterface) {
    switch (selector) {
    case 0:
      DialogController.confirmationShown(dialogInterface);
      return;
    case 1:
      DialogController.progressShown(dialogInterface);
      return;
    case 2:
      DialogController.alertShown(dialogInterface);
      return;
    case 3:
      DialogController.progressMessageShown(dialogInterface);
      return;
    case 4:
      DialogController.fullScreenShown(dialogInterface);
      return;
    // Selectors other than 0 to 4 fall back to the alert callback, the same one selector 2 uses.
    default:
      DialogController.alertShown(dialogInterface);
    }
  }
}
