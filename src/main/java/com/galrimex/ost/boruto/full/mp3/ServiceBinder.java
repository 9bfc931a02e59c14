package com.galrimex.ost.boruto.full.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder: the bound client reaches the service instance through the weak reference.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * This does not keep the service alive; get() returns null once the service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
