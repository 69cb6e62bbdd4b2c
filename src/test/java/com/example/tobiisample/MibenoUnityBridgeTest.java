/*
 * Tests what MibenoUnityBridge sends to Unity by reading the lines UnityPlayer logs under the tag
 * "Unity". One test makes the runtime component unbindable and checks only the construction
 * message. The other binds a runtime with one tracker, idles the main looper so the connection is
 * delivered, then waits for the ready report and checks the bridge's own state.
 */
package com.example.tobiisample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mibeno.runtime.MibenoServiceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MibenoUnityBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Matches the whole logged line, so a ready report with another error name or ready value
     * doesn't count.
     */
    private boolean sentToUnity(String message) {
        return ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("GlobalLogger.OnJavaLog: " + message));
    }

    @Test
    public void constructionIsSentToUnity() {
        // No runtime can be bound, so the bridge leaves no binder running.
        shadowOf(app).declareComponentUnbindable(MibenoServiceBinding.COMPONENT);

        new MibenoUnityBridge(app);

        assertTrue(sentToUnity("bridge constructed (waiting for ready)"));
    }

    @Test
    public void readyIsForwardedToUnityAndAnswered() throws Exception {
        MibenoServiceBinding.bind("T1");

        MibenoUnityBridge bridge = new MibenoUnityBridge(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The ready report can still be on its way after idle() returns, so the log is polled
        // every 10 ms for up to about five seconds (500 × 10 ms) before the assertions.
        for (int i = 0; i < 500 && !sentToUnity("ready() callback, error=NO_ERROR, ready=true"); i++) {
            Thread.sleep(10);
        }

        assertTrue(sentToUnity("ready() callback, error=NO_ERROR, ready=true"));
        assertTrue(bridge.isReady());
        assertEquals("NO_ERROR", bridge.lastErrorName());
    }
}
