/*
 * Downloads the server's version file on a background thread and parses it into one Versions
 * record. It compares that record with what this install holds in the splash preferences under
 * DLLVERSION, RESVERSION and RESPACK. loadVersion reports with message 2 or 3. The check methods
 * need a successful refresh first, since they read remoteDll and remoteRes.
 */
package zt.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

import zt.util.FileUtils;
import zt.util.PreferenceUtils;

public class VersionManager {
    /**
     * A missing version entry is stored as "", and a missing or invalid address as null.
     */
    public static class Versions {
        public String apkVersion;
        public String dllVersion;
        public String dllUrl;
        public String specialResVersion;
        public String resUrl;
    }

    // the apk, DLL and resource parts of the update server's version file
    public Versions remoteApk;
    public Versions remoteDll;
    public Versions remoteRes;
    // what this install holds
    public Versions versions = new Versions();
    private Context context;
    private Handler handler;
    private File versionFile;

    public VersionManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        versionFile = new File(context.getFilesDir(), "version.json");
    }

    public void loadVersion() {
        new Thread() {
            @Override
            public void run() {
                try {
                    FileUtils.download(SplashConfig.versionUrl, versionFile, null);
                    refresh();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sends 3 whenever remoteApk is still null, meaning this manager has not yet
                // parsed any version file. A failed download does not clear values from an earlier
                // refresh.
                handler.sendEmptyMessage(remoteApk == null ? 3 : 2);
            }
        }.start();
    }

    public void refresh() {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(versionFile.toPath()), "UTF-8"));
            Versions remote = new Versions();
            // getString throws when apkVersion is missing, which abandons the whole parse and
            // leaves the remote fields unchanged.
            remote.apkVersion = json.getString("apkVersion");
            remote.dllVersion = json.optString("dllVersion");
            remote.dllUrl = SplashConfig.resolveUrl(json.optString("dllUrl"));
            remote.specialResVersion = json.optString("specialResVersion");
            remote.resUrl = SplashConfig.resolveUrl(json.optString("resUrl"));
            // All three fields point at one object, so a change made through one shows through the
            // others.
            remoteApk = remoteDll = remoteRes = remote;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -1, 0 or 1 as a is older than, the same as or newer than b, number by number
    public int compareVersion(String a, String b) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, and gives 1. "1.2"
        // against "1.2.0" pads the missing part with 0 and gives 0.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int result = Integer.compare(number(x, i), number(y, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        // A missing or non-numeric part counts as 0, so "" equals "0". A digit run too large for
        // int makes parseInt throw.
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    // 0 when the DLL downloaded before is the remote's version, -1 when it must be downloaded
    public int checkDllVersion() {
        // Only exact string equality counts, so a stored "1.0" against a remote "1.0.0" still
        // means a download.
        return remoteDll.dllVersion.equals(PreferenceUtils.getString(context, "DLLVERSION")) ? 0 : -1;
    }

    public void saveDllVersion() {
        PreferenceUtils.putString(context, "DLLVERSION", versions.dllVersion);
        SplashConfig.dllVersion = versions.dllVersion;
    }

    // 0 when the remote's resources are newer than those held, -1 when there is nothing to fetch
    public int checkResVersion() {
        // prepareResources must run first, or versions.specialResVersion is null.
        return compareVersion(remoteRes.specialResVersion, versions.specialResVersion) > 0 ? 0 : -1;
    }

    public void prepareResources() {
        versions.specialResVersion = PreferenceUtils.getString(context, "RESVERSION");
    }

    // the pack that ResourceMover now puts in place becomes the resources held
    public void onResMoveStarted() {
        // An empty RESPACK means no downloaded pack is waiting. Clearing it afterwards stops a
        // later launch from promoting the same pack again.
        String pack = PreferenceUtils.getString(context, "RESPACK");
        if (pack.length() > 0) {
            versions.specialResVersion = pack;
            PreferenceUtils.putString(context, "RESVERSION", pack);
            PreferenceUtils.putString(context, "RESPACK", "");
        }
    }
}
