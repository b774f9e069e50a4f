/*
 * Routes clicks from several screens through one listener type: the integer selector fixed at
 * construction picks which static handler receives the stored target and the clicked view. Each
 * case casts the target to the type that handler expects, so selector and target must be created
 * as a matching pair.
 */
package com.ixravio.ion.error;

import android.view.View;

import com.ixravio.ion.imaging.capture.CameraFragment;
import com.ixravio.ion.imaging.capture.CameraXFragment;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;

import java.lang.ref.WeakReference;

/**
 * Click listener that delegates to a handler on the given target object, chosen by the selector.
 */
public final class OnClickDispatcher implements View.OnClickListener {
  public final int selector;
  public final Object target;

  public OnClickDispatcher(int selector, Object target) {
    this.selector = selector;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (this.selector) {
      case 0: {
        IonErrorFragment.handleClick((IonErrorFragment) this.target, view);
        break;
      }
      case 1: {
        CameraFragment.handleClick((CameraFragment) this.target, view);
        break;
      }
      case 2: {
        CameraXFragment.handleClick((CameraXFragment) this.target, view);
        break;
      }
      case 3: {
        BiometricCreateWizardActivity.onBiometricEnrollClick((BiometricCreateWizardActivity) this.target, view);
        break;
      }
      default: {
        // Every selector outside 0 to 3, negatives included, lands here, and the target must then
        // be a WeakReference rather than the activity itself.
        BiometricCreateWizardActivity.openHelpUrl((WeakReference) this.target, view);
        break;
      }
    }
  }
}
