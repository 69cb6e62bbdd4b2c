/*
 * Builds the binder implementation; each call returns a new instance.
 */
package com.mibeno.binder;

public class MibenoBinderFactory {

    public static MibenoBinder create() {
        return new MibenoBinderImpl();
    }

}
