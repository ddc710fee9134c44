/*
 * Singleton that turns loader events into status text, progress and a download question on the
 * activity's views. init must run first with the activity and the loader's handler, because every
 * other method uses the views and handler it stores. onStart also moves the loader on once the
 * splash delay is over.
 */
package zt.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.main.R;
import zt.update.SplashConfig.Stage;

// writes what the loader does on the downloaddll layout
public class Reporter {
    static final int SPLASH_MILLIS = 1500;
    private static Reporter instance;
    private Context context;
    private Handler handler;
    private TextView status;
    private ProgressBar progress;

    public static Reporter getInstance() {
        if (instance == null) {
            instance = new Reporter();
        }
        return instance;
    }

    /**
     * The context must be an Activity whose content view already holds R.id.status and
     * R.id.progress. Otherwise the cast fails, or the lookups give null and later setText calls
     * fail.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        status = ((Activity) context).findViewById(R.id.status);
        progress = ((Activity) context).findViewById(R.id.progress);
    }

    // shows the splash, and ends it a short time later
    public void onStart() {
        status.setText(R.string.checking);
        // Runs on the handler's thread SPLASH_MILLIS (1500 ms) later. It sets the loader's stage
        // to splashFinish before asking it to advance.
        handler.postDelayed(new Runnable() {
            public void run() {
                SplashLoader.getInstance().stage = Stage.splashFinish;
                SplashLoader.getInstance().advance();
            }
        }, SPLASH_MILLIS);
    }

    public void onInvalidUrl() {
        status.setText(R.string.invalid_url);
    }

    public void onVersionChecked() {
        status.setText(R.string.version_checked);
    }

    public void onLoadDll() {
        status.setText(R.string.loading_dll);
    }

    public void setProgress(float percent) {
        // The fraction is cut, not rounded: 99.9 shows as 99.
        progress.setProgress((int) percent);
    }

    public void onEnterMain() {
        status.setText(R.string.entering);
    }

    public void onLoadFailed() {
        status.setText(R.string.load_failed);
    }

    public void onRetryFailed() {
        status.setText(R.string.retry_failed);
    }

    public void onDllDownloadFailed() {
        status.setText(R.string.dll_failed);
    }

    // asks whether to download the update; yes sends message 11
    public void onDllUnavailable() {
        // The No button has no listener, so it only closes the dialog and nothing is sent to the
        // handler.
        new AlertDialog.Builder(context)
                .setMessage(R.string.dll_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(11);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
