/*
 * Contract for starting, stopping and checking the readiness of a service binding.
 */
package com.mibeno.binder;

import android.content.Context;

public interface MibenoBinder {

    boolean start(Context ctx, MibenoBinderCallbackHandler cb);

    boolean stop(Context ctx);

    boolean isReady();

}
