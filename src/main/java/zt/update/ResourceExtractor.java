/*
 * Extracts a configured sequence of zip archives, read as classpath resources, one after another
 * into the app's external files directory on a background thread. start picks the first archive.
 * It restarts at zero when the saved asset version differs from the apk version, and otherwise
 * resumes at SplashConfig.unzipIndex. Each ExtractThread reports back to the Handler: message 6
 * advances to the next archive and rewrites the JSON status file, and message 8 retries the same
 * archive. currentIndex doubles as a state flag, where -2 means nothing is being extracted and -1
 * means every archive is done.
 */
package zt.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zt.util.FileUtils;

public class ResourceExtractor {
    private Context context;
    private Handler handler;
    String resourcePath;
    ExtractThread extractThread;
    /**
     * Retries already spent on the current archive; it is reset to zero whenever a new archive
     * starts, so each archive gets its own retry budget.
     */
    int unzipCount = 0;
    /**
     * Index into SplashConfig.resourceZips of the archive in progress. The handler increments it
     * before use, so -2 becomes -1, fails the >= 0 check and ends the chain without touching the
     * status file.
     */
    int currentIndex = -2;
    String errorMessage;

    public ResourceExtractor(Context context) {
        this.context = context;
        handler = initHandler();
    }

    /**
     * There are three paths: a version mismatch restarts at archive 0, a saved index below the
     * archive count resumes there, and anything else (or skipExtract) sends message 6 with
     * currentIndex -2, which only produces the Unity callback.
     */
    public void start() {
        if (!SplashConfig.skipExtract) {
            if (needsExtract()) {
                // The persisted index is reset so that the status files written afterwards count
                // from the first archive again; needsExtract guarantees index 0 exists.
                SplashConfig.unzipIndex = 0;
                currentIndex = SplashConfig.unzipIndex;
                unzipCount = 0;
                extractResource(SplashConfig.resourceZips[currentIndex]);
            } else if (SplashConfig.unzipIndex < SplashConfig.resourceZips.length) {
                currentIndex = SplashConfig.unzipIndex;
                unzipCount = 0;
                extractResource(SplashConfig.resourceZips[currentIndex]);
            } else {
                currentIndex = -2;
                handler.sendEmptyMessage(6);
            }
        } else {
            currentIndex = -2;
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Streams each entry into outputDirectory, creating directories and replacing existing files;
     * any IO failure is stored in errorMessage and rethrown unchecked, so ExtractThread's catch
     * turns it into message 8.
     */
    public void unzip(InputStream inputStream, String outputDirectory) {
        ZipEntry zipEntry = null;
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entry names end with a separator, so the last character is
                    // dropped; for example "maps/" becomes outputDirectory/maps.
                    name = name.substring(0, name.length() - 1);
                    File folder = new File(outputDirectory + File.separator + name);
                    folder.mkdirs();
                } else {
                    File out = new File(outputDirectory + File.separator + name);
                    if (out.exists()) {
                        FileUtils.deleteFile(out, false);
                    }
                    try {
                        // Parents are created here because a file entry can arrive without an
                        // earlier directory entry; a failure is ignored and surfaces at
                        // createNewFile or the stream instead.
                        out.getParentFile().mkdirs();
                    } catch (Exception e) {
                    }
                    out.createNewFile();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(out)) {
                        int num = 0;
                        byte[] buffer = new byte[2048];
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one entry in 2048-byte chunks.
                        while ((num = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, num);
                            fileOutputStream.flush();
                        }
                    }
                }
            }
        } catch (FileNotFoundException exception) {
            errorMessage = exception.getMessage();
            exception.printStackTrace();
            throw new RuntimeException(exception);
        } catch (IOException exception) {
            errorMessage = exception.getMessage();
            exception.printStackTrace();
            throw new RuntimeException(exception);
        }
    }

    /**
     * resourcePath is a shared field read by the new thread, so it is set before any earlier
     * thread is interrupted and a fresh one is started.
     */
    public void extractResource(String filePath) {
        resourcePath = filePath;
        try {
            if (extractThread != null) {
                extractThread.interrupt();
            }
            extractThread = new ExtractThread();
            extractThread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Returns true only when the saved asset version is null, empty or different from the apk
     * version and at least one archive exists; for example, saved "1.0" against apk "1.1" with two
     * archives gives true.
     */
    public boolean needsExtract() {
        if (SplashConfig.savedAssetVersion == null || SplashConfig.savedAssetVersion.equals("") || !SplashConfig.savedAssetVersion.equals(SplashConfig.apkVersion)) {
            if (SplashConfig.resourceZips.length > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void stopThread() {
        if (extractThread != null) {
            extractThread.interrupt();
        }

    }

    public int getIndex() {
        return currentIndex;
    }

    /**
     * The unzipcount key carries SplashConfig.unzipIndex, which the handler sets to the number of
     * archives already finished; with three archives, finishing the last one writes 3. A
     * JSONException is only printed, so a partly filled object can be returned.
     */
    public String buildStatusJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apkVersion", SplashConfig.apkVersion);
            jsonObject.put("assestVersion", SplashConfig.apkVersion);
            jsonObject.put("specialResVersion", SplashLoader.getInstance().versions.versions.specialResVersion);
            jsonObject.put("dllVersion", SplashConfig.dllVersion);
            jsonObject.put("unzipcount", SplashConfig.unzipIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private Handler initHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6:
                        // current zip finished or skipped: move on to the next one
                        try {
                            // Unity receives the index that just finished, or -2 when nothing was
                            // extracted, before the index moves on.
                            UnityPlayer.UnitySendMessage("(AndroidSDKCallback)", "", "" + currentIndex);
                        } catch (Exception exp) {

                        }
                        try {
                            currentIndex = currentIndex + 1;
                            unzipCount = 0;
                            // Still negative only when currentIndex was -2, so a skipped or
                            // missing archive stops the sequence here.
                            if (currentIndex >= 0) {
                                SplashConfig.unzipIndex = currentIndex;
                                if (currentIndex < SplashConfig.resourceZips.length) {
                                    FileUtils.writeFile(buildStatusJson(), SplashConfig.statusFilePath);
                                    extractResource(SplashConfig.resourceZips[currentIndex]);
                                }
                                // With N archives, finishing index N-1 makes currentIndex N: it is
                                // stored as unzipIndex, the status is written, and currentIndex
                                // becomes -1 to mark completion.
                                if (currentIndex == SplashConfig.resourceZips.length) {
                                    currentIndex = -1;
                                    FileUtils.writeFile(buildStatusJson(), SplashConfig.statusFilePath);
                                    stopThread();
                                }
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        break;
                    case 8:
                        // extraction error: retry the current zip twice at most
                        Log.e("", String.valueOf(errorMessage));
                        // unzipCount++ compares before incrementing, so values 0 and 1 pass and an
                        // archive is tried at most three times; the bounds check ignores failures
                        // that arrive after completion or a skip.
                        if (unzipCount++ < 2 && currentIndex >= 0 && currentIndex < SplashConfig.resourceZips.length) {
                            extractResource(SplashConfig.resourceZips[currentIndex]);
                        }
                        break;
                }
            }
        };
    }

    private class ExtractThread extends Thread {
        @Override
        public void run() {
            // The target is the app-specific directory under external storage, built from the
            // package name.
            String resPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/files/";
            InputStream inputStream = null;
            try {
                // The lookup goes through this class's loader, so resourcePath names a classpath
                // resource rather than a file on disk.
                inputStream = getClass().getResourceAsStream(resourcePath);
                if (inputStream == null) {
                    Log.e("没有获得到资源", resourcePath);
                    // A missing archive sets currentIndex to -2, so the following message 6 ends
                    // the sequence instead of moving on to the next archive.
                    currentIndex = -2;
                    handler.sendEmptyMessage(6);
                } else {
                    unzip(inputStream, resPath);
                    handler.sendEmptyMessage(6);
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                // The user-facing text is looked up by name at runtime from the error_iodata
                // string resource.
                SplashConfig.errorMessage = context.getString(context.getResources().getIdentifier("error_iodata", "string", context.getPackageName()));
                handler.sendEmptyMessage(8);
            }

        }
    }
}
