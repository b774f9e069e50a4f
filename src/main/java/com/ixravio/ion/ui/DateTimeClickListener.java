/*
 * Routes a view click to one of two static DateTimeFragment handlers, passing the stored fragment
 * and the clicked view.
 */
package com.ixravio.ion.ui;

import android.view.View;

public final class DateTimeClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final DateTimeFragment fragment;

    public DateTimeClickListener(DateTimeFragment fragment, int variant) {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (variant) {
            case 0:
                DateTimeFragment.onDateViewClicked(fragment, view);
                break;
            // Any variant other than 0, including negative values, takes the time-handler path, so
            // only 0 selects the date handler.
            default:
                DateTimeFragment.onTimeViewClicked(fragment, view);
                break;
        }
    }
}
