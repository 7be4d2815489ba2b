/*
 * Broadcast receiver whose onReceive has an empty body, so every broadcast delivered to it is
 * accepted and ignored.
 */
package com.ixlerel.dev739608.app921747;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
