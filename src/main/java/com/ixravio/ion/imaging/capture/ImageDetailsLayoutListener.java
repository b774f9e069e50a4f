/*
 * Runs the one-time setup of the image details dialog after its view has been laid out.
 */
package com.ixravio.ion.imaging.capture;

import android.view.View;
import android.view.ViewTreeObserver;

// class for setting up the dialog after it is laid out
class ImageDetailsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ImageDetailsDialogFragment fragment;
    final View view;

    public ImageDetailsLayoutListener(final ImageDetailsDialogFragment imageDetailsDialogFragment, final View view) {
        this.fragment = imageDetailsDialogFragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // cleanup the callback
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Because the listener is removed first, this runs only once even though global layout
        // fires again. A fragment with no activity is dismissed instead of set up; otherwise
        // content types are loaded before the save button state is updated.
        if (fragment.getActivity() == null) {
            fragment.dismiss();
            return;
        } else {
            ImageDetailsDialogFragment.loadContentTypes(fragment);
            fragment.updateSaveButtonState();
        }
    }
}
