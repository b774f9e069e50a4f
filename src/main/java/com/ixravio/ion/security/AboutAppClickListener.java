/*
 * Routes a click on the about screen to one of three LegalDocsActivity pages, passing the stored
 * activity; the selector set at construction picks the page.
 */
package com.ixravio.ion.security;

import android.view.View;

public final class AboutAppClickListener implements View.OnClickListener {
  public final int selector;
  public final AboutAppActivity activity;

  public AboutAppClickListener(final AboutAppActivity activity, final int selector) {
    this.selector = selector;
    this.activity = activity;
  }

  @Override
  public final void onClick(final View view) {
    switch (selector) {
    case 0:
      LegalDocsActivity.showLicenseAgreement(activity);
      return;
    case 1:
      LegalDocsActivity.showAcknowledgements(activity);
      return;
    // Any selector other than 0 or 1 shows the patents page.
    default:
      LegalDocsActivity.showPatents(activity);
      return;
    }
  }
}
