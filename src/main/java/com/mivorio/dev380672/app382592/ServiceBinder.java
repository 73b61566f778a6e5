/*
 * Lets a bound client reach its local service. The weak reference does not keep the service alive,
 * so serviceRef.get() can return null.
 */
package com.mivorio.dev380672.app382592;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; serviceRef leads back to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
