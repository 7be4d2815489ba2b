/*
 * Keeps a static reference to the single application object, set in onCreate; getInstance returns
 * null before that runs.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Application;

/**
 * The application object, reachable from code that has no context of its own.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
