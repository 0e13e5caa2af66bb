/*
 * Stand-in for the Android support library's GridLayoutManager, which Maven Central does not serve:
 * it keeps the span count and hands it on to the RecyclerView stand-in's GridView columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private RecyclerView recyclerView;
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unlike the library, a span count below 1 does not throw.
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.setNumColumns(spanCount);
        }
    }

    public int getSpanCount() {
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
        view.setNumColumns(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        recyclerView = null;
    }
}
