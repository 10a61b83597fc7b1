package quavero.flashonsmsandcalls;

import android.content.pm.ActivityInfo;

/**
 * Runs on the UI thread. A failed dismiss is only logged, so the orientation reset and the
 * optional finish always happen.
 */
class DismissRunnable implements Runnable {
    final SaveRunnable saveRunnable;

    @Override
    public void run() {
        try {
            saveRunnable.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveRunnable.ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (saveRunnable.finish)
            saveRunnable.ctx.finish();
    }

    DismissRunnable(SaveRunnable saveRunnable) {
        this.saveRunnable = saveRunnable;
    }
}
