/*
 * Carries only a weak reference, so serviceRef.get() returns null once the service has been
 * collected, and callers must check for that.
 */
package com.ixlerel.dev739608.app921747;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. Weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
