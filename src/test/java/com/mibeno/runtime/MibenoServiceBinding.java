/*
 * Sets up the runtime service that the binder and the bridge bind to. It starts a MibenoService
 * through Robolectric and creates an empty file for each serial under that service's files dir. It
 * then registers the service's binder for COMPONENT, so that bindService on the application
 * reaches it. Tests call bind before start() or before constructing a bridge.
 */
package com.mibeno.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** Does the system's part for the tests and the example: binds the runtime's component to its stand-in. */
public final class MibenoServiceBinding {

    public static final ComponentName COMPONENT =
            new ComponentName("com.mibeno.runtime", "com.mibeno.runtime.MibenoService");

    /** Binds a runtime service that has a tracker file for each serial number, and returns its binder. */
    public static IBinder bind(String... serials) throws IOException {
        MibenoService service = Robolectric.setupService(MibenoService.class);
        File trackers = new File(service.getFilesDir(), "trackers");
        // The folder is made even when no serials are given, so the runtime sees an empty tracker
        // list.
        trackers.mkdirs();
        for (String serial : serials) {
            // createNewFile leaves an existing file alone, so a repeated serial just reuses its
            // file.
            new File(trackers, serial).createNewFile();
        }
        IBinder binder = service.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(COMPONENT, binder);
        return binder;
    }
}
