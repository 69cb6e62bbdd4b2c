/*
 * Runs the bridge as a Unity host would and prints what it sees rather than asserting it. The
 * trackers come from the command line and are bound before the bridge exists. Idling the main
 * looper delivers the service connection. Because ShadowLog streams to stdout, the messages sent
 * to Unity appear alongside the printed values.
 */
package com.example.tobiisample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.mibeno.runtime.MibenoServiceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: creates the bridge with its activity, waits a few seconds for it to be ready
 * and prints what Unity reads. The runtime has a tracker for each serial number in the system
 * property "trackers". Run: mvn -q test -Dtest=UnityHostExample -Dtrackers=SERIAL,SERIAL
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String trackers = System.getProperty("trackers", "");
        // An empty property binds a runtime with no trackers; splitting it would give one empty
        // serial instead.
        MibenoServiceBinding.bind(trackers.isEmpty() ? new String[0] : trackers.split(","));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MibenoUnityBridge bridge = new MibenoUnityBridge(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the ready() callback, which isReady() can run ahead of.
        for (int i = 0; i < 300 && bridge.lastErrorName().equals("<null>"); i++) {
            // Stops once lastErrorName() no longer returns "<null>", or after at most 300 × 10 ms,
            // about three seconds.
            Thread.sleep(10);
        }

        System.out.println("isReady() = " + bridge.isReady());
        System.out.println("lastErrorName() = " + bridge.lastErrorName());
        // Unity calls this class by name; it lies in the unnamed package, which Java can't import.
        System.out.println("getDefaultDisplayRotation() = " + Class.forName("DefaultOrientationHelper")
                .getMethod("getDefaultDisplayRotation", Context.class).invoke(null, activity));
    }
}
