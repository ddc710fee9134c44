/*
 * Hands start-up to the SplashLoader singleton, naming the game's activity to open and the version
 * file, and stops that loader's player when this activity is destroyed.
 */
package app.main;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import zt.update.SplashLoader;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashLoader.getInstance().start(this, UnityPlayerActivity.class, "version.json", false);
    }

    @Override
    protected void onDestroy() {
        SplashLoader.getInstance().stopPlayer();
        super.onDestroy();
    }
}
