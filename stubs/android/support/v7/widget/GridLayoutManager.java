package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the Android support library's GridLayoutManager: its span count becomes the
 * columns of the RecyclerView stand-in.
 */
public class GridLayoutManager {
    /**
     * Unlike the library, accepts a span count below one.
     */
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }
}
