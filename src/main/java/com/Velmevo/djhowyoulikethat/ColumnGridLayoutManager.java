package com.Velmevo.djhowyoulikethat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@code ColumnGridLayoutManager} is a {@link GridLayoutManager} that automatically
 * sets the span count according to the width available and the column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive; it is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * This mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor; recalculations start from it.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Create the weak reference to the recycler view
        this.recyclerViewRef = new WeakReference<>(view);

        // On attach the width is often still 0, so the calculation may only register a layout
        // listener and give the initial count until then.
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Calculates the most appropriate span count for the specified recycler
     * view, taking into account the width of the recycler view and of the
     * cells.
     *
     * @param desiredSpanCount the desired span count.
     * @return the most appropriate span count for the specified recycler
     * view, taking into account the width of the recycler view and of the
     * cells.
     */
    protected final int calculateSpanCount(int desiredSpanCount) {
        // IF the specified recycler view is null, cancel the width update
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view, the desired count is returned unchanged.
        if (recyclerView == null) {
            return desiredSpanCount;
        }

        // IF the width of the specified recycler view has not yet been calculated
        if (recyclerView.getWidth() == 0) {
            // Defer the width update
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            // IF the width is known, calculate the most appropriate span count for the specified recycler view

            // Get the context
            Context context = recyclerView.getContext();

            // IF the span count can be adjusted
            if (ScreenUtils.isAdjustable(context)) {
                // Set the span count according to the width of the recycler view.
                int recyclerViewWidth = recyclerView.getWidth();

                // Calculate the desired cell size
                int cellWidth = ScreenUtils.getReferenceWidth(context) / desiredSpanCount;

                // Find the span count that gives a cell width that is most similar to the desired cell size.
                int smallestCellDiff = Integer.MAX_VALUE;
                int selectedSpanCount = desiredSpanCount;
                int previousWidthDiff = Integer.MAX_VALUE;
                // Only counts from desired to desired+8 are tried, so the result is never below
                // the desired count. For example, a width of 1000 with a target of 400 tries 3
                // (333, diff 67) and then 4 (250, diff 150, which is worse), then stops and keeps
                // 3.
                for (int i = 0; i < 9; i++) {
                    int spanCount = desiredSpanCount + i;

                    // Calculate the cell width corresponding to the current span count
                    int currentCellWidth = recyclerViewWidth / spanCount;

                    // Calculate the absolute difference between the current cell width and the desired cell size
                    int currentWidthDiff;
                    currentWidthDiff = Math.abs(currentCellWidth - cellWidth);

                    // IF the cell width is closer than the previous min, use the argument
                    if (currentWidthDiff < smallestCellDiff) {
                        // Replace the smallest cell width difference by the current one
                        smallestCellDiff = currentWidthDiff;

                        // Store the currently selected span count
                        selectedSpanCount = spanCount;
                    }
                    // IF the cell width difference is bigger than the previous difference, exit the loop.
                    else if (currentWidthDiff > previousWidthDiff) {
                        break;
                    }
                    previousWidthDiff = currentWidthDiff;
                }
                return selectedSpanCount;
            } else {
                recyclerView.getWidth();
            }
        }

        return desiredSpanCount;
    }

    /**
     * {@code SpanCountUpdater} is an {@link ViewTreeObserver.OnGlobalLayoutListener} that listens to
     * the event when the width of a view has been calculated, and sets the most appropriate
     * span count for a grid displayed in the view.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Creates a {@code SpanCountUpdater}
         *
         * @param recyclerView the {@link RecyclerView} whose span count must be
         *                     updated once its width becomes known.
         * @see #onGlobalLayout()
         */
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Called when the width of a view has been calculated. Then, sets
         * the most appropriate span count for the grid.
         */
        @Override
        public final void onGlobalLayout() {
            // The listener keeps a strong reference to the view until it runs and removes itself.
            View viewToUpdate = this.recyclerView;

            // Clear the listener to avoid multiple attempts to set the span count.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewToUpdate.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                viewToUpdate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Try out the best span count
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // If the width is still 0 here, calculateSpanCount registers a new updater, so the
            // work is retried after the next layout.
            gridLayoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}
