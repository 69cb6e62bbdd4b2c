package com.mibeno.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MibenoBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MibenoBinder binder = MibenoBinderFactory.create();

    @Test
    public void stopWithoutStartReturnsFalse() {
        assertFalse(binder.stop(app));
    }

    @Test
    public void startFailsWhenTheServiceCannotBeBoundAndMayBeRetried() {
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.mibeno.runtime", "com.mibeno.runtime.MibenoService"));

        assertFalse(binder.start(app, error -> { }));
        assertFalse(binder.start(app, error -> { }));

        // Each start() binds again, and neither is left connecting.
        assertEquals(2, ShadowLog.getLogsForTag("MibenoRT").stream()
                .filter(log -> log.msg.equals("No Mibeno service running")).count());
        assertFalse(binder.isReady());
    }
}
