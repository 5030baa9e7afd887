package com.torvalin.djlilyalanwalker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it keeps a weak reference to the service that returned it.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Object> serviceReference;

    public ServiceBinder(Object service) {
        serviceReference = new WeakReference<>(service);
    }
}
