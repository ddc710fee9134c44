/*
 * Fetches Assembly-CSharp.dll on a background thread into the app's files folder, then copies it
 * beside the status file. Results go to the caller's handler as empty messages: 4 or 5 after a
 * download, and 9 or 10 after moving the copy kept from an earlier launch. Download progress
 * arrives as message 1.
 */
package zt.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zt.util.FileUtils;

public class DllLoader {
    static final String DLL_NAME = "Assembly-CSharp.dll";
    private Handler handler;
    private File heldDll;
    private String url;
    private Thread thread;

    public DllLoader(Context context, Handler handler) {
        this.handler = handler;
        // This copy stays in the files folder after place(), so moveDll can put it back on a later
        // launch.
        heldDll = new File(context.getFilesDir(), DLL_NAME);
    }

    public void download(String url) {
        this.url = url;
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    FileUtils.download(url, heldDll, handler);
                    place();
                    handler.sendEmptyMessage(4);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                }
            }
        };
        thread.start();
    }

    public void retryDownload() {
        download(url);
    }

    // puts the DLL downloaded at an earlier launch where the game loads it
    public void moveDll() {
        try {
            place();
            handler.sendEmptyMessage(9);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Needs SplashConfig.statusFilePath set, as SplashConfig.init does. A missing kept copy makes
     * Files.copy throw, which moveDll turns into message 10.
     */
    private void place() throws IOException {
        // the game loads it from its folder, where the status file lies
        File target = new File(new File(SplashConfig.statusFilePath).getParentFile(), DLL_NAME);
        target.getParentFile().mkdirs();
        Files.copy(heldDll.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void release() {
        if (thread != null) {
            // The interrupt makes FileUtils.download throw InterruptedIOException, which is an
            // IOException, so the thread still sends message 5.
            thread.interrupt();
            thread = null;
        }
    }
}
