package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player class, which the Unity engine provides at run time. It only logs
 * each message under the tag "Unity", so that the example and the tests can read what Unity would
 * receive.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // This stub only logs the message, unlike Unity, which calls the named method on the named
        // GameObject.
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
