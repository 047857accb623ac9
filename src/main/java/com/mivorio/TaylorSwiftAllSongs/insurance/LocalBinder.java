/*
 * Lets a bound client reach its local service through a weak reference, so the binder doesn't keep
 * the service alive; get() may return null.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it only points back at the service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
