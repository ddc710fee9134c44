/*
 * Shows a modal notice naming the newer app version. stop closes it, and does nothing if show
 * never ran.
 */
package zt.update;

import android.app.AlertDialog;
import android.content.Context;

import app.main.R;

// tells the user that a newer version of the app is out
public class SplashView {
    private Context context;
    private AlertDialog dialog;

    public SplashView(Context context) {
        this.context = context;
    }

    public void show(String version) {
        // Not cancelable, so Back cannot dismiss it; only stop() does.
        dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.new_version, version))
                .setCancelable(false)
                .show();
    }

    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
