/*
 * Static file helpers: a recursive delete, a text write, and an HTTP download that fills a .part
 * file and renames it into place only once it is complete.
 */
package zt.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class FileUtils {
    // deletes a file, or a folder with all it holds; keepSelf keeps the folder itself
    public static void deleteFile(File file, boolean keepSelf) {
        // listFiles gives null for a plain or missing file, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child, false);
            }
        }
        if (!keepSelf) {
            file.delete();
        }
    }

    public static void writeFile(String text, String path) throws IOException {
        File file = new File(path);
        // The path must have a parent folder; any missing folders are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    // downloads url into file; handler, when given, gets message 1 (arg1 bytes so far, arg2 total) as it goes
    public static void download(String url, File file, Handler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A failed or interrupted download leaves only the .part file, so the target never holds a
        // partial download.
        File part = new File(file.getPath() + ".part");
        // A 404 or other error status makes getInputStream throw, so the caller sees an
        // IOException.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            // Content-Length, or -1 when the server does not send one; arg2 then carries -1.
            int total = connection.getContentLength();
            int done = 0;
            int num;
            while ((num = in.read(buffer)) != -1) {
                // Checked once per read of up to 8192 bytes. Thread.interrupted also clears the
                // flag.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException(url);
                }
                out.write(buffer, 0, num);
                done += num;
                if (handler != null) {
                    handler.obtainMessage(1, done, total).sendToTarget();
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
