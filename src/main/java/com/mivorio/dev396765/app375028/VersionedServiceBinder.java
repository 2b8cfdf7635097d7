package com.mivorio.dev396765.app375028;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands its service to the activities bound in the same process.
 */
public class VersionedServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public VersionedServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() returns null once it is
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
