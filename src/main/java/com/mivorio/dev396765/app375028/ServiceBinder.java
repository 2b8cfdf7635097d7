package com.mivorio.dev396765.app375028;

/**
 * The binder that the app's services return from onBind.
 */
public class ServiceBinder<T> extends VersionedServiceBinder<T> {
    /**
     * Passes the service on to VersionedServiceBinder unchanged.
     */
    public ServiceBinder(T service) {
        super(service);
    }
}
