/*
 * Blinks the camera torch on a background thread for as long as the service lives, once the
 * battery, do-not-disrupt and ringer-mode checks in onCreate let it. onCreate holds a partial wake
 * lock and posts the shared status notification. It then either stops at once, or sets
 * FlashUtils.blinkRunning and starts both the flash thread and startAlert. The thread posts a
 * high-priority notification whose tap or Stop action broadcasts to
 * ReceiverStopFlashingForAllTypes, reads the on/off pattern from preferences, and toggles the
 * torch until it is interrupted or hits an error, then stops the service. onDestroy undoes these
 * steps in reverse order.
 */
package quavero.flashonsmsandcalls;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class ServiceCallsFlashAlert extends SettingsService
        {

    /**
     * Set by startFlashing; onDestroy interrupts it and joins it.
     */
    Thread flashThread;
    /**
     * Partial wake lock, taken in onCreate and released in onDestroy, keeping the CPU running for
     * the blink timing.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Returns the first camera whose lens faces front when the "k7" preference equals 1, otherwise
     * the first camera facing back. Cameras whose characteristics cannot be read are skipped. Null
     * means no match, and the caller then falls back to the first camera ID.
     */
    private String findCameraId(String[] cameraIds, CameraManager cameraManager) {
        if (preferences.getInt("k7", settings.defaultCameraFacing) == 1) {
            for (String cameraId : cameraIds) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        return cameraId;
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (String cameraId : cameraIds) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        return cameraId;
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void startFlashing() {
        flashThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A channel "2" notification at maximum priority, shown immediately. Tapping it
                // and its Stop action send the same broadcast to ReceiverStopFlashingForAllTypes.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ServiceCallsFlashAlert.this, "2");
                notificationBuilder.setContentTitle(ServiceCallsFlashAlert.this.getResources().getString(R.string.app_name));
                notificationBuilder.setOngoing(true);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setContentText(ServiceCallsFlashAlert.this.getResources().getString(R.string.tap_here_to_stop_flash_blinking));
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setSmallIcon(R.drawable.ic_alert_notification);
                PendingIntent pi = PendingIntent.getBroadcast(ServiceCallsFlashAlert.this, 111, new Intent(ServiceCallsFlashAlert.this, ReceiverStopFlashingForAllTypes.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pi);
                notificationBuilder.addAction(R.drawable.stop, getString(R.string.stop), pi);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                // Uses the same secondary ID that showForegroundNotification gives this class, so
                // this notification replaces the status one.
                startForeground(StatusNotificationHelper.factory.getSecondaryRequestCode(), notificationBuilder.build());


                long[] pattern;
                // The pattern is millisecond durations joined by underscores. A value with no
                // underscore, fewer than two parts, or a part that is not a number is replaced by
                // the default, and the stored value is reset to "1000_1000".
                String patternPref = preferences.getString("k21", "1000_1000");
                if (patternPref.contains("_")) {
                    String[] patternArr = patternPref.split("_");
                    if (patternArr.length >= 2) {
                        pattern = new long[patternArr.length];
                        for (int i = 0; i < pattern.length; i++) {
                            try {
                                pattern[i] = Long.parseLong(patternArr[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // One bad part makes the whole pattern fall back, rather than
                                // keeping the partly parsed array.
                                pattern = settings.defaultPattern;
                                resetPattern();
                                break;
                            }
                        }
                    } else {
                        pattern = settings.defaultPattern;
                        resetPattern();
                    }
                } else {
                    pattern = settings.defaultPattern;
                    resetPattern();
                }


                CameraManager cameraManager = null;
                String camId = null;
                boolean needToRelease = false;
                try {
                    cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    String[] cameraIds = cameraManager.getCameraIdList();
                    camId = findCameraId(cameraIds, cameraManager);
                    if (camId == null) {
                        // With no matching lens the first camera is used. An empty ID list throws
                        // here, lands in the catch and stops the service.
                        camId = cameraIds[0];
                    }
                    // index runs through the pattern across on and off phases alike, wrapping at
                    // the end. With "500_200_300" the torch is on 500 ms, off 200, on 300, off
                    // 500, on 200 and so on, so an odd-length pattern swaps on and off durations
                    // each round.
                    int index = 0;
                    while (true) {
                        // Checked between cycles; an interrupt during a sleep instead throws
                        // InterruptedException into the catch below.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        cameraManager.setTorchMode(camId, true);
                        // Tracks whether the torch is lit, so the catch can switch it off when the
                        // loop ends mid-flash.
                        needToRelease = true;
                        if (index >= pattern.length) {
                            index = 0;
                        }
                        Thread.sleep(pattern[index]);
                        index++;
                        cameraManager.setTorchMode(camId, false);
                        needToRelease = false;
                        if (index >= pattern.length) {
                            index = 0;
                        }
                        Thread.sleep(pattern[index]);
                        index++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (needToRelease) {
                        try {
                            cameraManager.setTorchMode(camId, false);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Also reached after a camera error, so a failed torch stops the service instead
                // of leaving it running.
                stopSelf();
            }
        });
        flashThread.start();

    }

    /**
     * Writes the default pattern back asynchronously, so later runs read a valid value.
     */
    void resetPattern() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("k21", "1000_1000");
        editor.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();
        //Keep the CPU awake while the flash is blinking
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallFlashing:Service");
        // A failed acquire is logged, FlashUtils.markPresetSeen is called, and onCreate carries on
        // without the lock.
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            FlashUtils.markPresetSeen(preferences, settings);
        }
        // Goes to the foreground at once, as startForegroundService requires, even if a check
        // below then stops the service.
        ServiceAppState.showForegroundNotification(this, preferences, settings);
        // Low battery or the do-not-disrupt window cancels the alert; onDestroy still runs and
        // releases the wake lock.
        if (ActivityMain.isBatteryLow(getApplicationContext(), preferences, settings) || ActivityMain.isInDoNotDisruptWindow(preferences, settings)) {
            stopSelf();
            return;
        }

        // Each ringer mode has its own preference flag that, when on, suppresses flashing in that
        // mode.
        switch (((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (preferences.getBoolean("k23", false)) {
                    stopSelf();
                    return;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (preferences.getBoolean("k25", false)) {
                    stopSelf();
                    return;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (preferences.getBoolean("k24", false)) {
                    stopSelf();
                    return;
                }
                break;
        }
        // Set before the thread starts and cleared in onDestroy after the thread has finished.
        FlashUtils.blinkRunning.set(true);

        startFlashing();
        startAlert();

    }

    @Override
    public void onDestroy() {
        // Stops the alert first, then interrupts the blink thread and waits for it. This way the
        // torch is off before blinkRunning is cleared and the wake lock released.
        stopAlert();
        try {
            flashThread.interrupt();
            flashThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FlashUtils.blinkRunning.set(false);

        try {
            // isHeld keeps release from being called on a lock whose acquire failed.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Do not restart the service after it has been killed
        return Service.START_NOT_STICKY;
    }

}
