/*
 * Turns notifications posted by other apps into flash alerts and clears them again when those
 * notifications are removed. onNotificationPosted filters out posts made in the first second after
 * start, the app's own notifications, repeats of ongoing notifications and, in once mode, pairs
 * that already alerted. enqueueAlert then opens the database lazily and queues an AlertStateLoader
 * under a wake lock. A single worker thread started in onCreate drains taskQueue, and each loader
 * posts its flash back to the main looper. onDestroy stops and joins the worker before closing the
 * databases, releasing the wake lock and clearing the static torchService.
 */
package quavero.flashonsmsandcalls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

public class AppNotificationListenerService extends NotificationListenerService {

    /**
     * AlertStateLoader reads this key and treats a missing value as true.
     */
    final String defaultAllPrefKey = "DEFAULT_ALL_PREF_KEY";
    /**
     * Posts that arrive within 1000 ms of this time are ignored.
     */
    long startTime = 0;
    /**
     * Set true in onCreate and false only as the last step of onDestroy.
     */
    static boolean running;
    SharedPreferences prefs;

    /**
     * Keys are compared field by field at each use, and a null package is stored as "" so those
     * equals calls cannot hit null.
     */
    static class NotificationKey {
        NotificationKey(String pkg, int id) {
            notificationId = id;
            if (null == pkg) {
                packageName = "";
            } else {
                packageName = pkg;
            }
        }

        final int notificationId;
        final String packageName;
    }

    /**
     * The size check runs before the add, so recentKeys can hold 31 entries: at 30 nothing is
     * removed and the add makes 31, and at 31 one is removed and one is added.
     */
    final int maxRecentSize = 30;
    private final LinkedList<NotificationKey> recentKeys = new LinkedList<>();
    /**
     * Null outside once mode, and reset to null on every post while the mode is not 1.
     */
    private ArrayList<NotificationKey> alertedKeys;

    /**
     * Also serves as the monitor the worker waits on, so every access is synchronized on it.
     */
    private final LinkedList<Runnable> taskQueue = new LinkedList<>();
    private Thread worker;
    private final AtomicBoolean workerRunning = new AtomicBoolean(true);

    /**
     * Both are opened on the callback thread in enqueueAlert and read by loaders on the worker
     * thread.
     */
    volatile FlashAlertDatabase stateDb;
    volatile SQLiteDatabase db;
    private volatile PowerManager.WakeLock wakeLock;
    /**
     * Static so that AlertDispatcher and shutdownManager can reach it. It is null after onDestroy,
     * which turns late dispatchers into no-ops.
     */
    static TorchAlertService torchService;

    @Override
    public void onCreate() {
        super.onCreate();
        torchService = new TorchAlertService(this);
        running = true;
        startTime = System.currentTimeMillis();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notificationsListener:service");

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (workerRunning.get()) {
                    Runnable task;
                    synchronized (taskQueue) {
                        task = taskQueue.pollFirst();
                    }
                    if (null != task) {
                        task.run();
                    }
                    // When the queue is empty, a 2-second timed lock is taken before the untimed
                    // one is released, so the device stays awake briefly, and the thread then
                    // waits for enqueueAlert to notify. Checking and waiting under the same lock
                    // means no task added in between is missed.
                    synchronized (taskQueue) {
                        if (taskQueue.isEmpty()) {
                            acquireTimedWakeLock(2);
                            releaseWakeLock();
                            try {
                                // An interrupt from onDestroy ends the wait, and the loop then
                                // rechecks workerRunning.
                                taskQueue.wait();
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                }
            }
        });
        worker.start();
    }

    @Override
    public void onDestroy() {
        // The flag is cleared and the thread interrupted to break its wait. Joining before the
        // databases close keeps a running loader from querying a closed db.
        workerRunning.set(false);
        try {
            worker.interrupt();
            worker.join();
        } catch (Exception ignored) {

        }
        synchronized (taskQueue) {
            taskQueue.clear();
        }
        try {
            if (null != db) {
                db.close();
                db = null;
            }
        } catch (Exception ignored) {
        }
        if (null != stateDb) {
            stateDb.close();
            stateDb = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        torchService.clearAndStop();
        torchService = null;
        super.onDestroy();
        running = false;
    }

    private void acquireWakeLock() {
        try {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            FlashUtils.markPresetSeen(prefs, settings);
        }
    }

    /**
     * No reference is kept, so each lock ends only by timeout; for example, 2 gives a hold of 2000
     * ms.
     */
    private void acquireTimedWakeLock(int seconds) {
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock timedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alert:service");
        timedWakeLock.acquire(seconds * 1000L);
    }

    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Stops the torch without stopping the service, and does nothing when no service instance
     * exists.
     */
    static void shutdownManager() {
        if (null != torchService) {
            torchService.clearAndStop();
        }
    }

    PreferenceKeys settings = new PreferenceKeys();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The difference is taken as an absolute value, so a post 400 ms after onCreate is
        // dropped, and so is one timed 400 ms before it.
        if (Math.abs(System.currentTimeMillis() - startTime) < 1000) {
            return;
        }
        if (null == sbn) {
            return;
        }


        int alertMode = prefs.getInt("k20", 0);
        // Leaving once mode discards the alerted set, so switching back starts it empty.
        if (alertMode != 1) { // Not Once
            alertedKeys = null;
        }
        String pkg = sbn.getPackageName();
        if (getPackageName().equals(pkg)) {
            return;
        }
        final boolean ongoing = sbn.isOngoing();
        NotificationKey currentKey = new NotificationKey(pkg, sbn.getId());
        boolean existing = false;
        // Only ongoing notifications are tracked here, so an update reposting the same package and
        // id is skipped until the removal callback drops it. Non-ongoing repeats still alert each
        // time.
        if (ongoing) {
            for (NotificationKey key : recentKeys) {
                if (key.packageName.equals(currentKey.packageName) && key.notificationId == currentKey.notificationId) {
                    existing = true;
                    break;
                }
            }
            if (!existing) {
                if (recentKeys.size() > maxRecentSize) {
                    recentKeys.removeFirst();
                }
                recentKeys.addLast(currentKey);
            }
        }
        if (existing) {
            return;
        }
        // In once mode each package and id pair alerts at most once until its notification is
        // removed.
        if (alertMode == 1) {
            if (null != alertedKeys) {
                existing = false;
                for (NotificationKey key : alertedKeys) {
                    if (key.packageName.equals(currentKey.packageName) && key.notificationId == currentKey.notificationId) {
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    alertedKeys.add(currentKey);
                    enqueueAlert(pkg, sbn.getId());
                }
            } else {
                alertedKeys = new ArrayList<>();
                alertedKeys.add(currentKey);
                enqueueAlert(pkg, sbn.getId());
            }
        } else {
            enqueueAlert(pkg, sbn.getId());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (null == sbn) {
            return;
        }
        final String pkg = sbn.getPackageName();
        NotificationKey removed = null;
        for (NotificationKey key : recentKeys) {
            if (key.packageName.equals(pkg) && sbn.getId() == key.notificationId) {
                removed = key;
                break;
            }
        }
        if (null != removed) {
            recentKeys.remove(removed);
        }
        if (null != alertedKeys) {
            alertedKeys.removeIf(new Predicate<NotificationKey>() {
                @Override
                public boolean test(NotificationKey notificationKey) {
                    return notificationKey.packageName.equals(pkg) && sbn.getId() == notificationKey.notificationId;
                }
            });
        }

        // Called for every removal, with the same package and id the dispatcher passed to
        // startFlashAlert.
        torchService.removeAlert(sbn.getId(), sbn.getPackageName());
        final Intent intent = new Intent("ACTION_NOTIFICATION_REMOVED");
        intent.putExtra("pkg", sbn.getPackageName());
        // The id is sent as a string, while pkg stays the package name.
        intent.putExtra("id_key", sbn.getId() + "");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Does nothing unless preference k2 is true, since it defaults to false.
     */
    private void enqueueAlert(String packageName, int notifId) {
        if (prefs.getBoolean("k2", false)) {
            if (null == stateDb) {
                stateDb = new FlashAlertDatabase(getApplicationContext());
            }
            if (null == db) {
                db = stateDb.getReadableDatabase();
            }
            Runnable task = new AlertStateLoader(this, packageName, notifId);
            synchronized (taskQueue) {
                // The untimed lock is taken under the queue lock together with the add, so it
                // stays held until the worker next finds the queue empty.
                acquireWakeLock();
                taskQueue.addLast(task);
                taskQueue.notifyAll();
            }
        }
    }
}
