package com.Velmevo.djhowyoulikethat;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What {@link ColumnGridLayoutManager} needs to know of the screen.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns the display's shorter side in pixels, the width the grid's cells are sized from.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side keeps cells the same size in either orientation: 1080x1920 gives 1080
        // both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns whether the column count may grow with the width: in landscape or on a large screen.
     */
    static boolean isAdjustable(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The mask keeps only the size bits. LARGE sorts below XLARGE, so >= includes both.
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
