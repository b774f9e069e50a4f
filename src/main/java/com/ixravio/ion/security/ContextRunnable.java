/*
 * Runs one of two context-bound actions later, casting the stored ContextWrapper to the
 * application class for selector 0 or to SSOSessionEndActivity for any other; the wrong type
 * throws ClassCastException.
 */
package com.ixravio.ion.security;

import android.content.ContextWrapper;

public final class ContextRunnable implements Runnable {
  public final int selector;
  public final ContextWrapper context;

  public ContextRunnable(final ContextWrapper contextWrapper, final int selector) {
    this.selector = selector;
    this.context = contextWrapper;
  }

  @Override
  public final void run() {
    switch (selector) {
    case 0:
      ((IonAuthnApplication) context).storeAccessToken();
      return;
    default:
      SSOSessionEndActivity.finishSessionFor((SSOSessionEndActivity) context);
    }
  }
}
