package com.ixlerel.dev739608.app921747;

import android.content.Context;

/**
 * Display settings of the app, read from its resources.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Whether grids adapt their column count to the width they get (bool use_adaptive_columns). */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width in pixels that a grid's base column count is designed for (dimen reference_width). */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
