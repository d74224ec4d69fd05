/*
 * Wraps a service in a Binder for local binding; a client calls serviceRef.get() and must handle
 * null once the service has been collected.
 */
package com.mivorio.dev27966.app213458;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
