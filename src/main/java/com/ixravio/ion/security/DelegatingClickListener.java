/*
 * Wraps another click listener and, on each click, hands it and the view to the logout dialog's
 * continue handler for selector 0 or its cancel handler for any other.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
  public final int selector;
  public final View.OnClickListener delegate;

  public DelegatingClickListener(final View.OnClickListener onClickListener, final int selector) {
    this.selector = selector;
    this.delegate = onClickListener;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      SSOLogoutActionDialog.onContinueClick(delegate, view);
      return;
    default:
      SSOLogoutActionDialog.onCancelClick(delegate, view);
    }
  }
}
