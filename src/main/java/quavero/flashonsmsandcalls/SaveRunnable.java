/*
 * Runs on a background thread: writes the activity's app list to the database, then posts a
 * DismissRunnable to the UI thread to close the progress dialog and unlock rotation.
 */
package quavero.flashonsmsandcalls;

import android.app.ProgressDialog;

class SaveRunnable implements Runnable {
    final ProgressDialog progressDialog;
    final boolean finish;
    final ActivitySelectFlashEnabledApps ctx;

    @Override
    public void run() {
        ctx.saveToDatabase();
        ctx.runOnUiThread(new DismissRunnable(this));
    }

    SaveRunnable(ActivitySelectFlashEnabledApps ctx, ProgressDialog progressDialog, boolean finish) {
        this.ctx = ctx;
        this.progressDialog = progressDialog;
        this.finish = finish;
    }
}
