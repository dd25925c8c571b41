package com.calvotro.edsheeran;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Chooses the span count of a GridLayoutManager from the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);

    /**
     * Fires after the next layout, once the width is known, and removes itself so it runs only
     * once per registration.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Update the span count of our parent RecyclerView
            // Before Jelly Bean only removeGlobalOnLayoutListener exists; it was renamed in that
            // release.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // spanCount holds the minimum; the count calculated from it is set past the override
            // that would store it, so it does not become the next minimum.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this
                    .calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks, from the given span count upwards, the span count whose item width on the
     * RecyclerView comes closest to the item width of the given span count across the screen.
     *
     * @return the span count to use
     */
    protected final int calculateSpanCount(int minimumSpanCount) {
        // The result is never below minimumSpanCount, which must be at least 1 on large screens to
        // avoid division by zero. Example: screen 1000 px, view 1600 px, minimum 2, reference 500.
        // Spans 2, 3 and 4 give widths 800, 533 and 400, with deltas 300, 33 and 100. The loop
        // stops at 4 and picks 3.
        int result = minimumSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {

            // The width is not known yet; recompute once the view has been laid out.
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver obs = recyclerView.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

                return result;
            }

            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                final int recyclerViewWidthPx = recyclerView.getWidth();
                final int screenWidthPx = ScreenUtils.getScreenWidthPx(context);
                // The item width when the minimum span count fills the screen width.
                final int referenceItemWidthPx = screenWidthPx / minimumSpanCount;

                int currSpanCount;
                int currItemWidthPx;
                int currItemDeltaPx;
                int prevItemDeltaPx = Integer.MAX_VALUE;
                int minDeltaSpanCount = minimumSpanCount;
                int minDeltaPx = Integer.MAX_VALUE;
                // Try up to nine span counts; stop once the difference grows again.
                for (int i = 0; i < 9; i++) {
                    currSpanCount = minimumSpanCount + i;
                    currItemWidthPx = recyclerViewWidthPx / currSpanCount;
                    currItemDeltaPx = Math.abs(currItemWidthPx - referenceItemWidthPx);
                    if (currItemDeltaPx < minDeltaPx) {
                        minDeltaPx = currItemDeltaPx;
                        minDeltaSpanCount = currSpanCount;
                    } else if (currItemDeltaPx > prevItemDeltaPx) {
                        break;
                    }
                    prevItemDeltaPx = currItemDeltaPx;
                }

                result = minDeltaSpanCount;
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so the manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detaching, calculateSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A span count set from outside becomes the minimum for later recalculations.
        this.spanCount = spanCount;
    }

}
