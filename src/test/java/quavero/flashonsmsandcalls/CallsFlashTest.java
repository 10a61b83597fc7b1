/*
 * Robolectric tests that drive ServiceRegisterReceiver with phone-state broadcasts and check calls
 * flashing through the shadow camera torches, notifications and sensors. Each test starts with a
 * back camera "0", a front camera "1", READ_PHONE_STATE granted, "k1" on and one service created,
 * and TestSupport resets static state before and after it. Torch changes are awaited with
 * TestSupport.waitUntil rather than read once, while phoneState idles the main looper so receivers
 * have run before it returns.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallsFlashTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The service created in setUp; the restart test destroys it to see whether it comes back.
     */
    private ServiceController<ServiceRegisterReceiver> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        TestSupport.addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putBoolean("k1", true).commit();
        service = Robolectric.buildService(ServiceRegisterReceiver.class).create();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling delivers the broadcast to its registered receivers before the method returns.
        shadowOf(app.getMainLooper()).idle();
    }

    private boolean torch(String id) {
        // The torch state the shadow holds for that camera id.
        return shadowOf(cameras).getTorchMode(id);
    }

    @Test
    public void ringingBlinksTheTorchWithTheCallsPatternUntilTheCallEnds() throws Exception {
        // A short on/off pattern and "k2" are committed before a second service is created, so its
        // foreground notification lists both calls and notifications.
        prefs.edit().putString("k21", "150_150").putBoolean("k2", true).commit();
        ServiceRegisterReceiver running = Robolectric.buildService(ServiceRegisterReceiver.class).create().get();
        assertEquals(app.getString(R.string.active) + " (" + app.getString(R.string.calls) + ", " + app.getString(R.string.notifications) + ")",
                shadowOf(running).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // On, then off, then on again shows the torch blinking rather than staying lit, and only
        // the back camera is used by default.
        TestSupport.waitUntil(() -> torch("0"));
        TestSupport.waitUntil(() -> !torch("0"));
        TestSupport.waitUntil(() -> torch("0"));
        assertFalse(torch("1"));
        assertTrue(FlashUtils.blinkRunning.get());
        // The flash notification is looked up with the helper's request code as its id, and its
        // first action is the stop button.
        Notification flash = shadowOf(notifications).getNotification(StatusNotificationHelper.factory.getQuaternaryRequestCode());
        assertEquals(app.getString(R.string.stop), flash.actions[0].title.toString());

        // Nothing is awaited after the call is answered, so the torch, the blink flag and the
        // flash notification must all be cleared while that broadcast is handled.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(torch("0"));
        assertFalse(FlashUtils.blinkRunning.get());
        assertNull(shadowOf(notifications).getNotification(StatusNotificationHelper.factory.getQuaternaryRequestCode()));
    }

    @Test
    public void frontCameraSettingPicksTheFrontTorch() throws Exception {
        // With "k7" set to 1, the front camera "1" lights and the back one stays off; going idle
        // turns it off at once.
        prefs.edit().putInt("k7", 1).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        TestSupport.waitUntil(() -> torch("1"));
        assertFalse(torch("0"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(torch("1"));
    }

    private void assertRingingDoesNotFlash() throws InterruptedException {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // A fixed 100 ms gives any flashing time to start before the torch and the blink flag are
        // checked; going idle afterwards resets for the next case.
        Thread.sleep(100);
        assertFalse(torch("0"));
        assertFalse(FlashUtils.blinkRunning.get());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    @Test
    public void callsOptionRingerModeSwitchesAndQuietChecksKeepTheTorchOff() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // First with "k1" off, which must keep the torch off even though the service is running.
        prefs.edit().putBoolean("k1", false).commit();
        assertRingingDoesNotFlash();
        prefs.edit().putBoolean("k1", true).commit();

        // Each switch is paired with the ringer mode at the same index, turned on alone and then
        // off again, so each case shows that one switch stops flashing in its own mode.
        String[] switches = {"k23", "k24", "k25"};
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        for (int i = 0; i < switches.length; i++) {
            audio.setRingerMode(modes[i]);
            prefs.edit().putBoolean(switches[i], true).commit();
            assertRingingDoesNotFlash();
            prefs.edit().putBoolean(switches[i], false).commit();
        }

        // Battery at 10 with "k6" on and no "k9" set: 10 is at or below the default threshold of
        // 20, as in ActivityMain.isBatteryLow.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        prefs.edit().putBoolean("k6", true).commit();
        assertRingingDoesNotFlash();
        prefs.edit().putBoolean("k6", false).commit();

        // The quiet window starts at the current minute and ends on the hour two hours later. At
        // 14:37 it runs from "14:37" to "16:0", minutes 877 to 960. At 23:10 it runs to "1:0" and
        // crosses midnight, still covering the current time.
        Calendar now = Calendar.getInstance();
        prefs.edit().putBoolean("k5", true).putString("k10", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE))
                .putString("k11", ((now.get(Calendar.HOUR_OF_DAY) + 2) % 24) + ":0").commit();
        assertRingingDoesNotFlash();
    }

    @Test
    public void aBadCallsPatternFallsBackToTheDefaultAndIsRewritten() throws Exception {
        // A value with one part and a value with non-numeric parts are each replaced in storage by
        // "1000_1000", and ringing still lights the torch.
        for (String bad : new String[]{"1000", "a_b"}) {
            prefs.edit().putString("k21", bad).commit();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            TestSupport.waitUntil(() -> "1000_1000".equals(prefs.getString("k21", null)));
            TestSupport.waitUntil(() -> torch("0"));
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        }
    }

    @Test
    public void theStopActionOfTheFlashNotificationStopsFlashing() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        TestSupport.waitUntil(() -> torch("0"));
        Notification flash = shadowOf(notifications).getNotification(StatusNotificationHelper.factory.getQuaternaryRequestCode());
        // Fires the stop action's pending intent as a tap would; the end of blinking is awaited
        // rather than checked at once.
        flash.actions[0].actionIntent.send();
        TestSupport.waitUntil(() -> !FlashUtils.blinkRunning.get());
        assertFalse(torch("0"));
    }

    @Test
    public void threeStrongShakesStopFlashingWhenShakeToStopIsOn() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Shake-to-stop is turned on, and a local receiver counts the ACTION_SHAKE_DETECTED
        // broadcasts.
        prefs.edit().putBoolean("k32", true).commit();
        final int[] shakes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shakes[0]++;
            }
        }, new IntentFilter("ACTION_SHAKE_DETECTED"));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        TestSupport.waitUntil(() -> torch("0"));
        // Three readings of 20 on each axis, 300 ms apart. Blinking must still run before each
        // one, so the first two do not stop it, and it must have stopped right after the third.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            assertTrue(FlashUtils.blinkRunning.get());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20f, 20f, 20f}).build());
        }
        assertFalse(FlashUtils.blinkRunning.get());
        assertFalse(torch("0"));
        // The local broadcast arrives once the main looper idles; exactly one must arrive, and no
        // sensor listener may remain registered.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, shakes[0]);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void theStoppedServiceIsStartedAgainOnlyWithCallsOnAndThePermission() {
        // Destroying the setUp service while calls are on and the permission is granted makes it
        // start itself again.
        service.destroy();
        shadowOf(app.getMainLooper()).idle();
        // getNextStartedService takes one recorded start off the queue, so each later check sees
        // only the starts made since the previous call.
        assertEquals(ServiceRegisterReceiver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Then a denied permission, and afterwards "k1" off, must each leave no new start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildService(ServiceRegisterReceiver.class).create().destroy();
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putBoolean("k1", false).commit();
        Robolectric.buildService(ServiceRegisterReceiver.class).create().destroy();
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUpdateMovesTheOldKeysToTheShortOnes() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 22);
        start.set(Calendar.MINUTE, 5);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 6);
        end.set(Calendar.MINUTE, 30);
        // Clearing first also removes "k1" from setUp, so its absence after the first broadcast
        // shows that the old keys were not migrated.
        prefs.edit().clear()
                .putInt("NUMBER_OF_FLASHES_PER_EACH_NOTIFICATION_INT_PREF_KEY", 4)
                .putBoolean("CALLS_FLASH__BOOLEAN_PREF_KEY", true)
                .putBoolean("NOTIFICATIONS_FLASH_BOOLEAN_PREF_KEY", true)
                .putBoolean("STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_BOOLEAN_PREF_KEY", true)
                .putBoolean("STOP_FLASHING_IN_SILENT_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY", true)
                .putBoolean("ENABLE_NO_DISRUPT_BOOLEAN_PREF_KEY", true)
                .putLong("NO_DISRUPT_START_DATE_LONG_PREF_KEY", start.getTimeInMillis())
                .putLong("NO_DISRUPT_END_DATE_LONG_PREF_KEY", end.getTimeInMillis())
                .putInt("LOW_BATTERY_LEVEL_MARGIN_INT_PREF_KEY", 15)
                .putFloat("FLASH_ON_PERIOD_CALLS_FLOAT_PREF_KEY", 0.5f)
                .putFloat("FLASH_OFF_PERIOD_CALLS_FLOAT_PREF_KEY", 0.25f)
                .putFloat("FLASH_ON_PERIOD_NOTES_FLOAT_PREF_KEY", 1.5f)
                .putFloat("FLASH_OFF_PERIOD_NOTES_FLOAT_PREF_KEY", 0.75f)
                .commit();

        // The general ACTION_PACKAGE_REPLACED leaves everything as it was; only
        // ACTION_MY_PACKAGE_REPLACED runs the migration.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(prefs.contains("CALLS_FLASH__BOOLEAN_PREF_KEY"));
        assertFalse(prefs.contains("k1"));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(app.getMainLooper()).idle();
        // The old values move to short keys. The count 4 is stored as 3, the dates become unpadded
        // "H:M" strings from their hour and minute, and the float pairs are multiplied by 1000
        // into patterns, with 0.5 and 0.25 giving "500_250".
        assertEquals(3, prefs.getInt("k13", 0));
        assertTrue(prefs.getBoolean("k1", false));
        assertTrue(prefs.getBoolean("k2", false));
        assertTrue(prefs.getBoolean("k24", false));
        assertTrue(prefs.getBoolean("k27", false));
        assertTrue(prefs.getBoolean("k5", false));
        assertEquals("22:5", prefs.getString("k10", null));
        assertEquals("6:30", prefs.getString("k11", null));
        assertEquals(15, prefs.getInt("k9", 0));
        assertEquals("500_250", prefs.getString("k21", null));
        assertEquals("1500_750", prefs.getString("k12", null));
        // Every remaining key must match k followed by digits, so no long key survives the
        // migration.
        for (String key : prefs.getAll().keySet()) {
            assertTrue(key, key.matches("k\\d+"));
        }
    }
}
