/*
 * Tests the notification listener end to end. setUp adds a back camera "0", counts every time its
 * torch turns on, installs two apps named Chat and Mail, enables k2 with a 50_50 pattern and one
 * repeat, and creates AppNotificationListenerService. Each test feeds StatusBarNotifications to
 * onNotificationPosted and onNotificationRemoved, then judges the outcome by the flash count, the
 * torch mode, and the status notification posted under StatusNotificationHelper.factory's primary
 * request code while an alert plays. Alerts play out asynchronously, so tests poll with
 * TestSupport.waitUntil instead of asserting right after a post. Further tests cover per-app rows
 * in FlashAlertDatabase and their migration, suppression by ringer mode, battery and quiet time, a
 * newer alert taking over, the stop action, and teardown.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NotificationFlashTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Only turn-on events are counted, so a full 50_50 cycle counts as one flash.
     */
    private final AtomicInteger flashes = new AtomicInteger();
    /**
     * The controller is kept as a field so tearDown can destroy the service, and the destroy test
     * can replace it.
     */
    private ServiceController<AppNotificationListenerService> controller;
    private AppNotificationListenerService listener;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // torchOn reads camera "0", so this is the only camera the service can use.
        TestSupport.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        // A null handler delivers the callback on the calling thread's looper.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (enabled) {
                    flashes.incrementAndGet();
                }
            }
        }, null);
        // The labels registered here are the names the flash notification shows, such as ": Chat".
        TestSupport.install(app, "com.chat", "Chat", false);
        TestSupport.install(app, "com.mail", "Mail", false);
        // With k13 at 1, the 50_50 pattern plays twice, so an alert that is not suppressed counts
        // as 2 flashes.
        prefs.edit().putBoolean("k2", true).putString("k12", "50_50").putInt("k13", 1).commit();
        controller = Robolectric.buildService(AppNotificationListenerService.class).create();
        listener = controller.get();
        // Notifications in the first second of the listener's life are ignored.
        Thread.sleep(1100);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        TestSupport.resetStatics();
    }

    /**
     * Uses the package as both the package and the op package, with a null tag and this process's
     * user; ongoing sets FLAG_ONGOING_EVENT.
     */
    private static StatusBarNotification sbn(String pkg, int id, boolean ongoing) {
        Notification notification = new Notification();
        if (ongoing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), 0);
    }

    private boolean torchOn() {
        return shadowOf(cameras).getTorchMode("0");
    }

    private String flashNote() {
        // null means no flash notification is showing; an empty string means one is showing but
        // has no big text, so the two cases stay distinct.
        Notification flash = shadowOf(notifications).getNotification(StatusNotificationHelper.factory.getPrimaryRequestCode());
        if (flash == null) {
            return null;
        }
        CharSequence text = flash.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        return text == null ? "" : text.toString();
    }

    /** The torch service's wake lock, which its alerts take while they play. */
    private static PowerManager.WakeLock torchWakeLock() throws Exception {
        // Reads the field from the static torchService held by the listener; setAccessible lets
        // the test read it whatever its access.
        Field wakeLock = TorchAlertService.class.getDeclaredField("wakeLock");
        wakeLock.setAccessible(true);
        return (PowerManager.WakeLock) wakeLock.get(AppNotificationListenerService.torchService);
    }

    /** Posts and waits until the alert it causes, if any, has played out; returns the torch flashes. */
    private int post(StatusBarNotification sbn) throws InterruptedException {
        int before = flashes.get();
        listener.onNotificationPosted(sbn);
        // Gives the alert time to start; without this pause the wait below could pass at once,
        // before the torch had turned on.
        TestSupport.runFor(300);
        TestSupport.waitUntil(() -> !torchOn() && flashNote() == null);
        // The difference counts only the flashes caused by this post.
        return flashes.get() - before;
    }

    @Test
    public void everyAppFlashesWithTheDefaultPatternAndTheNotificationNamesIt() throws Exception {
        listener.onNotificationPosted(sbn("com.chat", 7, false));
        // Waits for the torch and the notification separately, because either one may appear
        // first.
        TestSupport.waitUntil(() -> torchOn());
        TestSupport.waitUntil(() -> flashNote() != null);
        assertTrue(flashNote(), flashNote().endsWith(": Chat"));
        TestSupport.waitUntil(() -> !torchOn() && flashNote() == null);
        // k13 = 1 repeat: the pattern plays twice.
        assertEquals(2, flashes.get());
    }

    /**
     * Writes a row straight into the apps table; alerts "d" with repeats -1 is the same pair the
     * migration writes and the use-default button returns.
     */
    private void saveRow(SQLiteDatabase db, String pkg, int state, String alerts, int repeats) {
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        values.put("app_state", state);
        values.put("alerts", alerts);
        values.put("repeats", repeats);
        db.insert("apps", null, values);
    }

    @Test
    public void aSavedSelectionDecidesPerApp() throws Exception {
        FlashAlertDatabase helper = new FlashAlertDatabase(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        saveRow(db, "com.own", 1, "50_50_50_50", 0);
        saveRow(db, "com.default", 1, "d", -1);
        saveRow(db, "com.off", 0, "d", -1);
        // The helper is closed so the service reads the rows through its own connection.
        helper.close();
        // With this key false, the apps table decides for each package instead of letting every
        // app flash.
        prefs.edit().putBoolean("DEFAULT_ALL_PREF_KEY", false).commit();

        // com.own uses its own 50_50_50_50 pattern with no repeat, which gives two on-phases and
        // so 2 flashes.
        assertEquals(2, post(sbn("com.own", 1, false)));
        // com.default is enabled with "d", so it plays the default 50_50 pattern twice.
        assertEquals(2, post(sbn("com.default", 1, false)));
        // com.off has app_state 0, and com.none has no row, so neither of them flashes.
        assertEquals(0, post(sbn("com.off", 1, false)));
        assertEquals(0, post(sbn("com.none", 1, false)));
    }

    @Test
    public void ownNotificationsFlashOffAndRepeatedPostsAreFiltered() throws Exception {
        // Notifications from this app itself never flash.
        assertEquals(0, post(sbn(app.getPackageName(), 1, false)));
        // With k2 off, no notification flashes at all.
        prefs.edit().putBoolean("k2", false).commit();
        assertEquals(0, post(sbn("com.chat", 1, false)));
        prefs.edit().putBoolean("k2", true).commit();

        // An ongoing notification flashes once until it is removed.
        assertEquals(2, post(sbn("com.chat", 2, true)));
        assertEquals(0, post(sbn("com.chat", 2, true)));
        // Removing the ongoing notification clears its record, so the same post flashes again.
        listener.onNotificationRemoved(sbn("com.chat", 2, true));
        assertEquals(2, post(sbn("com.chat", 2, true)));

        // Once mode: one flash per package and id until it is removed; other ids still flash.
        prefs.edit().putInt("k20", 1).commit();
        assertEquals(2, post(sbn("com.chat", 3, false)));
        assertEquals(0, post(sbn("com.chat", 3, false)));
        assertEquals(2, post(sbn("com.chat", 4, false)));
        listener.onNotificationRemoved(sbn("com.chat", 3, false));
        assertEquals(2, post(sbn("com.chat", 3, false)));
        // Every post flashes again once the mode is left.
        prefs.edit().putInt("k20", 0).commit();
        // With k20 back at 0, the same package and id flash on every post again.
        assertEquals(2, post(sbn("com.chat", 3, false)));
    }

    @Test
    public void removingTheNotificationDropsItsAlertAndIsAnnounced() throws Exception {
        final List<String> removed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each removal broadcast as pkg/id_key so the single expected entry can be
                // compared.
                removed.add(intent.getStringExtra("pkg") + "/" + intent.getStringExtra("id_key"));
            }
        }, new IntentFilter("ACTION_NOTIFICATION_REMOVED"));
        // 200_200 with 50 repeats plays 51 times 400 ms, about 20.4 s, so only the removal can end
        // it within the 2 s bound.
        prefs.edit().putString("k12", "200_200").putInt("k13", 50).commit();

        listener.onNotificationPosted(sbn("com.mail", 5, false));
        TestSupport.waitUntil(() -> torchOn());
        listener.onNotificationRemoved(sbn("com.mail", 5, false));
        long removedAt = System.currentTimeMillis();
        TestSupport.waitUntil(() -> !torchOn() && flashNote() == null);
        // The alert must stop within 2 s of the removal instead of playing out its 20 s.
        assertTrue(System.currentTimeMillis() - removedAt < 2000);
        assertEquals(1, removed.size());
        // The id_key extra carries the notification id as text, "5".
        assertEquals("com.mail/5", removed.get(0));
    }

    @Test
    public void ringerModeSwitchesAndQuietChecksSuppressAlerts() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The switches and ringer modes are paired by index: k26 with normal, k27 with silent, k28
        // with vibrate.
        String[] switches = {"k26", "k27", "k28"};
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE};
        for (int i = 0; i < switches.length; i++) {
            audio.setRingerMode(modes[i]);
            prefs.edit().putBoolean(switches[i], true).commit();
            // The key is the assertion message, so a failure names the switch that did not
            // suppress the alert.
            assertEquals(switches[i], 0, post(sbn("com.chat", i, false)));
            // The switch is turned off again so that only one suppression rule applies in each
            // round.
            prefs.edit().putBoolean(switches[i], false).commit();
        }
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With every switch off and the ringer normal, the alert plays: 2 flashes.
        assertEquals(2, post(sbn("com.chat", 10, false)));

        // 5 percent is below the default level, so the battery rule suppresses the alert once k6
        // is on.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5);
        prefs.edit().putBoolean("k6", true).commit();
        assertEquals(0, post(sbn("com.chat", 11, false)));
        // A window from 0:0 to 23:59 covers nearly the whole day, so the quiet-time rule
        // suppresses the alert.
        prefs.edit().putBoolean("k6", false).putBoolean("k5", true).putString("k10", "0:0").putString("k11", "23:59").commit();
        assertEquals(0, post(sbn("com.chat", 12, false)));
        // A suppressed alert starts no blinking, so it holds no wake lock either.
        assertFalse(torchWakeLock().isHeld());
    }

    @Test
    public void aNewerAlertPlaysFirstAndTheOlderOneResumesAfterIt() throws Exception {
        // 150_150 with 3 repeats plays 4 times 300 ms, about 1.2 s, long enough for the Mail post
        // to arrive in the middle of it.
        prefs.edit().putString("k12", "150_150").putInt("k13", 3).commit();
        listener.onNotificationPosted(sbn("com.chat", 1, false));
        TestSupport.waitUntil(() -> flashNote() != null && flashNote().endsWith(": Chat"));
        // The wake lock of the Chat alert is captured now; it must be released once all the alerts
        // have ended.
        PowerManager.WakeLock firstWakeLock = torchWakeLock();
        listener.onNotificationPosted(sbn("com.mail", 1, false));
        final List<String> notes = new ArrayList<>();
        notes.add("Chat");
        // Polls the notification and records every change of sender until the notification
        // disappears; a null note ends the wait.
        TestSupport.waitUntil(() -> {
            String note = flashNote();
            if (note == null) {
                return true;
            }
            // The sender is the text after the last ": " in the notification text.
            String sender = note.substring(note.lastIndexOf(": ") + 2);
            if (!sender.equals(notes.get(notes.size() - 1))) {
                notes.add(sender);
            }
            return false;
        });
        // Mail takes over from Chat, and Chat then resumes, so the senders shown are Chat, Mail,
        // Chat in that order.
        assertEquals(List.of("Chat", "Mail", "Chat"), notes);
        assertFalse(firstWakeLock.isHeld());
    }

    @Test
    public void anAlertArrivingAsTheLastOneEndsStillFlashes() throws Exception {
        // With k13 at 0 the pattern plays once, so Chat gives exactly one flash.
        prefs.edit().putInt("k13", 0).commit();
        listener.onNotificationPosted(sbn("com.chat", 1, false));
        TestSupport.waitUntil(() -> torchOn());
        // The torch goes off when the loop ends on its empty queue; the stop it posts has not run.
        for (int i = 0; i < 500 && torchOn(); i++) {
            Thread.sleep(10);
        }
        // The next alert reaches the torch service before that stop, as its dispatcher would.
        AppNotificationListenerService.torchService.startFlashAlert("50_50", 0, "com.mail", 1);
        TestSupport.runFor(300);
        TestSupport.waitUntil(() -> !torchOn() && flashNote() == null);
        // One flash from Chat and one from Mail: the late alert is not lost to the stop.
        assertEquals(2, flashes.get());
    }

    @Test
    public void anAlertStillPendingWhenTheListenerIsDestroyedIsDropped() throws Exception {
        listener.onNotificationPosted(sbn("com.chat", 1, false));
        // The worker posts the alert to the main looper, which does not run it before the destroy.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        controller.destroy();
        TestSupport.runFor(300);
        // The queued alert ran after the destroy and still caused no flash.
        assertEquals(0, flashes.get());
        // A new service is created so tearDown destroys a live service rather than the one already
        // destroyed.
        controller = Robolectric.buildService(AppNotificationListenerService.class).create();
    }

    @Test
    public void theStopActionEndsNotificationFlashing() throws Exception {
        // This pattern would run for about 20 s, so only the stop action can end it early.
        prefs.edit().putString("k12", "200_200").putInt("k13", 50).commit();
        listener.onNotificationPosted(sbn("com.chat", 1, false));
        TestSupport.waitUntil(() -> flashNote() != null);
        Notification flash = shadowOf(notifications).getNotification(StatusNotificationHelper.factory.getPrimaryRequestCode());
        // Sends the first action's PendingIntent, as a tap on the stop button would.
        flash.actions[0].actionIntent.send();
        TestSupport.waitUntil(() -> !torchOn() && flashNote() == null);
        int stoppedAt = flashes.get();
        // 500 ms is longer than one 400 ms cycle, so a flash would appear here if blinking had
        // resumed.
        Thread.sleep(500);
        assertEquals(stoppedAt, flashes.get());
    }

    @Test
    public void anUpgradeCarriesTheLegacyEnabledAppsIntoTheAppsTable() {
        // Builds a version-19 database file with the legacy enabled_apps table and two packages.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("flash_alert_enabled_apps.db"), null);
        old.execSQL("create table enabled_apps(_id integer primary key, pkg text not null)");
        old.execSQL("insert into enabled_apps(pkg) values ('com.chat'), ('com.mail')");
        old.setVersion(19);
        old.close();

        // Opening the file through FlashAlertDatabase upgrades it, as the checks below show.
        FlashAlertDatabase helper = new FlashAlertDatabase(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Sorting by pkg puts com.chat before com.mail, which is the order the loop expects.
        Cursor apps = db.query("apps", new String[]{"pkg", "app_state", "alerts", "repeats"}, null, null, null, null, "pkg");
        assertEquals(2, apps.getCount());
        for (String pkg : new String[]{"com.chat", "com.mail"}) {
            apps.moveToNext();
            assertEquals(pkg, apps.getString(0));
            // Each migrated package is enabled with the default pattern "d" and repeats -1.
            assertEquals(1, apps.getInt(1));
            assertEquals("d", apps.getString(2));
            assertEquals(-1, apps.getInt(3));
        }
        apps.close();
        Cursor legacy = db.query("enabled_apps", null, null, null, null, null, null);
        // The legacy table is still there but empty after the upgrade.
        assertEquals(0, legacy.getCount());
        legacy.close();
        helper.close();
    }
}
