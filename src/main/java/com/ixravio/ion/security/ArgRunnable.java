/*
 * Holds a target and a text so that a later run can pass the text on; the selector decides the
 * target's type and which call is made.
 */
package com.ixravio.ion.security;

import android.text.Spanned;

public final class ArgRunnable implements Runnable {
  public final int selector;
  public final Object target;
  public final CharSequence text;

  public ArgRunnable(final CharSequence charSequence, final Object target, final int selector) {
    this.selector = selector;
    this.target = target;
    this.text = charSequence;
  }

  @Override
  public final void run() {
    // Target and text must match this selector's casts, or run throws ClassCastException.
    switch (selector) {
    case 0:
      ((LegalDocsActivity.LoadHTMLTask) target).onPostExecute((Spanned) text);
      return;
    default:
      SSOLoginManager.openLoginPage((IonActivity) target, (String) text);
    }
  }
}
