/*
 * Keeps the VolleyError behind a dialog so that a button press can hand it, with the dialog and
 * button index, to the common handler's not-connected or failed ignore callback.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.android.volley.VolleyError;

public final class VolleyErrorDialogClickListener implements DialogInterface.OnClickListener {
  public final int selector;
  public final VolleyError error;

  public VolleyErrorDialogClickListener(final VolleyError volleyError, final int selector) {
    this.selector = selector;
    this.error = volleyError;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    switch (selector) {
    case 0:
      IonCommonResponseHandler.ignoreNotConnectedOnClick(error, dialogInterface, which);
      return;
    // Any non-zero selector uses the failed callback.
    default:
      IonCommonResponseHandler.ignoreFailedOnClick(error, dialogInterface, which);
    }
  }
}
