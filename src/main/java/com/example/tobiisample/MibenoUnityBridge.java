/*
 * Loads the native stream engine library, creates a binder and starts it with this object as its
 * callback, then records readiness and the last error reported through ready(). Status lines go to
 * Unity as well as to the Android log. Before starting, the constructor uses reflection to log the
 * binder's runtime class, its declared methods and its field values. isReady() combines the
 * callback flag with the binder's own flag, so either one is enough.
 */
package com.example.tobiisample;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.mibeno.binder.MibenoBinder;
import com.mibeno.binder.MibenoBinderCallbackHandler;
import com.mibeno.binder.MibenoBinderFactory;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sample Unity Bridge class to interface between Unity and Mibeno Stream Engine.
 */
public final class MibenoUnityBridge implements MibenoBinderCallbackHandler {
    private static final String TAG = "MibenoUnityBridge";

    private final AssetManager assets;
    private final MibenoBinder binder;

    // Captured state so we can verify init from the log
    private volatile boolean ready = false;
    private volatile MibenoBinderCallbackHandler.Error lastError = null;

    static {
        // Loading happens in the class initializer, so the library is in place before any
        // constructor runs.
        System.loadLibrary("mibeno_stream_engine");
    }

    public MibenoUnityBridge(Context context) {
        Log.d(TAG, "Constructor invoked");

        // Assets and start() both use the application context, so the bridge keeps no reference to
        // the caller's own context, such as an activity.
        Context appContext = context.getApplicationContext();
        this.assets = appContext.getAssets();
        Log.d(TAG, "AssetManager acquired");

        this.binder = MibenoBinderFactory.create();
        Log.d(TAG, "MibenoBinder created: " + (binder != null));

        if (binder != null) {
            Log.d(TAG, "binder runtime class: " + binder.getClass().getName());
            for (Method m : binder.getClass().getDeclaredMethods()) {
                Log.d(TAG, "binder method: " + m);
            }
            for (Field f : binder.getClass().getDeclaredFields()) {
                // Private fields are made readable; a field whose read throws is logged with the
                // value null.
                f.setAccessible(true);
                Object v = null;
                try { v = f.get(binder); } catch (Throwable ignored) {}
                Log.d(TAG, "binder field: " + f.getName() + " = " + v);
            }
            try {
                boolean started = binder.start(appContext, this);
                Log.d(TAG, "start() returned=" + started);
            } catch (Throwable t) {
                Log.e(TAG, "binder.start() threw: " + t.getClass().getName() + " " + t.getMessage());
            }
        } else {
            Log.e(TAG, "binder is null, start() skipped");
        }

        Log.d(TAG, "Constructor done, awaiting ready() callback");
        // This is sent whether or not start succeeded.
        sendUnityLog("bridge constructed (waiting for ready)");
    }

    // Forward a one-line status to Unity's GameObject "GlobalLogger" as message
    // "OnJavaLog" with the String payload.
    private void sendUnityLog(String msg) {
        try {
            UnityPlayer.UnitySendMessage("GlobalLogger", "OnJavaLog", msg);
        } catch (Throwable t) {
            Log.w(TAG, "UnitySendMessage failed: " + t.getMessage());
        }
    }

    @Override
    public void ready(Error error) {
        lastError = error;
        // Any value other than NO_ERROR, including null, clears ready, while lastError keeps it
        // for lastErrorName().
        ready = (error == Error.NO_ERROR);
        String msg = "ready() callback, error="
                + (error == null ? "<null>" : error.name())
                + ", ready=" + ready;
        Log.w(TAG, msg);
        sendUnityLog(msg);
    }

    public boolean isReady() {
        // This is true when the binder reports ready, even before the callback has arrived.
        return ready || (binder != null && binder.isReady());
    }

    public String lastErrorName() {
        return lastError == null ? "<null>" : lastError.name();
    }

    public AssetManager getAssetManager() {
        return assets;
    }
}
