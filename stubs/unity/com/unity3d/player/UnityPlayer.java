/*
 * Stand-in for the Unity engine's UnityPlayer, which this library cannot ship or rebuild. It holds
 * only the two members that unity.UnityBridge uses; UnitySendMessage logs each message that the
 * game would receive (tag "Unity"). Left out of the library's jar: the game brings the real class.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /**
     * The game's activity, set by the host.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
