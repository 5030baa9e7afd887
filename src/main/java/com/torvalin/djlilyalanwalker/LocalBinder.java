package com.torvalin.djlilyalanwalker;

/**
 * A ServiceBinder typed by the service it refers to.
 */
public class LocalBinder<S> extends ServiceBinder {
    public LocalBinder(S service) {
        super(service);
    }
}
