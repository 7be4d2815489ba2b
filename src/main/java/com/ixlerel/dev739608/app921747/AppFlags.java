/*
 * Reads switches through the application singleton, so calls must come after
 * AndromoApplication.onCreate has set it.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Feature switches of the app, read from its resources.
 */
public final class AppFlags {
    private AppFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return AndromoApplication.getInstance().getResources().getBoolean(R.bool.wallpaper_disabled);
    }
}
