/*
 * Exercises MibenoBinder's lifecycle against a runtime service that Robolectric binds. start()
 * binds and begins polling the runtime. Each outcome reaches the callback given to start(), here
 * the errors queue. stop() ends the polling, unbinds and lets the engine release its tracker
 * descriptor. JUnit builds a new instance for each test, so every test starts with a fresh binder
 * and an empty queue.
 */
package com.mibeno.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.mibeno.binder.MibenoBinderCallbackHandler.Error;
import com.mibeno.runtime.MibenoServiceBinding;
import com.mibeno.transport.ITransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MibenoBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MibenoBinder binder = MibenoBinderFactory.create();
    /**
     * Filled by the binder's callback and drained by the tests; being a blocking queue, it lets
     * nextError wait for a report that comes later.
     */
    private final BlockingQueue<Error> errors = new LinkedBlockingQueue<>();

    /** A runtime service without trackers, whose polling answer each test gives. */
    private abstract static class TrackerlessService extends ITransport.Stub {
        @Override
        public String getTrackerURL() {
            // An empty URL, the same answer MibenoService gives when it has no trackers.
            return "";
        }

        @Override
        public ParcelFileDescriptor getParcelFdFromName(String name) {
            return null;
        }

        @Override
        public void releaseParcelFdWithName(String name) {
        }
    }

    /**
     * start() must return true here. Robolectric posts onServiceConnected to the main looper
     * rather than calling it inside bindService, so idling the looper is what connects the binder.
     */
    private void startConnected() {
        assertTrue(binder.start(app, errors::add));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Error nextError() throws InterruptedException {
        // Gives null after five seconds without a report, so assertEquals against it fails instead
        // of hanging.
        return errors.poll(5, TimeUnit.SECONDS);
    }

    /** Waits up to a few seconds for this process to hold, or not, an open descriptor of the tracker. */
    private boolean trackerHeldBecomes(String serial, boolean held) throws Exception {
        // toRealPath resolves links so the path compares equal to what readSymbolicLink gives for
        // a descriptor; it throws if the tracker file was never created.
        Path tracker = new File(app.getFilesDir(), "trackers/" + serial).toPath().toRealPath();
        for (int i = 0; i < 500; i++) {
            // Each entry in /proc/self/fd is a link to the file that descriptor has open, so this
            // check needs a system with procfs.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                if (fds.anyMatch(fd -> {
                    try {
                        // A descriptor that closes or isn't a link between listing and reading
                        // counts as not matching.
                        return Files.readSymbolicLink(fd).equals(tracker);
                    } catch (IOException e) {
                        return false;
                    }
                }) == held) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void stopWithoutStartReturnsFalse() {
        // With nothing bound, stop() reports false rather than throwing.
        assertFalse(binder.stop(app));
    }

    @Test
    public void startFailsWhenTheServiceCannotBeBoundAndMayBeRetried() {
        shadowOf(app).declareComponentUnbindable(MibenoServiceBinding.COMPONENT);

        assertFalse(binder.start(app, errors::add));
        assertFalse(binder.start(app, errors::add));

        // Each start() binds again, and neither is left connecting.
        assertEquals(2, ShadowLog.getLogsForTag("MibenoRT").stream()
                .filter(log -> log.msg.equals("No Mibeno service running")).count());
        // A failed bind never makes the binder ready.
        assertFalse(binder.isReady());
    }

    @Test
    public void readyWithATrackerWhoseDescriptorTheEngineHoldsUntilStop() throws Exception {
        // One tracker file, so MibenoService answers ready on the first poll and the engine can
        // open that tracker's descriptor.
        MibenoServiceBinding.bind("T1");
        startConnected();

        assertEquals(Error.NO_ERROR, nextError());
        assertTrue(binder.isReady());
        assertTrue(trackerHeldBecomes("T1", true));

        // Already connected: true, and no second binding.
        assertTrue(binder.start(app, errors::add));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        assertTrue(binder.stop(app));
        assertFalse(binder.isReady());
        assertTrue(trackerHeldBecomes("T1", false));
        // A stop() after ready adds no report to the queue, not even ABORTED.
        assertNull(errors.poll());
    }

    @Test
    public void stopWhilePollingReportsAborted() throws Exception {
        // No trackers, so the runtime never answers ready and the binder is still polling when
        // stop() is called.
        MibenoServiceBinding.bind();
        startConnected();

        assertTrue(binder.stop(app));
        // stop() joins the poll thread, so every report has come by now.
        assertTrue(errors.contains(Error.ABORTED));
        assertFalse(binder.isReady());
    }

    @Test
    public void disconnectAfterReadyMakesTheBinderNotReadyUntilTheSystemReconnects() throws Exception {
        // The binder is kept so that the test can hand the same service back when it acts out the
        // system's reconnect.
        IBinder service = MibenoServiceBinding.bind("T1");
        startConnected();
        assertEquals(Error.NO_ERROR, nextError());
        // The binder's own ServiceConnection, taken from Robolectric, lets the test call the
        // callbacks the system would.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

        connection.onServiceDisconnected(MibenoServiceBinding.COMPONENT);
        assertFalse(binder.isReady());
        // A poll thread that has reported ready but not yet ended is reported ABORTED as well.
        errors.clear();

        // A reconnect without a new start() resumes polling and reports NO_ERROR again.
        connection.onServiceConnected(MibenoServiceBinding.COMPONENT, service);
        assertEquals(Error.NO_ERROR, nextError());
        assertTrue(binder.isReady());

        // stop() still unbinds and destroys the engine, which lets go of the tracker.
        assertTrue(binder.stop(app));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(trackerHeldBecomes("T1", false));
    }

    /**
     * The timeout ends the test if the service's loop below never sees ABORTED.
     */
    @Test(timeout = 10000)
    public void stopJustAsTheRuntimeTurnsReadyReturnsAndStaysNotReady() {
        shadowOf(app).setComponentNameAndServiceForBindService(MibenoServiceBinding.COMPONENT,
                new TrackerlessService() {
                    @Override
                    public boolean isRuntimeReadyForClientConnections() {
                        // Ready only once stop() has begun to end the polling.
                        while (!errors.contains(Error.ABORTED)) {
                            Thread.yield();
                        }
                        return true;
                    }
                });
        startConnected();

        // stop() must return even though the poll answer arrives only after the abort, and that
        // late true must neither make the binder ready nor report NO_ERROR.
        assertTrue(binder.stop(app));
        assertFalse(binder.isReady());
        assertFalse(errors.contains(Error.NO_ERROR));
    }

    @Test
    public void aServiceThatThrowsWhilePolledReportsInternal() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(MibenoServiceBinding.COMPONENT,
                new TrackerlessService() {
                    @Override
                    public boolean isRuntimeReadyForClientConnections() throws RemoteException {
                        // A RemoteException from the poll must reach the callback as INTERNAL.
                        throw new RemoteException("runtime failed");
                    }
                });
        startConnected();

        assertEquals(Error.INTERNAL, nextError());
        // Ends the binding; its result isn't what this test checks.
        binder.stop(app);
    }
}
