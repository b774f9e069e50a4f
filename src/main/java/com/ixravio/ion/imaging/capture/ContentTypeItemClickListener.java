/*
 * Re-evaluates the fragment's save button whenever an item is clicked in the list it is attached
 * to; the clicked position and id are ignored.
 */
package com.ixravio.ion.imaging.capture;

import android.view.View;
import android.widget.AdapterView;

class ContentTypeItemClickListener implements AdapterView.OnItemClickListener {
    final ImageDetailsDialogFragment fragment;

    public ContentTypeItemClickListener(final ImageDetailsDialogFragment imageDetailsDialogFragment) {
        this.fragment = imageDetailsDialogFragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position,
                            final long id) {
        fragment.updateSaveButtonState();
    }
}
