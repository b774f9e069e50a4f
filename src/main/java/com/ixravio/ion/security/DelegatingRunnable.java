/*
 * Runs one of three static actions chosen by the selector; selector 2 does nothing, and neither
 * does any value outside 0 to 2, since the switch has no default.
 */
package com.ixravio.ion.security;

public final class DelegatingRunnable implements Runnable {
  public final int selector;

  public DelegatingRunnable(final int selector) {
    this.selector = selector;
  }

  private final void noOp() {
  }

  @Override
  public final void run() {
    switch (selector) {
    case 0:
      SSOActivityTransmitter.sendUserActivity();
      return;
    case 1:
      SSOAuthnStateTracker.refreshSessionStatus();
      return;
    case 2:
      noOp();
    }
  }
}
