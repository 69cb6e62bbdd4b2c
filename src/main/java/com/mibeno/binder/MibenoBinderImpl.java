package com.mibeno.binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.mibeno.transport.ITransport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Binds to the runtime service and polls until it accepts clients. It also serves descriptor
 * requests from native code. Native create() runs only after bindService succeeds, and destroy()
 * only when stopping from a connected or connecting state.
 */
class MibenoBinderImpl implements MibenoBinder {

    /** !!! must match C/C++ DLL linked with this lib */

    /** will create some state in the DLL */
    private native void create();

    /** will destory state in the DLL */
    private native void destroy();

    String TAG = "MibenoRT";

    /**
     * Guards iRemoteService. The connection callbacks write it, and the poll thread and native
     * callbacks read it.
     */
    private final ReadWriteLock iRemoteServiceRWLock = new ReentrantReadWriteLock();
    private final        Lock iRemoteServiceRLock = iRemoteServiceRWLock.readLock();
    private final        Lock iRemoteServiceWLock = iRemoteServiceRWLock.writeLock();
    private ITransport iRemoteService;

    /**
     * start() sets this to the binder itself. Until then stop() returns false.
     */
    private Object lock;

    private volatile State connState = State.DISCONNECTED;

    /** lets keep track of the current works FD's */
    private Map<Integer,FdMapping> fdMap = new HashMap<>();

    private MibenoBinderCallbackHandler cb = null;
    private Thread deviceReadyThread = null;
    private AtomicBoolean isReady = new AtomicBoolean(false);

    /**
     * A live poll thread is interrupted and reported as ABORTED before the join. A thread that has
     * already finished gets no callback.
     */
    private void joinDeviceReadyThread() {
        try {
            if (deviceReadyThread.isAlive()) {
                deviceReadyThread.interrupt();
                if (null != cb) {
                    cb.ready(MibenoBinderCallbackHandler.Error.ABORTED);
                }
            }
            deviceReadyThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Setup monitoring thread for device ready
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(TAG, "onServiceConnected()");
            // Connections that arrive when start() is not waiting, for example after stop(), are
            // only logged.
            if (connState == State.CONNECTING) {
                iRemoteServiceWLock.lock();
                try {
                    iRemoteService = ITransport.Stub.asInterface(service);
                } finally {
                    iRemoteServiceWLock.unlock();
                }

                synchronized (lock) {

                    connState = State.CONNECTED;

                    Log.d(TAG, "MibenoBinder is connected to service");

                }

                // Polls every 10 ms until the runtime accepts clients. It exits quietly on
                // interrupt or once the service reference is cleared.
                deviceReadyThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            boolean ready = false;
                            while (true) {

                                if (Thread.interrupted()) {
                                    return;
                                }
                                iRemoteServiceRLock.lock();
                                try {
                                    if (iRemoteService == null) {
                                        return;
                                    }
                                    ready = iRemoteService
                                            .isRuntimeReadyForClientConnections();
                                } catch (Exception e) {
                                    // The loop keeps polling after this, so an INTERNAL report can
                                    // later be followed by NO_ERROR.
                                    if (cb != null) {
                                        cb.ready(MibenoBinderCallbackHandler.Error.INTERNAL);
                                    }
                                    e.printStackTrace();
                                } finally {
                                    iRemoteServiceRLock.unlock();
                                }

                                // was device ready while we were called?
                                if (ready) {
                                    // The flag is set before the callback, so isReady() is already
                                    // true inside ready(). A stop() or disconnect that took the
                                    // monitor first leaves both out.
                                    synchronized (lock) {
                                        if (connState != State.CONNECTED) {
                                            return;
                                        }
                                        isReady.set(true);
                                        Log.d(TAG, "MibenoBinder runtime is ready");
                                        if (cb != null) {
                                            cb.ready(MibenoBinderCallbackHandler.Error.NO_ERROR);
                                        }
                                    }
                                    return;
                                } else {
                                    // An interrupt during this sleep ends the thread quietly, as
                                    // joinDeviceReadyThread has reported ABORTED.
                                    Thread.sleep(10);
                                }

                            }
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            if (cb != null) {
                                cb.ready(MibenoBinderCallbackHandler.Error.INTERNAL);
                            }
                            e.printStackTrace();
                        }
                    }

                });
                deviceReadyThread.start();

            } else {
                Log.e(TAG, "MibenoBinder expecting state '" + State.CONNECTING.name() + "' actual '"
                        + connState.name() + "'");
            }
        }

        // Called when the connection with the service disconnect unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected()");

            // The reference is cleared first, so the poll thread and native callbacks see null
            // before the state changes.
            iRemoteServiceWLock.lock();
            try {
                iRemoteService = null;
            } finally {
                iRemoteServiceWLock.unlock();
            }
            // The binding stays, so the system's reconnection is awaited as after start().
            synchronized (lock) {
                connState = State.CONNECTING;
                isReady.set(false);
            }
            // The poll thread takes the monitor once the runtime is ready, so it is joined outside.
            if (deviceReadyThread != null) {
                joinDeviceReadyThread();
            }
        }
    };

    @Override
    public boolean start(Context ctx, MibenoBinderCallbackHandler cb) {

        // Because lock becomes this, start() and stop() synchronize on the same monitor.
        synchronized (this) {
            lock = this;
            this.cb = cb;

            Log.d(TAG, "MibenoBinder start from state :" + connState.name());

            // CONNECTING returns false, and CONNECTED returns true without rebinding. In both
            // cases the callback handler has already been replaced.
            if (connState == State.CONNECTING) {
                Log.e(TAG, "MibenoBinder in wrong state for starting!");
                return false;
            }

            if (connState == State.CONNECTED) {
                Log.i(TAG, "MibenoBinder is already started");
                return true;
            }

            if (connState == State.DISCONNECTED) {
                connState = State.CONNECTING;

                Intent service = new Intent();
                service.setComponent(new ComponentName("com.mibeno.runtime", "com.mibeno.runtime.MibenoService"));

                // On a failed bind the state goes back to DISCONNECTED, so a later start() can try
                // again.
                if (ctx.bindService(service, mConnection, Context.BIND_AUTO_CREATE) == false) {
                    connState = State.DISCONNECTED;
                    Log.i(TAG, "No Mibeno service running");
                    return false;
                }

                // go into the runtime and start enumerating stuff
                create();
            }

        }

        return true;
    }

    @Override
    public boolean stop(Context ctx) {
        // The field is read once, so the null check and the monitor use the same reference.
        Object lock = this.lock;
        if (lock == null) {
            return false;
        }
        synchronized (lock) {

            Log.d(TAG, "MibenoBinder stop from state :" + connState.name());

            // Native state is destroyed before the service is unbound. unbindService does not
            // trigger onServiceDisconnected, so iRemoteService keeps its last value.
            if (connState != State.DISCONNECTED) {

                // go into the runtime and stop/cleanup
                destroy();

                ctx.unbindService(mConnection);
                connState = State.DISCONNECTED;
                isReady.set(false);

            } else {
                Log.i(TAG, "MibenoBinder already stopped!");
            }
        }
        // The poll thread takes the monitor once the runtime is ready, so it is joined outside.
        if (deviceReadyThread != null) {
            joinDeviceReadyThread();
        }

        return true;
    }

    @Override
    public boolean isReady() {
        return isReady.get();
    }

    ////////////////////////////////////////////
    // currently these are called directly from DLL
    //
    
    private String handle_client_getTrackerURL() {

        // Called from native code. An empty string means no URL could be obtained.
        iRemoteServiceRLock.lock();

        try {
            if (iRemoteService == null) {
                Log.e(TAG, "Mibeno enumeration Error binder interface is null!");
                return new String();
            }
            String trackerURL = iRemoteService.getTrackerURL();
            Log.d(TAG, "Mibeno enumerated tracker URL: " + trackerURL);
            return trackerURL;

        } catch (RemoteException e) {
            e.printStackTrace();

        } finally {
            iRemoteServiceRLock.unlock();
        }

        return new String();
    }

    private int handle_client_getFd(String serialNumber) {
        // Returns the raw descriptor. It returns -1 when the service is missing, gives no
        // descriptor, or throws.
        iRemoteServiceRLock.lock();

        try {
            if (iRemoteService != null) {

                ParcelFileDescriptor pfd = iRemoteService.getParcelFdFromName(serialNumber);

                if (pfd != null) {
                    int fd = pfd.getFd();

                    // cache this fd so we can later look up the parcel FD to close it
                    fdMap.put(fd, new FdMapping(pfd, serialNumber));

                    return fd;

                } else {
                    Log.e(TAG, "Error in getFd, native file descriptor is null!");
                }

            } else
                Log.e(TAG, "Error in getFd, binder interface is null!");

        } catch (Exception e) {
            e.printStackTrace();
            return -1;

        } finally {
            iRemoteServiceRLock.unlock();
        }

        return -1;
    }

    private void handle_client_releaseFd(int fd) {
        iRemoteServiceRLock.lock();
        // The name is released with the service before the original ParcelFileDescriptor is
        // closed. Without a service, or when the release throws, it is closed all the same.
        FdMapping fdm = fdMap.remove(fd);

        try {
            if (iRemoteService != null) {
                // inform system this fd is no longer being used
                iRemoteService.releaseParcelFdWithName(fdm.getName());
                
            } else {
                Log.e(TAG, "Error in releaseFd, binder interface is null!");
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            iRemoteServiceRLock.unlock();
            try {
                // close original parcelfd
                fdm.getParcelFd().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        // The native methods need this library loaded before any create() or destroy() call.
        System.loadLibrary("mibeno_stream_engine");
    }

    ////////////////////////////////////////////
    // internal classes
    //
    
    enum State {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    /**
     * Keeps the descriptor together with the name it was requested under, because releasing it
     * needs both.
     */
    class FdMapping {

        private ParcelFileDescriptor _parcelFd;
        private String _name;

        public FdMapping(ParcelFileDescriptor parcelFd, String name) {
            _parcelFd = parcelFd;
            _name = name;
        }

        public ParcelFileDescriptor getParcelFd() {
            return _parcelFd;
        }

        public String getName() {
            return _name;
        }
    }
    
}
