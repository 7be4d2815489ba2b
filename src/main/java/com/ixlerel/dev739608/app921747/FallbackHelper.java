/*
 * Tells callers that photos go through the "set as" chooser and gives them a fallback. The
 * fallback opens the system wallpaper picker, and callers can check whether the device has an
 * activity for it.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Activity;
import android.content.Intent;

/**
 * The way to set a wallpaper when no app takes the "set as" chooser: the system's wallpaper
 * picker.
 */
public final class FallbackHelper {
    private FallbackHelper() {
    }

    /** Photos are handed to the "set as" chooser rather than set directly. */
    public static boolean useChooser() {
        return true;
    }

    /** Whether an activity answers the system's wallpaper picker intent. */
    public static boolean isAvailable() {
        AndromoApplication app = AndromoApplication.getInstance();
        // resolveActivity returns null when no installed activity handles ACTION_SET_WALLPAPER.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(app.getPackageManager()) != null;
    }

    public static void show(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // The intent is wrapped in a chooser with the app's title, so the user picks among the
        // activities that handle it.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.set_as_chooser_title)));
    }
}
