/*
 * Dispatches a click to one of three IonActivity subclasses, casting the stored activity to the
 * type the selector implies; a mismatched activity throws ClassCastException.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
  public final int selector;
  public final IonActivity activity;

  public ActivityClickListener(final int selector, final IonActivity activity) {
    this.selector = selector;
    this.activity = activity;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      ((GettingStartedActivity) activity).onEnterButtonClick(view);
      return;
    case 1:
      ((HomeActivity) activity).onLogoutButtonClick(view);
      return;
    // Any other selector needs a PermissionActivity.
    default:
      ((PermissionActivity) activity).openAppSettings(view);
    }
  }
}
