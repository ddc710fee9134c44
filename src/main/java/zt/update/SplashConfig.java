/*
 * Holds static settings and per-launch state shared by the update classes, read and written
 * without locking. init must run before anything that uses statusFilePath. resolveUrl turns
 * addresses from the version file into absolute ones.
 */
package zt.update;

import android.os.Environment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

public class SplashConfig {
    public enum Stage {first, splashFinish, gotoMain}

    public enum LoadEvent {
        LoadVersionFinish, LoadVersionFailed, LoadDLLFinish, LoadDLLFailed, MoveDLLFinish, MoveDLLFailed,
        MoveResFinish, MoveResFailed, DownResFailed
    }

    // the app's settings
    public static String serverUrl = "http://127.0.0.1:8000/"; // the update server, here the stub server on this machine
    public static boolean fullUrl = false;
    public static boolean allowDllDownload = true;
    public static boolean skipExtract = false;
    public static String apkVersion = "1.0.0";
    public static String baseVersion = "1.0.0";
    public static String dllVersion = "1.0.0";
    public static String[] resourceZips = {"/data.zip"};
    public static String statusFilePath;

    // the state of this launch
    public static String packageName;
    public static String versionUrl;
    public static int unzipIndex;
    public static String savedAssetVersion;
    public static String errorMessage;

    // reads back the status that ResourceExtractor.buildStatusJson wrote
    public static void init() {
        // The status file, the game's DLL and the unpacked resources all live in this folder on
        // external storage.
        statusFilePath = Environment.getExternalStorageDirectory() + "/Android/data/app.main/files/status.json";
        savedAssetVersion = "";
        unzipIndex = 0;
        // A missing or unreadable status file, or one without these keys, leaves "" and 0, as on a
        // first launch.
        try {
            JSONObject status = new JSONObject(new String(Files.readAllBytes(new File(statusFilePath).toPath()), "UTF-8"));
            savedAssetVersion = status.optString("assestVersion");
            unzipIndex = status.optInt("unzipcount");
        } catch (Exception e) {
        }
    }

    // an incomplete address is taken relative to the update server; null when it is no valid http(s) URL
    public static String resolveUrl(String url) {
        try {
            // With serverUrl ending in /update/, "version.json" resolves to a file under /update/,
            // while an absolute https address is kept as given.
            URL resolved = new URL(new URL(serverUrl), url);
            // The length check is needed because an empty address resolves to serverUrl itself,
            // which would pass the other checks. An ftp address fails the protocol check.
            if (url.length() > 0 && resolved.getProtocol().matches("https?") && resolved.getHost().length() > 0) {
                return resolved.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
