/*
 * Robolectric tests that run the whole start-up against a local HTTP server, checking files,
 * preferences, dialogs and the activity opened. Each launch starts from fresh loader singletons,
 * so launches within one test act like separate app starts that share files and preferences. Waits
 * alternate fake looper time with short real sleeps, because downloads and extraction run on real
 * threads while delays and handler messages run on the main looper.
 */
package zt.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.main.LauncherActivity;
import app.main.R;
import zt.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashLoaderTest {
    private static final String GAME = UnityPlayerActivity.class.getName();
    private HttpServer server;
    // what the test's server serves beside stubs/server; null stands for a missing file
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Synchronized because the server's threads add to it while the test reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private File game;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. serverUrl is pointed at it so relative
        // addresses reach this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so /version.json is looked up as version.json, first in
            // served and then in stubs/server.
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(path);
            byte[] body = served.containsKey(path) ? served.get(path) : Files.readAllBytes(Paths.get("stubs/server", path));
            // A null body answers 404 with length -1, meaning no body, which makes
            // FileUtils.download throw.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            exchange.getResponseBody().write(body == null ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        SplashConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SplashConfig.allowDllDownload = true;
        // The same folder that SplashConfig.init uses for status.json, where the DLL and resources
        // land.
        game = new File(Environment.getExternalStorageDirectory(), "Android/data/app.main/files");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // a new start of the app
    private ActivityController<LauncherActivity> launch() throws Exception {
        // SplashLoader and Reporter keep static instances bound to the previous activity, so they
        // are reset before each launch.
        clearSingletons();
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    private void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{SplashLoader.class, Reporter.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Gives up silently after 300 rounds (about 6 s of sleeping and 30 s of looper time); callers
     * assert afterwards.
     */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // runs the app until it opens an activity: that activity's class, or null when none opens in time
    private String awaitStarted(Activity activity) throws Exception {
        // A one-slot array lets the lambda store the intent it took. getNextStartedActivity
        // removes that intent from the queue.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0] == null ? null : started[0].getComponent().getClassName();
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private String unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.joining(","));
    }

    @Test
    public void firstLaunchDownloadsDllFetchesResourcesAndExtracts() throws Exception {
        Activity activity = launch().get();
        File statusFile = new File(game, "status.json");
        assertEquals(GAME, awaitStarted(activity));
        // The resource download and the extraction finish after the game opens, so the test waits
        // for their files too.
        await(() -> statusFile.exists() && new File(activity.getFilesDir(), "res.zip").exists());

        assertTrue(activity.isFinishing());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        assertEquals(Files.readString(Paths.get("stubs/server/Assembly-CSharp.dll")), Files.readString(new File(game, "Assembly-CSharp.dll").toPath()));
        assertTrue(new File(game, "data/levels/level1.txt").exists());
        String status = Files.readString(statusFile.toPath());
        // The status file keeps the key assestVersion, the one SplashConfig.init reads back.
        assertTrue(status, status.contains("\"assestVersion\":\"1.0.0\"") && status.contains("\"unzipcount\":1") && status.contains("\"dllVersion\":\"1.0.1\""));
        assertTrue(unityMessages().endsWith(" 0"));
    }

    @Test
    public void nextLaunchMovesHeldDllAndResourcesWithoutExtractingAgain() throws Exception {
        Activity first = launch().get();
        assertEquals(GAME, awaitStarted(first));
        // RESPACK at 1.0.1 means the first launch's resource download has finished.
        await(() -> new File(game, "status.json").exists() && PreferenceUtils.getString(first, "RESPACK").equals("1.0.1"));
        // Removes the game's DLL and one extracted file, and makes the server refuse the DLL. The
        // second launch can then succeed only from the kept copy and without extracting again.
        new File(game, "Assembly-CSharp.dll").delete();
        new File(game, "data/config.txt").delete();
        served.put("Assembly-CSharp.dll", null);
        requests.clear();

        Activity second = launch().get();
        assertEquals(GAME, awaitStarted(second));
        await(() -> unityMessages().endsWith(" -2"));

        assertTrue(new File(game, "Assembly-CSharp.dll").exists());
        assertTrue(new File(game, "res/readme.txt").exists());
        assertFalse(new File(first.getFilesDir(), "res.zip").exists());
        assertFalse(new File(game, "data/config.txt").exists());
        // Only the version file is fetched: no DLL download and no new resource download.
        assertEquals(Collections.singletonList("version.json"), requests);
    }

    @Test
    public void heldDllThatCannotBeMovedIsDownloaded() throws Exception {
        Activity first = launch().get();
        assertEquals(GAME, awaitStarted(first));
        // Both copies are gone while DLLVERSION still matches, so moving fails and the loader must
        // download instead.
        new File(first.getFilesDir(), DllLoader.DLL_NAME).delete();
        new File(game, DllLoader.DLL_NAME).delete();

        Activity second = launch().get();
        assertEquals(GAME, awaitStarted(second));
        assertTrue(new File(game, DllLoader.DLL_NAME).exists());
    }

    @Test
    public void dllDownloadStartsOnlyWhenTheUserSaysYes() throws Exception {
        // Without permission to download, the loader asks first, and no activity opens while the
        // question is showing.
        SplashConfig.allowDllDownload = false;
        Activity activity = launch().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Yes sends message 11, after which the download and the start go ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(GAME, awaitStarted(activity));
        assertTrue(new File(game, DllLoader.DLL_NAME).exists());
    }

    @Test
    public void outdatedAppIsToldOfTheNewVersion() throws Exception {
        // Raising each 1.0.0 in the served version file to 1.1.0 makes the remote apk newer than
        // SplashConfig.apkVersion.
        served.put("version.json", Files.readString(Paths.get("stubs/server/version.json")).replace("1.0.0", "1.1.0").getBytes());
        ActivityController<LauncherActivity> controller = launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1.0"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Destroying the launcher has to close the notice.
        controller.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreachableVersionFileIsRetriedTwiceThenReported() throws Exception {
        served.put("version.json", null);
        Activity activity = launch().get();
        // Passes the splash delay so the version-file attempts begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Reporter.SPLASH_MILLIS));
        String failed = activity.getString(R.string.load_failed);
        await(() -> status(activity).equals(failed));

        assertEquals(failed, status(activity));
        // One request plus two retries, each answered with 404.
        assertEquals(Collections.nCopies(3, "version.json"), requests);
    }

    @Test
    public void failingDllDownloadIsRetriedTwiceThenReported() throws Exception {
        served.put(DllLoader.DLL_NAME, null);
        Activity activity = launch().get();
        String failed = activity.getString(R.string.load_failed);
        await(() -> status(activity).equals(failed));

        // The first download plus two retries; the game never opens.
        assertEquals(3, Collections.frequency(requests, DllLoader.DLL_NAME));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidVersionAddressIsReportedAndNotAskedFor() throws Exception {
        clearSingletons();
        // A plain Activity is used, so LauncherActivity's own start does not run first. The empty
        // address resolves to null, so nothing is requested.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplashLoader.getInstance().start(activity, UnityPlayerActivity.class, "", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(activity.getString(R.string.invalid_url), status(activity));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void extractionThatCannotWriteIsRetriedTwiceThenResumesAtTheNextLaunch() throws Exception {
        // A plain file named data stands where the extraction needs a folder, so its writes fail.
        File blocker = new File(game, "data");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        SplashConfig.errorMessage = null;
        Activity activity = launch().get();
        awaitStarted(activity);
        // Three log entries, one per extraction attempt.
        await(() -> ShadowLog.getLogsForTag("").size() == 3);
        ((Thread) SplashLoader.getInstance().extractor.extractThread).join();
        // Joining the extraction thread and then idling delivers its last messages before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowLog.getLogsForTag("").size());
        assertEquals(activity.getString(R.string.error_iodata), SplashConfig.errorMessage);
        assertFalse(new File(game, "status.json").exists());

        // With the blocking file gone, the next launch extracts again and writes status.json.
        blocker.delete();
        awaitStarted(launch().get());
        await(() -> new File(game, "status.json").exists());
        assertTrue(new File(game, "data/levels/level1.txt").exists());
    }

    @Test
    public void startAfterTheGameOpenedShowsBlackThenOpensTheGame() throws Exception {
        Activity first = launch().get();
        assertEquals(GAME, awaitStarted(first));

        // Built without resetting the singletons, so this start reuses the loader that already
        // opened the game.
        Activity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup content = again.findViewById(android.R.id.content);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        assertNull(shadowOf(again).getNextStartedActivity());
        // The game opens within 500 ms, well under SPLASH_MILLIS, with no splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(GAME, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionRules() {
        VersionManager versions = new VersionManager(Robolectric.buildActivity(Activity.class).get(), null);
        // "1.2.3" against "1.2.30": 3 is less than 30, so -1. "" counts as 0 against "0.1".
        assertEquals(0, versions.compareVersion("1.2", "1.2.0"));
        assertEquals(1, versions.compareVersion("1.10", "1.9"));
        assertEquals(-1, versions.compareVersion("1.2.3", "1.2.30"));
        assertEquals(-1, versions.compareVersion("", "0.1"));

        // Overrides setUp's server address; this test makes no requests.
        SplashConfig.serverUrl = "http://127.0.0.1:8000/update/";
        assertEquals("http://127.0.0.1:8000/update/version.json", SplashConfig.resolveUrl("version.json"));
        assertEquals("https://example.org/v.json", SplashConfig.resolveUrl("https://example.org/v.json"));
        assertNull(SplashConfig.resolveUrl("ftp://example.org/v.json"));
        assertNull(SplashConfig.resolveUrl(""));
    }
}
