// Stand-in for the game's activity of the Unity engine, which is not rebuilt here: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's activity starts the player and its view; this one is empty.
 */
public class UnityPlayerActivity extends Activity {
}
