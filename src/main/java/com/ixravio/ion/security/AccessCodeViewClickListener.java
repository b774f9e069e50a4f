/*
 * Turns a view click on the access-code screen into a call to one of two static AccessCodeActivity
 * methods, passing the bound activity and the clicked view.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class AccessCodeViewClickListener implements View.OnClickListener {
  public final int selector;
  public final AccessCodeActivity activity;

  public AccessCodeViewClickListener(final AccessCodeActivity activity, final int selector) {
    this.selector = selector;
    this.activity = activity;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      AccessCodeActivity.openAccessRequest(activity, view);
      return;
    // Any non-zero selector submits.
    default:
      AccessCodeActivity.onSubmitButtonClicked(activity, view);
    }
  }
}
