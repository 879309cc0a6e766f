/*
 * Lets a bound client reach the service object; the weak reference does not keep the service
 * alive, so get() may return null.
 */
package com.mivorio.dev614192.app737400;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to clients of a local service; the service is read from serviceReference. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
