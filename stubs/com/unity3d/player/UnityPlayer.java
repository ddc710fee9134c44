// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it logs the messages it is sent.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity delivers this to the game object's method; here nothing receives it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
    }
}
