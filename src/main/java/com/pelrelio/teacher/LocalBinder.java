/*
 * Generic Binder that carries one service object, so a bound client can take it back with
 * getService.
 */
package com.pelrelio.teacher;

import android.os.Binder;

/**
 * Binder handed to bound clients; it holds the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
