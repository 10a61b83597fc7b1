/*
 * Tests the main screen and its static checks under Robolectric. Each UI test opens ActivityMain,
 * clicks its widgets, and then checks what was written to the default shared preferences, which
 * activity or service was started or stopped, and which dialog appeared. A receiver registered in
 * setUp counts the local update broadcasts, so tests can check how many times a toggle announced
 * itself. The quiet-window and low-battery tests skip the UI and call ActivityMain's static checks
 * directly with prefs and a PreferenceKeys instance. The billing tests check a refused purchase
 * and a purchase found when the screen starts.
 */
package quavero.flashonsmsandcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Robolectric simulates the activities, services, permissions, main looper and system settings
 * inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The assertions read results from the default preferences, so the screens under test must
     * write to this same store.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Passed to the static checks that test preferences directly, without opening any screen.
     */
    private final PreferenceKeys keys = new PreferenceKeys();
    /**
     * JUnit builds a new instance for each test, so this count starts at zero every time.
     */
    private int updateBroadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // LocalBroadcastManager delivers broadcasts through a handler on the main looper, so tests
        // idle that looper before they read the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBroadcasts++;
            }
        }, new IntentFilter(ServiceRegisterReceiver.Companion.getUpdateAction()));
    }

    @After
    public void tearDown() throws Exception {
        // Static state is reset on both sides of each test, so no test depends on what an earlier
        // one left behind.
        TestSupport.resetStatics();
    }

    private ActivityMain open() {
        // setup() runs the lifecycle through create, start and resume, so the views are inflated
        // and the listeners are attached before any click.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @Test
    public void callsSwitchStoresOnOnlyWithPhonePermissionAndRunsTheService() {
        ActivityMain main = open();
        CompoundButton calls = main.findViewById(R.id.calls_switch);

        // With no phone-state permission, a click only requests READ_PHONE_STATE; the switch stays
        // off, nothing is saved and no service starts.
        calls.performClick();
        assertFalse(calls.isChecked());
        assertFalse(prefs.getBoolean("k1", false));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // Grants the permission first, because the screen may check the real grant state in
        // addition to the result array.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(main.phoneStatePermissionRequestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The granted result turns the switch on, saves true under k1 and starts
        // ServiceRegisterReceiver.
        assertTrue(calls.isChecked());
        assertTrue(prefs.getBoolean("k1", false));
        assertEquals(ServiceRegisterReceiver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning the switch off saves false and stops the same service.
        calls.performClick();
        assertFalse(prefs.getBoolean("k1", true));
        assertEquals(ServiceRegisterReceiver.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(main.getMainLooper()).idle();
        // Each change sends an update broadcast, so two changes give at least two; the check is >=
        // because more may be sent.
        assertTrue(updateBroadcasts >= 2);
    }

    @Test
    public void notificationsSwitchAsksForListenerAccessOnlyWhileNotGranted() {
        ActivityMain main = open();
        CompoundButton notifications = main.findViewById(R.id.notifications_switch);

        // Listener access is not granted yet, so turning the switch on also opens the notification
        // listener settings.
        notifications.performClick();
        assertTrue(prefs.getBoolean("k2", false));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        notifications.performClick();
        assertFalse(prefs.getBoolean("k2", true));

        // Listing this app's listener component in the secure setting makes access count as
        // granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + AppNotificationListenerService.class.getName());
        notifications.performClick();
        assertTrue(prefs.getBoolean("k2", false));
        // Once access is granted, turning the switch on again does not open the settings.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main.getMainLooper()).idle();
        // Three clicks give exactly three broadcasts, one for each change.
        assertEquals(3, updateBroadcasts);
    }

    @Test
    public void buttonsOpenEveryOtherScreen() {
        // Seeds a default notification pattern before the screen opens, so the launch intent can
        // be checked to carry these values.
        prefs.edit().putString("k12", "500_250").putInt("k13", 4).commit();
        ActivityMain main = open();
        int[] buttons = {R.id.calls_pattern_button, R.id.select_apps_button, R.id.advanced_settings_button, R.id.about_button};
        Class<?>[] screens = {ActivitySetFlashOnCallsAlertPattern.class, ActivitySelectEnabledApps.class, ActivityAdvancedSettings.class, ActivityAbout.class};
        // The buttons and screens arrays are matched by index, so each click must start the screen
        // at the same position.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.notifications_pattern_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetNotificationFlashAlertPattern.class.getName(), intent.getComponent().getClassName());
        // n_type "d" tells the pattern screen that it is editing the default pattern; the saved
        // k12 and k13 values travel as extras.
        assertEquals("d", intent.getStringExtra("n_type"));
        assertEquals("500_250", intent.getStringExtra("pattern"));
        assertEquals(4, intent.getIntExtra("repeats", -1));
    }

    @Test
    public void eachSettingIsStoredUnderItsKeyAndShownAgain() {
        ActivityMain main = open();
        for (int id : new int[]{R.id.front_camera_switch, R.id.one_pattern_switch, R.id.alert_once_switch,
                R.id.shake_switch, R.id.quiet_time_switch, R.id.low_battery_switch}) {
            // Each switch starts off, so a single click turns it on.
            main.findViewById(id).performClick();
        }
        ((SeekBar) main.findViewById(R.id.shake_sensitivity_seekbar)).setProgress(80);
        ((SeekBar) main.findViewById(R.id.battery_level_seekbar)).setProgress(15);
        main.findViewById(R.id.quiet_start_button).performClick();
        // The time picker is taken as the latest dialog shown, so each picker has to be confirmed
        // before the next one opens.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.quiet_end_button).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Some switches are stored as the int 1 and others as the boolean true, so each key is
        // read with its own type.
        assertEquals(1, prefs.getInt("k7", 0));
        assertEquals(1, prefs.getInt("k17", 0));
        assertEquals(1, prefs.getInt("k20", 0));
        assertTrue(prefs.getBoolean("k32", false));
        assertEquals(80, prefs.getInt("k35", 0));
        assertTrue(prefs.getBoolean("k5", false));
        assertEquals("21:30", prefs.getString("k10", null));
        // Times are stored without zero padding, so 6:05 is stored as "6:5"; the button label at
        // the end shows "6:05".
        assertEquals("6:5", prefs.getString("k11", null));
        assertTrue(prefs.getBoolean("k6", false));
        assertEquals(15, prefs.getInt("k9", 0));

        ((RadioGroup) main.findViewById(R.id.theme_radio_group)).check(R.id.theme_system);
        assertEquals(2, prefs.getInt("k16", 0));
        // Choosing theme_system stores 2 under k16 and also applies follow-system night mode at
        // once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        // A second activity reads everything back from preferences, which shows that the values
        // were saved and not just held in the views.
        ActivityMain again = open();
        for (int id : new int[]{R.id.front_camera_switch, R.id.one_pattern_switch, R.id.alert_once_switch,
                R.id.shake_switch, R.id.quiet_time_switch, R.id.low_battery_switch}) {
            assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
        }
        assertEquals(80, ((SeekBar) again.findViewById(R.id.shake_sensitivity_seekbar)).getProgress());
        assertEquals(15, ((SeekBar) again.findViewById(R.id.battery_level_seekbar)).getProgress());
        assertEquals(R.id.theme_system, ((RadioGroup) again.findViewById(R.id.theme_radio_group)).getCheckedRadioButtonId());
        assertTrue(((android.widget.Button) again.findViewById(R.id.quiet_end_button)).getText().toString().endsWith("6:05"));
    }

    /**
     * Returns the time "minutes" from now in the same unpadded "H:M" form the screen stores;
     * Calendar.add wraps past midnight, so 23:58 plus 5 gives "0:3".
     */
    private static String timeFromNow(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }

    private boolean window(boolean on, String start, String end) {
        // commit() writes synchronously, so the static check reads the new values right away.
        prefs.edit().putBoolean("k5", on).putString("k10", start).putString("k11", end).commit();
        return ActivityMain.isInDoNotDisruptWindow(prefs, keys);
    }

    @Test
    public void quietWindowHoldsOnlyWhileOnAndNowLiesInsideIt() {
        // Times are set around now, so each answer is the same at any hour; near midnight a
        // crossing window becomes a same-day one and the other way round.
        assertTrue(window(true, timeFromNow(10), timeFromNow(5)));
        // From 12:05 to 11:55 the window crosses midnight but leaves out the ten minutes around
        // 12:00, so now lies outside it.
        assertFalse(window(true, timeFromNow(5), timeFromNow(-5)));
        // From 11:55 to 12:05 is a same-day window that contains 12:00.
        assertTrue(window(true, timeFromNow(-5), timeFromNow(5)));
        // From 11:50 to 11:55 the window ends before now.
        assertFalse(window(true, timeFromNow(-10), timeFromNow(-5)));
        // Even a window that contains now does not hold while the switch k5 is off.
        assertFalse(window(false, timeFromNow(-5), timeFromNow(5)));
        // Same start and end: an empty window.
        assertFalse(window(true, "12:0", "12:0"));
    }

    @Test
    public void lowBatteryRuleHoldsAtOrBelowTheLevelOnlyWhileOn() {
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        // At 20 percent the rule still does not hold while k6 is off.
        assertFalse(ActivityMain.isBatteryLow(app, prefs, keys));
        prefs.edit().putBoolean("k6", true).commit();
        // With k9 unset, a capacity of 20 counts as low and 21 does not, as the next check shows.
        assertTrue(ActivityMain.isBatteryLow(app, prefs, keys));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 21);
        assertFalse(ActivityMain.isBatteryLow(app, prefs, keys));
        // Raising the level k9 to 21 makes 21 count as low, so the comparison includes the level
        // itself.
        prefs.edit().putInt("k9", 21).commit();
        assertTrue(ActivityMain.isBatteryLow(app, prefs, keys));
    }

    @Test
    public void buyEndsInTheStoreRefusalAndHidesProgress() {
        ActivityMain main = open();
        // In this environment the billing connection answers BILLING_UNAVAILABLE, as the message
        // check below shows.
        main.findViewById(R.id.buy_button).performClick();
        // Idling lets the queued billing callbacks run before the progress layout and the dialog
        // are checked.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.GONE, main.progressLayout.getVisibility());
        String message = TestSupport.latestDialogMessage();
        assertTrue(message, message.startsWith(main.getString(R.string.billing_service_unavailable)));
        // The dialog message ends with ": " and the numeric response code after the localized
        // text.
        assertTrue(message.endsWith(": " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        assertFalse(FlashUtils.isFullVersion(BillingManager.getInstance(main), prefs, keys));
    }

    @Test
    public void aPurchaseFoundAtStartIsAnnouncedOnce() {
        // Records a purchase of full.version before the screen opens, so the startup purchase
        // query finds it.
        BillingClient.addPurchaseForTest("full.version");
        ActivityMain main = open();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.full_version_activated), TestSupport.latestDialogMessage());
        // The announcement clears this flag, so later openings do not show the dialog again.
        assertFalse(prefs.getBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", true));
        assertTrue(FlashUtils.isFullVersion(BillingManager.getInstance(main), prefs, keys));
    }
}
