// Stand-in for Unity's player, which the Unity game supplies at run time. It holds only what the
// plug-in calls, is compiled for the build and the tests, and is left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Unity sets this to the game's activity. */
    public static Activity currentActivity;

    /** Writes one line "gameObject.method(message)" under the tag Unity, where Unity would call C#. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs at once on the caller's thread; real Unity delivers the call later on its main
        // thread.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
