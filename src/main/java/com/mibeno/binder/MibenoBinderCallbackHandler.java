/*
 * Callback that reports the outcome of readiness as one of three errors.
 */
package com.mibeno.binder;

public interface MibenoBinderCallbackHandler {
    public void ready(Error error); 

    enum Error {
        ABORTED,
        INTERNAL,
        NO_ERROR
    }
}
