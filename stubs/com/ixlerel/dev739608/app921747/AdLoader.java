// Stand-in for the ad service: a plain replacement that loads no ad and shows nothing.
package com.ixlerel.dev739608.app921747;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConstants.AdPlacement placement) {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
