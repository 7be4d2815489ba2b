/*
 * Reads fixed values from the app's resources through the given context: an integer id, the
 * theme's primary colour via DisplayUtils, and the app name string.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;

/**
 * Settings of the app as it was configured, read from its resources.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static int getConfigId(Context context) {
        // Throws Resources.NotFoundException if the integer resource is missing.
        return context.getResources().getInteger(R.integer.config_id);
    }

    /** The app's primary colour. */
    public static int getThemeColor(Context context) {
        return DisplayUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    /** The app's name, as shared in texts. */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
