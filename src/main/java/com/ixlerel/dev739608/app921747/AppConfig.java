package com.ixlerel.dev739608.app921747;

import android.content.Context;

/**
 * Settings of the app as it was configured, read from its resources.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static int getConfigId(Context context) {
        return context.getResources().getInteger(R.integer.config_id);
    }
}
