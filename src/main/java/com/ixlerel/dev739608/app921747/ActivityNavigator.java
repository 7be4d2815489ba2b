/*
 * Gives every screen one static way to start another activity; start passes the intent unchanged
 * to the calling activity.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from one another.
 */
public final class ActivityNavigator {
    private ActivityNavigator() {
    }

    public static void start(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
