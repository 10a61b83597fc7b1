/*
 * Flashes the camera torch in timed on/off patterns for alert requests, running as a started
 * Android service. Each start intent is parsed into an AlertEntry and filtered by the ringer-mode
 * preferences and the do-not-disturb and low-battery checks. Accepted entries are appended to
 * pendingAlerts, which holds at most one entry per non-null package. A single worker thread,
 * created by the first accepted alert, plays the newest entry step by step, is interrupted when
 * another alert arrives, and calls stopSelf when its loop ends or fails. pendingAlerts is shared
 * by the start path, the worker and the notification-removed receiver, so each access to it is
 * synchronized on the list.
 */
package quavero.flashonsmsandcalls;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceNotificationsAlert extends SettingsService {

    /**
     * Set by any test request and never cleared, so stopFlashing sends the test-finished broadcast
     * if any request seen by this service instance was a test.
     */
    boolean testMode = false;

    /**
     * Created by the first accepted alert and never reset to null, so later alerts only interrupt
     * it instead of starting another worker.
     */
    Thread thread;

    PackageManager packageManager;

    /**
     * Acquired in onCreate and released in stopFlashing.
     */
    volatile PowerManager.WakeLock wakeLock;

    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver alertReceiver;

    /**
     * Checked before every pattern step; only stopFlashing sets it, and then interrupts and joins
     * the worker so the loop exits promptly.
     */
    AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * One queued alert: its timings plus the playback position and repeat count, which the worker
     * updates under the pendingAlerts lock, so an entry displaced by a newer one resumes where it
     * stopped once the newer one finishes.
     */
    static class AlertEntry {

        final long[] pattern;

        /**
         * Position of the next step to play; it wraps back to 0 after the last step.
         */
        AtomicInteger index = new AtomicInteger(0);

        /**
         * Further passes after the first, so the pattern plays repeats + 1 times; repeats 1 gives
         * two passes.
         */
        final AtomicInteger remainingRepeats;

        final String label;
        final String packageName;
        final String idKey;
        AlertEntry(String packageName, String label, String idKey, long[] pattern, int repeats){
            this.label = label;
            this.packageName = packageName;
            this.idKey = idKey;

            this.pattern = pattern;
            this.remainingRepeats = new AtomicInteger(repeats);
        }

    }

    /**
     * Newest entry at the tail; the worker always plays the tail.
     */
    final LinkedList<AlertEntry> pendingAlerts = new LinkedList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path through handleStartIntent returns START_NOT_STICKY.
        return handleStartIntent(intent);
    }

    /**
     * Returns the first camera whose LENS_FACING matches preference k7 (1 selects front, any other
     * value back), skipping ids whose characteristics cannot be read; null when none match, and
     * the worker then falls back to the first id.
     */
    private String findCameraId(String[] cameraIds, CameraManager cameraManager, PreferenceKeys settings) {

        int facing = preferences.getInt("k7", settings.defaultCameraFacing);
        // try find first front camera id
        if(facing == 1) {
             for (String cameraId : cameraIds) {
                 try {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer value = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (value != null) {
                        if (value == CameraCharacteristics.LENS_FACING_FRONT) {
                            // if front camera found
                            return cameraId;
                        }
                    }
                 } catch (CameraAccessException e) {
                    e.printStackTrace();
                 }
             }

         }  else {// else try find the first back camera id

            for (String cameraId : cameraIds) {

                try {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer value = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (value != null) {
                        if (value == CameraCharacteristics.LENS_FACING_BACK) {
                            // if back camera found
                            return cameraId;
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

        }

        // fail to find camera
        return null;
    }

    /**
     * Validates the intent, queues an AlertEntry and starts or interrupts the worker; on every
     * rejected request the service stops itself only when no worker exists, so a running blink is
     * never cut off by a bad request.
     */
    private int handleStartIntent(Intent intent) {

        // A null intent carries no alert.
        if (intent == null) {
            if (thread == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // A real alert during a test keeps testMode, so the test still gets its finished broadcast.
        boolean test = intent.getBooleanExtra("test", false);
        testMode |= test;

        String pat = intent.getStringExtra("pattern");
        int reps = intent.getIntExtra("repeats", 0);
        String pkg = intent.getStringExtra("pkg");

        String key = intent.getStringExtra("id_key");

        // Stays null when pkg is missing or not installed, and an entry with a null label never
        // posts the alert notification.
        String appName = null;
        if (pkg != null){
            if (packageManager == null) packageManager = getPackageManager();
            PackageInfo pi = null;
            try {
                pi = packageManager.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (pi != null){
                appName =  pi.applicationInfo.loadLabel(packageManager).toString();
            }
        }

        if (pat == null){
            // if pattern is not valid, and no previous alert found
            if (thread == null){
                stopSelf();
            }
            // return to terminate
            return START_NOT_STICKY;
        }

        // split the pattern by "_", each part is a timing in milliseconds
        String[] parts = pat.split("_");
        // At least two timings are needed; split drops trailing empty strings, so "500_200_" gives
        // two parts and passes, while "500__200" has an empty middle part and fails parseLong
        // below.
        if (parts.length < 2) {
            if (thread == null) stopSelf();
            return START_NOT_STICKY;
        }

        long timings[] = new long[parts.length];
        try {
            // Any non-numeric part rejects the whole request; negative numbers parse here but
            // later make Thread.sleep throw, which ends the worker through its outer catch.
            for (int i = 0; i < parts.length; i++) timings[i] = Long.parseLong(parts[i]);
        } catch (Exception e) {
            e.printStackTrace();
            if (thread == null) stopSelf();
            return START_NOT_STICKY;
        }


        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        int mode = audio.getRingerMode();

        // Stays true unless a ringer-mode preference or a suppression check rejects the alert;
        // preferences k26, k27 and k28 default to false, so all ringer modes allow alerts by
        // default.
        boolean ok = true;
        // A test request ignores both the ringer-mode switches and the suppression checks below.
        if (!test) {
            switch (mode) {
                case AudioManager.RINGER_MODE_SILENT:

                    // alerts are switched off for silent mode
                    if (preferences.getBoolean("k27", false))
                        ok = false;

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:

                    // alerts are switched off for vibrate mode
                    if (preferences.getBoolean("k28", false))
                        ok = false;

                    break;
                case AudioManager.RINGER_MODE_NORMAL:

                    // alerts are switched off for normal mode
                    if (preferences.getBoolean("k26", false))
                        ok = false;

                    break;
            }
        }


        // skip the alert when the current state suppresses it
        if (ok && !test) {
            if (ActivityMain.isInDoNotDisruptWindow(preferences, settings) ||
                    ActivityMain.isBatteryLow(getApplicationContext(), preferences, settings)) {
                ok = false;
            }
        }

        if (ok) {
            synchronized (pendingAlerts) {
                // Replacing older entries of the same package keeps one entry per package; a null
                // pkg removes nothing, so such entries can accumulate.
                removeAlertsForPackage(pkg);
                pendingAlerts.addLast(new AlertEntry(pkg, appName, key, timings, reps));
            }

            // The interrupt ends the current sleep early so the new tail entry starts on the next
            // step; an interrupt that arrives outside a sleep stays pending and ends the next
            // sleep at once.
            if (thread != null) {
                thread.interrupt();
            }  else {
                // Worker loop: each iteration takes one step of the tail entry, sets the torch and
                // sleeps for that step's timing.
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CameraManager manager = null;
                        String id = null;
                        boolean torchLit = false;

                            try {
                                manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

                                int index;
                                String[] cameraIds = manager.getCameraIdList();

                                // An empty camera id list makes the fallback cameraIds[0] throw,
                                // which the outer catch reports as a toast.
                                id = findCameraId(cameraIds, manager, settings);


                                // fall back to the first camera in the list
                                if (id == null)
                                    id = cameraIds[0];

                                // Starting from "" makes the first non-null label post the
                                // notification; later entries repost it only when their label
                                // differs.
                                String lastLabel = "";

                                while (!stopRequested.get()) {
                                    AlertEntry entry;
                                    synchronized (pendingAlerts) {
                                        if (pendingAlerts.isEmpty()) break;

                                        // Worked trace for pattern [500,200,500,1000]:
                                        // getAndIncrement returns 3 and leaves 4, which is reset
                                        // to 0, so the step after the last is step 0 again.
                                        entry = pendingAlerts.getLast();

                                        // get and increment
                                        index = entry.index.getAndIncrement();

                                        // if current entry index over its pattern length
                                        if (entry.index.get() >= entry.pattern.length) {
                                            // reset
                                            entry.index.set(0);
                                        }

                                        // handle repetition when the last step of the pattern is reached
                                        if (index == entry.pattern.length - 1) {
                                            // With repeats 1, the first time step 3 is reached the
                                            // count drops to 0 and the pattern plays again; the
                                            // second time the entry is polled. If other entries
                                            // remain, this final step still runs with the removed
                                            // entry before the next tail is taken.
                                            if (entry.remainingRepeats.get() == 0) {
                                                // finished this alert
                                                pendingAlerts.pollLast();
                                                // if no more alerts, stop the complete alert service now
                                                if (pendingAlerts.isEmpty()) break;
                                            } else {
                                                // if more repetitions are required
                                                // continue
                                                entry.remainingRepeats.decrementAndGet();
                                            }
                                        }
                                    }

                                    // wait while the flash is marked busy
                                    try {
                                        // The catch sits outside the while, so an interrupt ends
                                        // the wait immediately instead of retrying.
                                        while(FlashUtils.blinkRunning.get()){
                                            // sleep for 1 second
                                            Thread.sleep(1000);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // index is even then torch on
                                    // if odd then torch off
                                    boolean onOff = index == 0 || (index & 1) == 0;

                                    // switch the torch when the state changes
                                    if (onOff != torchLit) {
                                        torchLit = onOff;
                                        manager.setTorchMode(id, onOff);
                                    }

                                    if (entry.label != null && !entry.label.equals(lastLabel)){
                                        lastLabel = entry.label;
                                        showAlertNotification(entry.label,  NotificationCompat.PRIORITY_MAX);
                                    }

                                    try {
                                        // If interrupted, the step is cut short, but the index has
                                        // already advanced, so the entry resumes at its next step.
                                        Thread.sleep(entry.pattern[index]);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // turn the torch off once blinking ends
                                if (torchLit) {
                                    manager.setTorchMode(id, false);
                                }

                            } catch (Exception e) {

                                e.printStackTrace();

                                // try to close the torch finally if possible
                                if (torchLit) {
                                    try{ manager.setTorchMode(id, false); } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }

                                // Camera access failures get a localized message by reason; any
                                // other exception is shown as its own text.
                                if (e instanceof  CameraAccessException) {
                                    CameraAccessException cameraAccessException = (CameraAccessException) e;
                                    int reason = cameraAccessException.getReason();
                                    showCameraError(reason);
                                } else {
                                    showToast(e.toString());
                                }

                            }


                        // Reached after a normal end, a stop request or a failure; stopping the
                        // service leads to onDestroy and stopFlashing.
                        stopSelf();
                    }
                });
                thread.start();
            }

        }// end of "if is ok", return

        if (thread == null) stopSelf();
        return START_NOT_STICKY;
    }


    /**
     * CAMERA_IN_USE and MAX_CAMERAS_IN_USE get their own messages; every other reason gets the
     * generic no-access message.
     */
    private void showCameraError(int reason){
        switch (reason){
            case CameraAccessException.CAMERA_IN_USE:
                // camera in use
                showResourceToast(R.string.the_app_can_not_access_camera_flash_other_use_it);
                break;
            case CameraAccessException.MAX_CAMERAS_IN_USE:
                // max camera in use
                showResourceToast(R.string.the_app_can_not_access_camera_flash_max_in_use);
                break;
            default:
                // default, no access
                showResourceToast(R.string.the_app_can_not_access_camera_flash);
                break;
        }
    }

    /**
     * Called from the worker whenever the blinking entry's label changes, so the foreground
     * notification names the app whose alert is flashing.
     */
    private void showAlertNotification(@Nullable String appName, @Nullable Integer priority){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this ,
                "3");

        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setContentText(getResources().getString(R.string.tap_here_to_stop_flash_blinking));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_alert_notification);

        // The same broadcast PendingIntent serves both the tap and the Stop action, so either one
        // reaches ReceiverStopFlashingForAllTypes.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 11,
                new Intent(this, ReceiverStopFlashingForAllTypes.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);
        builder.addAction(R.drawable.stop, getString(R.string.stop), contentIntent);

        // A null priority falls back to PRIORITY_MAX.
        if (priority == null){
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(priority);
        }

        // Reposting for a new label then updates the notification without alerting again.
        builder.setOnlyAlertOnce(true);

        // The expanded text adds the source app name under the stop hint.
        if (appName != null){
            String text = getString(R.string.tap_here_to_stop_flash_blinking) + '\n' +
                    getString(R.string.flash_alert_due_to_note_from) + ": " + appName;
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        builder.setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        startForeground(StatusNotificationHelper.factory.getTertiaryRequestCode(), builder.build());
    }

    /**
     * Callers must hold the pendingAlerts lock; a null pkg leaves the queue unchanged.
     */
    private void removeAlertsForPackage(@Nullable String pkg){
        if (pkg == null) return;
        Iterator<AlertEntry> it = pendingAlerts.iterator();
        AlertEntry entry;
        while (it.hasNext()){
            entry = it.next();
            if (pkg.equals(entry.packageName))
                it.remove();
        }
    }

    /**
     * Ends blinking, announces the end of a test run and releases the wake lock.
     */
    protected void stopFlashing(){

        stopRequested.set(true);

        try {
            // When no worker was ever started, the null thread throws here and the exception is
            // caught, so the broadcast and wake-lock release below still run.
            thread.interrupt();
            // Joining waits until the worker has left its loop and switched the torch off.
            thread.join();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (testMode){
            // for test mode, notify test finished
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                    "ahappstestfinshed"));
        }

        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posted to the main looper because these toasts are raised from the worker thread.
     */
    private void showResourceToast(final int id){
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServiceNotificationsAlert.this, id, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showToast(final String text){
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServiceNotificationsAlert.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceAppState.showForegroundNotification(this, preferences, settings);

        // make CPU keep running when screen is off.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager != null){
            // A partial wake lock with no timeout keeps the CPU running the blink loop with the
            // screen off; it is held until stopFlashing releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "FlashAlertOnNotifications:Service");

            try {
                wakeLock.acquire();

            } catch (Exception e){
                // If acquiring fails, the service keeps running without the lock after this call
                // and a toast.
                FlashUtils.markPresetSeen(preferences, settings);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        // Drops the queued entry whose package and id key both match a removed notification. The
        // worker is not interrupted, so if that entry was blinking, its current step finishes
        // before the next tail is taken, or the loop ends if the queue is empty.
        alertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ACTION_NOTIFICATION_REMOVED".equals(intent.getAction())) {
                    try {
                        String key = intent.getStringExtra("id_key");
                        String pkg = intent.getStringExtra("pkg");

                        // A removal lacking either extra matches nothing, so it is ignored.
                        if (pkg == null || key == null)
                            return;

                        synchronized (pendingAlerts) {
                            Iterator<AlertEntry> it = pendingAlerts.iterator();
                            AlertEntry entry;
                            while (it.hasNext()) {
                                entry = it.next();
                                if (pkg.equals(entry.packageName)) {
                                    if (key.equals(entry.idKey)) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(alertReceiver,
                new IntentFilter("ACTION_NOTIFICATION_REMOVED"));

        onServiceCreated();
    }

    @Override
    public void onDestroy() {

        onServiceDestroying();

        // The worker is stopped before the receiver is unregistered.
        stopFlashing();

        localBroadcastManager.unregisterReceiver(alertReceiver);

        super.onDestroy();
    }
}
