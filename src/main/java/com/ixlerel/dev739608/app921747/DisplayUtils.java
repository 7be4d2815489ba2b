/*
 * Reads the app's grid settings from its resources and resolves theme attributes into colours,
 * style ids and derived themes.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Display settings of the app, read from its resources.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Whether grids adapt their column count to the width they get (bool use_adaptive_columns). */
    public static boolean useAdaptiveColumns(Context context) {
        // Reads a resource value, so it can differ by configuration, such as screen size or
        // orientation.
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width in pixels that a grid's base column count is designed for (dimen reference_width). */
    public static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }

    /** The colour a theme attribute of the context names. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another resource is followed through
        // to its final value.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The style a theme attribute of the context names, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme does not define the attribute, and 0 is
        // returned in that case.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme of the context with the given style applied. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // Starts from a new theme that copies the context's theme, so applying the style leaves
        // the context's own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so attributes in the style replace values the copied theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The primary text colour of a theme. */
    public static int getTextColor(Resources.Theme theme) {
        // Passes 0 as the fallback, so a theme without a primary text colour gives 0.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a theme, or defaultColor when it has none. */
    public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // Asks for just the one attribute, so its value sits at index 0 of the array.
        android.content.res.TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // The TypedArray is recycled in finally, so it is returned to the pool even if reading
            // the colour throws.
            values.recycle();
        }
    }
}
