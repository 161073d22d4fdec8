package com.lorneza.marionjola;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so every holder has
        // to expect null.
        serviceRef = new WeakReference<T>(service);
    }
}
