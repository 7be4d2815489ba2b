/*
 * Collects the app's local broadcasts for chosen actions in arrival order and offers looper-driven
 * waits for tests that need them. Each new instance replaces the process-wide
 * LocalBroadcastManager, so receivers from an earlier test cannot keep adding to a new list. The
 * wait methods run the main looper themselves, because local broadcasts are delivered there.
 */
package com.ixlerel.dev739608.app921747;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records the app's local broadcasts of the given actions, and waits for them. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Tests read this directly and clear it when they want await to skip earlier matches.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        // the manager is a process-wide singleton: drop the one of an earlier test and its receivers
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast whose action ends with suffix arrives. */
    Intent await(String suffix) {
        // The loop gives up after 1000 rounds of about 10 ms each, roughly 10 s, and then fails
        // with every intent received so far.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = find(suffix);
            if (found != null) return found;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("no broadcast " + suffix + " in " + received);
        return null;
    }

    Intent find(String suffix) {
        // Returns the first match in arrival order, not the latest one.
        for (Intent intent : received) if (intent.getAction().endsWith(suffix)) return intent;
        return null;
    }

    /**
     * Runs one looper pass per 10 ms, rounding up: 20 gives two passes and 25 gives three.
     */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
