/*
 * A Binder that carries a weak reference to the service it was made for.
 */
package com.mivorio.dev459376.app963635;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so a bound client does not keep the service alive; get() returns null once the
        // service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
