/*
 * Robolectric runner for a manual start; it prints what happened rather than asserting anything.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part for the README's start command: launches the app, runs it until the game's activity
// opens or 10 s are up, and prints what the splash shows and which activity was started.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        LauncherActivity app = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent started = null;
        // Each of up to 200 rounds moves the main looper's clock on 100 ms, which runs posted work
        // such as the splash delay. It then sleeps 50 ms so the background downloads make real
        // progress.
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        // Printed whether or not the game started, so a stuck splash shows its last status.
        System.out.println("splash: " + ((TextView) app.findViewById(R.id.status)).getText());
        System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
    }
}
