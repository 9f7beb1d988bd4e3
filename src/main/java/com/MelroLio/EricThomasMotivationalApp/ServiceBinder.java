package com.MelroLio.EricThomasMotivationalApp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every service of the app returns from onBind. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive; get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The only reference the binder keeps, so the binder alone never keeps the service
        // reachable.
        serviceReference = new WeakReference<>(service);
    }
}
