package com.example.tobiisample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MibenoUnityBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void constructionIsSentToUnity() {
        // No runtime can be bound, so the bridge leaves no binder running.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.mibeno.runtime", "com.mibeno.runtime.MibenoService"));

        new MibenoUnityBridge(app);

        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log ->
                log.msg.equals("GlobalLogger.OnJavaLog: bridge constructed (waiting for ready)")));
    }
}
