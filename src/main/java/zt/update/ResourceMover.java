/*
 * Keeps the resource pack res.zip in the app's files folder across launches. downloadRes fetches a
 * newer pack in the background and records its version under RESPACK. On a later launch moveRes
 * unpacks it into the status file's folder, and onMoveFinished then deletes it. Outcomes reach the
 * handler as messages 14 and 15 for a move, and 17 for a failed download.
 */
package zt.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import zt.util.FileUtils;
import zt.util.PreferenceUtils;

public class ResourceMover {
    public boolean downloadStarted = false;
    private Context context;
    private Handler handler;
    private File pack;
    private ResourceExtractor unzipper;

    public ResourceMover(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        pack = new File(context.getFilesDir(), "res.zip");
        unzipper = new ResourceExtractor(context);
    }

    // puts the resource pack downloaded at an earlier launch in the game's folder
    public void moveRes() {
        new Thread() {
            @Override
            public void run() {
                // Having no pack to move counts as success, so 14 is sent at once.
                if (pack.exists()) {
                    try (InputStream in = new FileInputStream(pack)) {
                        unzipper.unzip(in, new File(SplashConfig.statusFilePath).getParent());
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(15);
                        // Returns here so that a failed unpack does not also send 14.
                        return;
                    }
                }
                handler.sendEmptyMessage(14);
            }
        }.start();
    }

    // fetches a newer resource pack for the next launch's move
    public void downloadRes() {
        // Set even when no update is needed, so it records only that the call was made.
        downloadStarted = true;
        if (SplashLoader.getInstance().needsResUpdate()) {
            final VersionManager.Versions remote = SplashLoader.getInstance().versions.remoteRes;
            new Thread() {
                @Override
                public void run() {
                    try {
                        FileUtils.download(remote.resUrl, pack, null);
                        // Written only after the whole pack arrived. A failed download therefore
                        // leaves RESPACK, and any earlier res.zip, as they were. A successful
                        // download sends no message.
                        PreferenceUtils.putString(context, "RESPACK", remote.specialResVersion);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(17);
                    }
                }
            }.start();
        }
    }

    public void onMoveFinished() {
        FileUtils.deleteFile(pack, false);
    }
}
