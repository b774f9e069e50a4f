/*
 * Watches a view's layout changes and compares the old and new bounds. Only when the width or the
 * height differs does it call the preview view's b() and then a(true).
 */
package app.view;

import android.view.View;

import androidx.camera.view.PreviewView;

/**
 * Слушатель изменения размера вью.
 */
public final class PreviewLayoutListener implements View.OnLayoutChangeListener {

    public final PreviewView previewView;

    public PreviewLayoutListener(final PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public void onLayoutChange(
        final View view,
        final int left,
        final int top,
        final int right,
        final int bottom,
        final int oldLeft,
        final int oldTop,
        final int oldRight,
        final int oldBottom
    ) {
        final int ignored = PreviewView.p;
        // Each size is an edge difference; for example, left 0 and right 1080 give a width of
        // 1080.
        final int previousWidth = oldRight - oldLeft;
        final int currentWidth = right - left;
        final int previousHeight = oldBottom - oldTop;
        final int currentHeight = bottom - top;
        // Only size counts. A pure move, such as left 0 to 10 with right 100 to 110, keeps the
        // width at 100 and triggers nothing.
        final boolean layoutSizeChanged =
            currentWidth != previousWidth || currentHeight != previousHeight;
        if (layoutSizeChanged) {
            // b() runs before a(true), and neither runs when the size is unchanged.
            previewView.b();
            previewView.a(true);
        }
    }
}
