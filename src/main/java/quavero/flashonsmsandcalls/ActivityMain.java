/*
 * Main settings screen. Each switch, seek bar, time button and theme choice is loaded from the
 * default SharedPreferences and writes its key back on every change, for the alert services to
 * read. The calls switch also asks for READ_PHONE_STATE and starts or stops
 * ServiceRegisterReceiver. The notifications switch sends the user to grant notification access.
 * Both switches send a local broadcast to refresh the service's status notification. Static
 * helpers make the quiet-time and low-battery decisions from the same preferences, and onResume
 * and onPause give this screen to BillingManager only while it is in front.
 */
package quavero.flashonsmsandcalls;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Locale;

public class ActivityMain extends AppCompatActivity {

    // Used while k10 and k11 have not been picked yet.
    static final String defaultQuietStart = "22:0", defaultQuietEnd = "7:0";
    /**
     * Request code that onRequestPermissionsResult matches to know that a permission answer
     * belongs to the calls switch.
     */
    final int phoneStatePermissionRequestCode = 1;

    SharedPreferences preferences;
    PreferenceKeys preferenceKeys = new PreferenceKeys();
    BillingManager billingManager;
    View progressLayout;
    CompoundButton callsSwitch;

    /**
     * True when k5 is on and the time now lies in the window from k10 to k11. A start after the
     * end crosses midnight: "22:0" to "7:0" covers 23:30 and 6:00, but not 12:00.
     */
    static boolean isInDoNotDisruptWindow(SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        // With quiet time off, nothing is read or parsed, so a malformed stored time cannot throw
        // on this path.
        if (!preferences.getBoolean(preferenceKeys.keyQuietTime, false)) {
            return false;
        }
        // Both ends become minutes since midnight; the defaults "22:0" and "7:0" give 1320 and
        // 420.
        int start = minutesOfDay(preferences.getString(preferenceKeys.keyQuietStart, defaultQuietStart));
        int end = minutesOfDay(preferences.getString(preferenceKeys.keyQuietEnd, defaultQuietEnd));
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Same-day window, start inclusive and end exclusive: "9:0" to "17:0" covers minutes 540
        // through 1019. Equal ends give an empty window, so quiet time then never applies.
        if (start <= end) {
            return now >= start && now < end;
        }
        // Across midnight the window is the union of start to 23:59 and 0:00 up to but not
        // including the end, so at exactly 7:00 (420) it is already over.
        return now >= start || now < end;
    }

    /**
     * The device-state check of the services: true when k6 is on and the battery level is at or
     * below k9 (20 when unset).
     */
    static boolean isBatteryLow(Context context, SharedPreferences preferences, PreferenceKeys preferenceKeys) {
        // Off by default, so the battery is only queried once the user turns the check on.
        if (!preferences.getBoolean(preferenceKeys.keyLowBattery, false)) {
            return false;
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is a whole percentage and the comparison is inclusive: with a
        // threshold of 20, a level of 20 counts as low and 21 does not.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) <= preferences.getInt(preferenceKeys.keyLowBatteryLevel, 20);
    }

    // "H:M" as ReceiverPkgReplaced writes it, e.g. "7:5" gives 7 * 60 + 5.
    static int minutesOfDay(String time) {
        // A string without a colon makes parts[1] throw ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException; neither is caught here. Any parts after
        // the second are ignored.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The same app-wide default preferences that SettingsService and the tests open, so writes
        // here are what the services see.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        billingManager = BillingManager.getInstance(this);
        progressLayout = findViewById(R.id.progress_layout);

        callsSwitch = findViewById(R.id.calls_switch);
        // The saved state is applied before the listener is attached, so opening the screen
        // neither saves the key nor starts the service.
        callsSwitch.setChecked(preferences.getBoolean(preferenceKeys.keyCallsFlash, false));
        callsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Without the permission the switch goes back off; onRequestPermissionsResult
                // turns it on again once the permission is granted.
                if (b && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    compoundButton.setChecked(false);
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, phoneStatePermissionRequestCode);
                    return;
                }
                // Saved before the service is started or stopped and before the broadcast, so
                // anything that reads the key in response sees the new value.
                preferences.edit().putBoolean(preferenceKeys.keyCallsFlash, b).apply();
                // CallsFlashTest shows the service starting itself again after it is destroyed,
                // but only while this key is on and the permission is held.
                Intent intent = new Intent(ActivityMain.this, ServiceRegisterReceiver.class);
                if (b) {
                    FlashUtils.startServiceSafely(ActivityMain.this, intent);
                } else {
                    stopService(intent);
                }
                sendUpdateBroadcast();
            }
        });

        CompoundButton notificationsSwitch = findViewById(R.id.notifications_switch);
        notificationsSwitch.setChecked(preferences.getBoolean(preferenceKeys.keyNotificationsFlash, false));
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is saved even while notification access is missing; the settings
                // screen only opens so the user can grant it.
                preferences.edit().putBoolean(preferenceKeys.keyNotificationsFlash, b).apply();
                // The listener only hears notifications once the user grants it access.
                if (b && !NotificationManagerCompat.getEnabledListenerPackages(ActivityMain.this).contains(getPackageName())) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                }
                sendUpdateBroadcast();
            }
        });

        // Camera facing, pattern mode and alert-once are stored as 0/1 ints, and shake-to-stop,
        // quiet time and low battery as booleans. The seek bars fall back to 50 and 20; 20 is the
        // same default that isBatteryLow uses.
        bindIntSwitch(R.id.front_camera_switch, preferenceKeys.keyCameraFacing);
        bindIntSwitch(R.id.one_pattern_switch, preferenceKeys.keyPatternMode);
        bindIntSwitch(R.id.alert_once_switch, preferenceKeys.keyAlertOnce);
        bindBooleanSwitch(R.id.shake_switch, preferenceKeys.keyShakeToStop);
        bindSeekBar(R.id.shake_sensitivity_seekbar, preferenceKeys.keyShakeSensitivity, 50);
        bindBooleanSwitch(R.id.quiet_time_switch, preferenceKeys.keyQuietTime);
        // These buttons use the same defaults as isInDoNotDisruptWindow, so the times shown match
        // the window applied before the user picks any.
        bindTimeButton(R.id.quiet_start_button, R.string.quiet_start, preferenceKeys.keyQuietStart, defaultQuietStart);
        bindTimeButton(R.id.quiet_end_button, R.string.quiet_end, preferenceKeys.keyQuietEnd, defaultQuietEnd);
        bindBooleanSwitch(R.id.low_battery_switch, preferenceKeys.keyLowBattery);
        bindSeekBar(R.id.battery_level_seekbar, preferenceKeys.keyLowBatteryLevel, 20);

        // 1 night, 2 system, anything else day, as FlashUtils.applyNightMode reads it.
        RadioGroup themeGroup = findViewById(R.id.theme_radio_group);
        int theme = preferences.getInt(preferenceKeys.keyNightMode, 0);
        // Checked before the listener is attached, so showing the stored mode does not save it
        // again or reapply the theme.
        themeGroup.check(theme == 1 ? R.id.theme_night : theme == 2 ? R.id.theme_system : R.id.theme_day);
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any id other than night or system is stored as 0.
                int mode = checkedId == R.id.theme_night ? 1 : checkedId == R.id.theme_system ? 2 : 0;
                preferences.edit().putInt(preferenceKeys.keyNightMode, mode).apply();
                // applyNightMode is passed the preferences rather than the mode, so the save above
                // must come first.
                FlashUtils.applyNightMode(preferences, preferenceKeys);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BillingManager shows its dialogs on this screen only while it is in front.
        billingManager.activity = this;
        // A raw key rather than one of preferenceKeys. The message shows on a resume while the
        // flag is set, and then false is passed to BillingManager.setShowNewStateAlert.
        if (preferences.getBoolean("SHOW_NEW_STATE_ALERT_B_PREF_KEY", false)) {
            showMessageDialog(null, getString(R.string.full_version_activated));
            billingManager.setShowNewStateAlert(false, preferences);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so BillingManager no longer points at this screen once it
        // leaves the front.
        billingManager.activity = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission again instead of reading grantResults. On success,
        // setChecked(true) runs the switch listener again, which now passes its check, saves the
        // key and starts the service. A denial leaves the switch off.
        if (requestCode == phoneStatePermissionRequestCode && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            callsSwitch.setChecked(true);
        }
    }

    // The status notification of ServiceRegisterReceiver lists the alert types that are on.
    private void sendUpdateBroadcast() {
        // Goes through LocalBroadcastManager, so only receivers in this process that are
        // registered for that action get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ServiceRegisterReceiver.Companion.getUpdateAction()));
    }

    // Each control is loaded before its listener is attached, and saves its key on every change.
    private void bindBooleanSwitch(int switchId, final String key) {
        CompoundButton switchView = findViewById(switchId);
        switchView.setChecked(preferences.getBoolean(key, false));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putBoolean(key, b).apply();
            }
        });
    }

    // For the settings that the services read as ints: 1 on, 0 off.
    private void bindIntSwitch(int switchId, final String key) {
        CompoundButton switchView = findViewById(switchId);
        // Only a stored 1 shows as on; any other int shows as off and is replaced by 0 or 1 on the
        // next change.
        switchView.setChecked(preferences.getInt(key, 0) == 1);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.edit().putInt(key, b ? 1 : 0).apply();
            }
        });
    }

    private void bindSeekBar(int seekBarId, final String key, int defaultValue) {
        SeekBar seekBar = findViewById(seekBarId);
        seekBar.setProgress(preferences.getInt(key, defaultValue));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every progress step of a drag, not only when the touch ends; the two
                // tracking callbacks are left empty.
                preferences.edit().putInt(key, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void bindTimeButton(int buttonId, final int labelId, final String key, final String defaultTime) {
        final Button button = findViewById(buttonId);
        // Only used for the first label. The click handler reads the key again, so the picker
        // opens at the time saved most recently.
        final int minutes = minutesOfDay(preferences.getString(key, defaultTime));
        button.setText(formatTime(labelId, minutes / 60, minutes % 60));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = minutesOfDay(preferences.getString(key, defaultTime));
                new TimePickerDialog(ActivityMain.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Stored unpadded, so 7:05 is saved as "7:5", the form minutesOfDay
                        // parses. The label is updated from the picked values rather than read
                        // back from the key.
                        preferences.edit().putString(key, hourOfDay + ":" + minute).apply();
                        button.setText(formatTime(labelId, hourOfDay, minute));
                    }
                }, current / 60, current % 60, true).show();
            }
        });
    }

    private String formatTime(int labelId, int hourOfDay, int minute) {
        // Locale.ROOT keeps ASCII digits, and only the minute is zero-padded: hour 7 and minute 5
        // show as the label followed by "7:05".
        return getString(labelId) + " " + String.format(Locale.ROOT, "%d:%02d", hourOfDay, minute);
    }

    /**
     * A null title is left out, and the OK button has no listener, so tapping it only closes the
     * dialog.
     */
    void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public void on_calls_pattern(View view) {
        startActivity(new Intent(this, ActivitySetFlashOnCallsAlertPattern.class));
    }

    public void on_notifications_pattern(View view) {
        // The pattern screen prefills its fields from these extras.
        Intent intent = new Intent(this, ActivitySetNotificationFlashAlertPattern.class);
        // The per-app launch in AppsAdapter sends "app" with pkg and name; this one sends "d" and
        // no package.
        intent.putExtra("n_type", "d");
        intent.putExtra("pattern", preferences.getString(preferenceKeys.keyNotificationsPattern, preferenceKeys.defaultPatternText));
        intent.putExtra("repeats", preferences.getInt(preferenceKeys.keyNotificationsRepeats, preferenceKeys.defaultRepeats));
        startActivity(intent);
    }

    public void on_select_apps(View view) {
        startActivity(new Intent(this, ActivitySelectEnabledApps.class));
    }

    public void on_advanced_settings(View view) {
        startActivity(new Intent(this, ActivityAdvancedSettings.class));
    }

    public void on_about(View view) {
        startActivity(new Intent(this, ActivityAbout.class));
    }

    public void on_buy(View view) {
        // The purchase flow is handled in BillingManager, which reaches this screen through the
        // activity field set in onResume.
        billingManager.checkFullVersion();
    }
}
