package com.Velmevo.djhowyoulikethat;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        // The service object itself, usable only within the same process.
        return service;
    }
}
