package quavero.flashonsmsandcalls;

import android.content.pm.ActivityInfo;

/**
 * Runs on the UI thread. A failed dismiss is only logged, so the orientation reset always happens.
 * The optional finish happens only after a save that succeeded, so a failed one keeps the edits.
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
        if (saveRunnable.finish && !saveRunnable.ctx.viewModel.changed)
            saveRunnable.ctx.finish();
    }

    DismissRunnable(SaveRunnable saveRunnable) {
        this.saveRunnable = saveRunnable;
    }
}
