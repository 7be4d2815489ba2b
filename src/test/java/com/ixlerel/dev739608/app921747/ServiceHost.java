/*
 * Stands in for the system's service handling in Robolectric tests. Each service class gets one
 * lazily created controller, kept in a map. bindAppServices registers the real binders for the
 * app's bind intents, and runStarted then drains the queue of started services, delivering each
 * start to its controller. Robolectric records binds in that same queue, so the bind intents are
 * remembered and skipped there. settle alternates draining starts with idling.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which Android itself does on a device: one instance of each service, created
 * with its real class, answers the app's binds and receives every start the app asks for.
 */
class ServiceHost {
    /**
     * Keyed by class name, so every start and bind of one service class reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets the app's binds, to the audio service and to the cache service, reach their real binders. */
    void bindAppServices() {
        Context app = RuntimeEnvironment.getApplication();
        // Both intents are registered exactly as built here, and isBind later compares queued
        // starts with them.
        bindable(new Intent("com.ixlerel.dev739608.app921747.audio.action.START").setClass(app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(serviceClass(intent.getComponent()));
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Registers the binder the real service returns from onBind, so a bindService with this
        // intent is connected to it.
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // A component whose class is not on the test classpath fails the test instead of being
            // skipped.
            throw new AssertionError(e);
        }
    }

    /** Robolectric lists binds among the starts: a bind is no start. */
    private boolean isBind(Intent intent) {
        // filterEquals compares action, data, type, component, package and categories but ignores
        // extras.
        for (Intent bind : bindIntents) if (bind.filterEquals(intent)) return true;
        return false;
    }

    /** Delivers each start asked for so far, and those they ask for, to its service; returns their names. */
    List<String> runStarted() {
        List<String> ran = new ArrayList<>();
        Intent intent;
        // Idling first runs work already posted, which may request further starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is consumed as it is read, and starts requested while one is being handled are
        // picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (isBind(intent)) continue;
            Class<? extends Service> type = serviceClass(intent.getComponent());
            service(type);
            // Start ids count up from 1 within one call, so the third start delivered gets id 3,
            // and they begin at 1 again on the next call.
            services.get(type.getName()).withIntent(intent).startCommand(0, ran.size() + 1);
            ran.add(type.getSimpleName());
            // Idles after each start so that work the start posted runs before the next one is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /** Ends every service, as the end of the app's process does. */
    void destroy() {
        // Calls onDestroy on every service created so far; the map is not cleared.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /** Runs the services and the main looper until the app has settled, for about millis. */
    void settle(long millis) {
        // Works in 20 ms rounds: settle(1000) gives 50 rounds of draining starts and idling, and a
        // value of 0 or less does nothing.
        for (long t = 0; t < millis; t += 20) {
            runStarted();
            Broadcasts.idle(20);
        }
    }
}
