package com.ixravio.ion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixravio.ion.log.Logger;

import java.util.Collections;
import java.util.List;

/**
 * A View Pager subclass which implements peeking from the neighboring pages.
 */
public final class FractionalViewPager extends ViewPager {
    private static final String TAG = "FractionalViewPager";
    private final ViewPager.PageTransformer transformer = new BasicTransformer();
    private FractionalAdapter adapter;

    /**
     * Construct an instance with a context.
     * @param context the context to use
     */
    public FractionalViewPager(Context context) {
        super(context);
        init();
    }

    /**
     * Construct an instance with a context and attribute set.
     * @param context the context to use
     * @param attrs the attribute set to use
     */
    public FractionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(false, this.transformer);
        // Starts empty, so getCount is 0 until setPages is called.
        adapter = new FractionalAdapter(getContext(), Collections.<View>emptyList());
        // Calls the superclass, because the override below throws. This adapter stays for the
        // pager's lifetime and setPages only swaps its list.
        super.setAdapter(adapter);
    }

    /**
     * Get the transformer associated with the pager.
     * @param pager the pager to get the transformer from
     * @return the page transformer for this pager
     */
    public static ViewPager.PageTransformer getTransformer(FractionalViewPager pager) {
        return pager.transformer;
    }

    /**
     * Get the logging tag for this class.
     * @return tag
     */
    public static String getLogTag() {
        return TAG;
    }

    /**
     * Not supported; the content is set with {@link #setPages(List)}.
     * @param adapter ignored
     */
    @Override
    @Deprecated
    public void setAdapter(PagerAdapter adapter) {
        // This throws UnsupportedOperation because we will set the adapter interally.
        throw new UnsupportedOperationException(
                "The FractionalViewPager can not set a custom adapter. Use the setPages method to " +
                        "set the content."
        );
    }

    /**
     * Set the amount of space that should be shown to the left and right of the current page in
     * DPs. If no space should be reserved, then pass 0. By default, 16 DPs are reserved.
     *
     * @param dpSpace the number of DPs to reserve to the left and right of the current page
     */
    public void setNextPageVisibleSpace(int dpSpace) {
        // Notifying makes the pager query getPageWidth again with the new space.
        adapter.widthSubtractionDp = dpSpace;
        adapter.notifyDataSetChanged();
    }

    /**
     * Set the adapter views to be drawn into the pager.
     *
     * @param views to be laid out in the pager
     */
    public void setPages(List<View> views) {
        adapter.setPages(views);
    }

    /**
     * The page transformer that implements the paging effect.
     */
    public static class BasicTransformer implements ViewPager.PageTransformer {
        private static final float RestingOffscreenScaleDelta = 0.1f;
        private static final float frontPageOpacity = 1f;
        private static final float sidePageOpacity = 0.85f;

        @Override
        public void transformPage(View page, float position) {
            final float relativePosition = Math.abs(position);
            // The sign follows position, so the left branch adds and the right branch subtracts,
            // and both give 1 - 0.1 * |position|. At ±0.5 the scale is 0.95.
            final float scaleOffscreenOffset = RestingOffscreenScaleDelta * position;
            // Scaling about the vertical middle keeps shrunken side pages centred in height.
            page.setPivotY(page.getMeasuredHeight() / 2.0f);
            // Reset the visibility to the default; the off-screen branches below hide the page again.
            page.setVisibility(View.VISIBLE);
            if (position <= -1.0f) {
                // This page is fully off-screen to the left, big fat zero alpha and be hidden
                page.setAlpha(0f);
                page.setVisibility(View.INVISIBLE);
            } else if (position < 0) {
                // this is all of the stuff going on the left of the center
                page.setPivotX(page.getMeasuredWidth());
                // Alpha runs linearly from 1 at the centre to 0.85 at ±1. At -0.5: 0.85 + 0.15 *
                // 0.5 = 0.925.
                page.setAlpha(sidePageOpacity + (frontPageOpacity - sidePageOpacity) * (1 - relativePosition));
                page.setScaleX(1 + scaleOffscreenOffset);
                page.setScaleY(1 + scaleOffscreenOffset);
            } else if (position == 0) {
                // this is the center page; reset its translation, scale and alpha.
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
                page.setAlpha(frontPageOpacity);
            } else if (position <= 1) {
                // this is the right stuff and goes from 0 (center) to 1 (right-most);
                // pivot on the left edge, next to the center page
                page.setPivotX(0);
                page.setAlpha(sidePageOpacity + (frontPageOpacity - sidePageOpacity) * (1 - relativePosition));
                page.setScaleX(1 - scaleOffscreenOffset);
                page.setScaleY(1 - scaleOffscreenOffset);
            } else {
                // This page is fully off-screen to the right, big fat zero alpha and be hidden
                page.setAlpha(0f);
                page.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Fractional adapter that overrides the page width. */
    public class FractionalAdapter extends PagerAdapter {
        private List<View> pages;
        final float displayDensity;
        int widthSubtractionDp = 16;
        boolean isLaidOut = false;
        private final Context ctx;

        /**
         * Constructs an instance of the fractional adapter.
         *
         * @param ctx the context to use for creating views or styles
         * @param pages the pages of content for this adapter.
         */
        public FractionalAdapter(Context ctx, List<View> pages) {
            this.ctx = ctx;
            this.pages = pages;
            displayDensity = ctx.getResources().getDisplayMetrics().density;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the frame detaches the caller's page view, since a View can have only one
            // parent and instantiateItem adds the same instance again when the page returns.
            ViewGroup view = (ViewGroup) object;
            view.removeAllViews();
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // delegate to the View overload
            finishUpdate((View) container);
            // Runs once, after the first child has a measured height. Before layout, pages would
            // keep default scale and alpha until the first scroll. Nothing in this class clears
            // the flag.
            if (!isLaidOut) {
                // see if we have any children and if so, are they laid out
                if (container.getChildCount() > 0 && container.getChildAt(0).getMeasuredHeight() > 0) {
                    // we have laid out views! set the flag and then iterate to set them
                    isLaidOut = true;
                    // apply the page transformer to the initial layout
                    for (int i = 0, cnt = container.getChildCount(); i < cnt; i++) {
                        View pageView = container.getChildAt(i);
                        // The child index stands in for the page position, so child 0 gets the
                        // centre state, child 1 the resting right-neighbour state, and any later
                        // child is hidden.
                        FractionalViewPager.getTransformer(FractionalViewPager.this).transformPage(pageView, i);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public float getPageWidth(int position) {
            // if we have only one item, just return unity, otherwise, subtract widthSubtractionDp
            if (pages.size() <= 1) {
                // A lone page fills the pager, since there is no neighbour to peek at.
                return 1f;
            } else {
                // whichever is higher, the measured width or the width
                final float width = Math.max(FractionalViewPager.this.getMeasuredWidth(), FractionalViewPager.this.getWidth());
                // Example: width 1080 px, density 3, 16 dp gives 48 px, so (1080 - 48) / 1080 ≈
                // 0.956 of the pager per page, leaving the neighbour's edge visible.
                return (width - (widthSubtractionDp * displayDensity)) / width;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // wrap each "page" in a frame layout
            FrameLayout frame = new FrameLayout(ctx);
            container.addView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The caller's own View instance is added, not a copy; it must have no parent here,
            // which destroyItem ensures for views this adapter placed.
            frame.addView(pages.get(position), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            Logger.v(getLogTag(), "instantiated view #" + position);
            return frame;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the frame itself as the key object.
            return view == object;
        }

        public void setPages(List<View> pages) {
            this.pages = pages;
            notifyDataSetChanged();
        }
    }

}
