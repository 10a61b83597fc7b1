/*
 * Flashes the camera torch on a background thread while an ongoing notification offers a tap or
 * Stop action that broadcasts to ReceiverStopFlashingForAllTypes. start() takes a partial wake
 * lock, then gives up and releases it on low battery, during the ActivityMain quiet window, or
 * when the current ringer mode has its opt-out preference set; otherwise it sets
 * FlashUtils.blinkRunning and starts the thread and the inherited listening. The thread switches
 * the torch on and off with durations parsed from preference "k21", stepping through them in a
 * cycle. stop() undoes these steps in turn, and blinkThread being non-null is what makes a second
 * start() do nothing.
 */
package quavero.flashonsmsandcalls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

class FlashBlinkService extends ShakeSensorBase {
    /**
     * Replaced on every start() that gets past the running check; the early exits in start()
     * release it, and stop() releases it only if still held.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Non-null from startBlinking() until stop() clears it; early exits in start() leave it null,
     * so a later start() tries again.
     */
    Thread blinkThread;

    protected FlashBlinkService(Context appContext) {
        super(appContext);
    }

    /**
     * With "k7" equal to 1 it returns the first front-facing camera, otherwise the first
     * back-facing one; ids whose characteristics cannot be read are skipped, and null means no
     * camera matched.
     */
    private String findCameraId(String[] cameraIdList, CameraManager cameraManager) {
        String cameraId = null;
        if (preferences.getInt("k7", preferenceKeys.defaultCameraFacing) == 1) {
            for (String id : cameraIdList) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                        cameraId = id;
                        break;
                    }
                } catch (CameraAccessException ignored) { }
            }
        } else {
            for (String id : cameraIdList) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    }
                } catch (CameraAccessException ignored) { }
            }
        }
        return cameraId;
    }

    private void startBlinking() {
        showNotification();
        blinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored pattern is underscore-separated milliseconds. Unreadable values, or
                // ones with fewer than two parts (e.g. "1000_"), fall back to preferenceKeys.defaultPattern,
                // and "k21" is rewritten to "1000_1000".
                String storedPatternString = preferences.getString("k21", "1000_1000");

                long[] patternList;
                if (!storedPatternString.contains("_")) {
                    patternList = preferenceKeys.defaultPattern;
                    resetPattern();
                } else {
                    String[] split = storedPatternString.split("_");
                    if (split.length < 2) {
                        patternList = preferenceKeys.defaultPattern;
                        resetPattern();
                    } else {
                        patternList = new long[split.length];
                        try {
                            for (int i = 0; i < split.length; i++) {
                                patternList[i] = Long.parseLong(split[i]);
                            }
                        } catch (Exception e) {
                            patternList = preferenceKeys.defaultPattern;
                            resetPattern();
                        }
                    }
                }

                CameraManager cameraManager = null;
                String cameraId = null;
                // Set only when blinking stopped during the on phase or while turning the torch off
                boolean isTorchOn = false;

                try {
                    cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
                    String[] cameraIdList = cameraManager.getCameraIdList();

                    cameraId = findCameraId(cameraIdList, cameraManager);
                    if (cameraId == null) {
                        // An empty id list throws here, which the outer catch absorbs, so the
                        // thread ends without flashing.
                        cameraId = cameraIdList[0];
                    }

                    // The index runs across on and off phases together, so with [500, 1000, 200]
                    // the torch goes on 500, off 1000, on 200, off 500, on 1000, and an odd-length
                    // pattern swaps on and off roles every cycle.
                    int idx = 0;
                    while (true) {
                        // Checked only at the top of each cycle; an interrupt that lands during a
                        // sleep arrives as an InterruptedException instead.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        isTorchOn = true;
                        cameraManager.setTorchMode(cameraId, true);
                        try {
                            if (idx >= patternList.length) idx = 0;
                            Thread.sleep(patternList[idx]);
                            idx += 1;
                            cameraManager.setTorchMode(cameraId, false);
                        } catch (Exception e) {
                            // Leaving through break keeps isTorchOn true, so the code after the
                            // loop switches the torch off when the on-phase sleep was interrupted
                            // or the off call failed.
                            break;
                        }
                        if (idx >= patternList.length) idx = 0;
                        // An interrupt during this off-phase sleep goes to the outer catch, which
                        // clears isTorchOn because the torch is already off.
                        Thread.sleep(patternList[idx]);
                        idx += 1;
                    }

                } catch (Exception ignored) {
                    isTorchOn = false;
                }

                try {
                    if (isTorchOn) {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (Exception ignored) { }
            }
        });
        blinkThread.start();
        // Begins the inherited listening after the thread is running; stop() ends it before
        // touching the thread.
        startListening();
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "2");
        builder.setContentTitle(appContext.getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentText(appContext.getString(R.string.tap_here_to_stop_flash_blinking));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_alert_notification);
        Intent i = new Intent(appContext, ReceiverStopFlashingForAllTypes.class);
        // The same broadcast serves as both the tap action and the Stop button; request code 111
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent, and an explicit mutability flag is
        // required on recent Android versions.
        PendingIntent stopFlashingIntent = PendingIntent.getBroadcast(appContext, 111, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(stopFlashingIntent);
        builder.addAction(R.drawable.stop, appContext.getString(R.string.stop), stopFlashingIntent);
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelNotification() cancels by this same id, so the two must stay in step.
        notificationManager.notify(StatusNotificationHelper.factory.getQuaternaryRequestCode(), builder.build());
    }

    private void releaseWakeLock() {
        try {
            // Used only on the early exits in start(); if the acquire failed, release() throws and
            // the exception is dropped.
            wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    private void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(StatusNotificationHelper.factory.getQuaternaryRequestCode());
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the blink thread when "k21" cannot be parsed; apply() writes asynchronously, so
     * the current run keeps using the in-memory default.
     */
    void resetPattern() {
        SharedPreferences.Editor pref = preferences.edit();
        pref.putString("k21", "1000_1000");
        pref.apply();
    }

    void start() {
        if (blinkThread != null) {
            return;
        }

        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallFlashing:Service");

        try {
            wakeLock.acquire();
        } catch (Exception ignored) {
            // When the acquire fails, "k30" is set through markPresetSeen and start() carries on
            // without the lock.
            FlashUtils.markPresetSeen(preferences, preferenceKeys);
        }

        // These exits, like the ringer-mode ones below, leave blinkThread null and blinkRunning
        // untouched.
        if (ActivityMain.isBatteryLow(appContext, preferences, preferenceKeys)
                || ActivityMain.isInDoNotDisruptWindow(preferences, preferenceKeys)) {
            releaseWakeLock();
            return;
        }

        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Each ringer mode has its own opt-out key: "k23" silent, "k24" vibrate, "k25" normal; any
        // other mode never opts out.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (preferences.getBoolean("k23", false)) {
                    releaseWakeLock();
                    return;
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                if (preferences.getBoolean("k24", false)) {
                    releaseWakeLock();
                    return;
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                if (preferences.getBoolean("k25", false)) {
                    releaseWakeLock();
                    return;
                }
                break;
        }

        // Set before the thread starts, so other code sees blinking as running as soon as start()
        // commits to it.
        FlashUtils.blinkRunning.set(true);

        startBlinking();
    }

    public void stop() {

        // Stops the inherited listening before the thread.
        stopListening();

        try {
            blinkThread.interrupt();
            // Joining waits for the thread's final torch-off, so the torch is off before the
            // notification goes; if start() never ran, the null thread throws and the catch drops
            // it.
            blinkThread.join();
        } catch (Exception ignored) {
        }

        blinkThread = null;

        FlashUtils.blinkRunning.set(false);

        cancelNotification();

        try {
            // A null wake lock, from stop() without an earlier start(), throws here and is
            // ignored.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }
}
