/*
 * Receives both the success and the error callbacks of one Volley request, and routes each, with
 * the bound activity and dialog listener, either to the common response handler or to the version
 * checker.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;

public final class IonResponseListener implements Response.Listener, Response.ErrorListener {
  public final int selector;
  public final IonActivity activity;
  public final DialogInterface.OnClickListener listener;

  public IonResponseListener(final IonActivity ionActivity, final DialogInterface.OnClickListener onClickListener, final int selector) {
    this.selector = selector;
    this.activity = ionActivity;
    this.listener = onClickListener;
  }

  @Override
  public void onErrorResponse(final VolleyError volleyError) {
    // Selector 1 sends the error to the common handler, which needs the listener to be a
    // DialogActionListener; every other selector goes to the version checker.
    switch (selector) {
    case 1: {
      IonCommonResponseHandler.showVersionFailed(activity, (DialogActionListener) listener, volleyError);
      return;
    }
    default: {
      VersionChecker.onVersionError(activity, listener, volleyError);
    }
    }
  }

  @Override
  public void onResponse(final Object response) {
    // The cast comes before the switch, so a response that is not a CernResponse throws for every
    // selector.
    final CernResponse cernResponse = (CernResponse) response;
    switch (selector) {
    case 0: {
      IonCommonResponseHandler.showVersionSucceeded(activity, (DialogActionListener) listener, cernResponse);
      return;
    }
    default: {
      VersionChecker.onVersionResponse(activity, listener, cernResponse);
    }
    }
  }
}
