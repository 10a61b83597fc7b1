/*
 * When the app package is replaced by an update, moves settings from older long preference keys to
 * the short keys now in use. Each old key that is present is read, converted where needed, written
 * to its new key, and then removed. All edits go through one editor and are applied together at
 * the end. Every read is wrapped in a catch-all, so a value of an unexpected type is dropped
 * without stopping the migration, but its old key is still removed. A few old keys are removed
 * with no replacement.
 */
package quavero.flashonsmsandcalls;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class ReceiverPkgReplaced extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        Calendar cal;

        //process flash repeats
        if (preferences.contains("NUMBER_OF_FLASHES_PER_EACH_NOTIFICATION_INT_PREF_KEY")) {
            try {
                // The old count is lowered by one before it is stored, so 3 becomes 2. A result of
                // zero or less is not written, and the new key keeps its own default.
                int flashes = preferences.getInt("NUMBER_OF_FLASHES_PER_EACH_NOTIFICATION_INT_PREF_KEY", 2);
                flashes = flashes - 1;
                if (flashes > 0)
                    editor.putInt("k13", flashes);
            }
            catch (Exception e){}
            editor.remove("NUMBER_OF_FLASHES_PER_EACH_NOTIFICATION_INT_PREF_KEY");
        }
        //process calls enabler
        if (preferences.contains("CALLS_FLASH__BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("CALLS_FLASH__BOOLEAN_PREF_KEY", false);
                // Calls flashing stays enabled only if it was on and READ_PHONE_STATE is still
                // granted.
                editor.putBoolean("k1", oldVal && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
            }
            catch (Exception e){}
            editor.remove("CALLS_FLASH__BOOLEAN_PREF_KEY");
        }

        //process sms notification enabler
        if (preferences.contains("NOTIFICATIONS_FLASH_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("NOTIFICATIONS_FLASH_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k2", oldVal);
            }
            catch (Exception e){}
            editor.remove("NOTIFICATIONS_FLASH_BOOLEAN_PREF_KEY");
        }
        //process calls notification off periods
        if (preferences.contains("FLASH_OFF_PERIOD_INT_PREF_KEY")){
            // Removed without migration.
            editor.remove("FLASH_OFF_PERIOD_INT_PREF_KEY");
        }
        //process stop flashing on silent mode
        if (preferences.contains("STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k23", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_BOOLEAN_PREF_KEY");
        }
        //process stop flashing on vibrate mode
        if (preferences.contains("STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k24", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_BOOLEAN_PREF_KEY");
        }
        //process stop flashing on normal mode
        if (preferences.contains("STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY", false);
                editor.putBoolean("k25", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY");
        }
        //process stop flashing on normal mode for sms
        if (preferences.contains("STOP_FLASHING_IN_NORMAL_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_NORMAL_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k26", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_NORMAL_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY");
        }
        //process stop flashing on silent mode for sms
        if (preferences.contains("STOP_FLASHING_IN_SILENT_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_SILENT_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k27", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_SILENT_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY");
        }
        //process stop flashing on vibrate mode for sms
        if (preferences.contains("STOP_FLASHING_IN_VIBRATION_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("STOP_FLASHING_IN_VIBRATION_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k28", oldVal);
            }
            catch (Exception e){}
            editor.remove("STOP_FLASHING_IN_VIBRATION_MODE_FOR_SMS_NOTES_BOOLEAN_PREF_KEY");
        }

        //process no disturb start time
        cal = Calendar.getInstance();
        if (preferences.contains("NO_DISRUPT_START_DATE_LONG_PREF_KEY")){
            try {
                // The old value is a timestamp in milliseconds. Only its hour and minute in the
                // default time zone are kept, as "H:M" without zero padding, so 21:05 is stored as
                // "21:5". A value of -1 means no time was stored.
                long time = preferences.getLong("NO_DISRUPT_START_DATE_LONG_PREF_KEY", -1L);
                if (time != -1){
                    cal.setTimeInMillis(time);
                    editor.putString("k10", cal.get(Calendar.HOUR_OF_DAY) +":"+ cal.get(Calendar.MINUTE));
                }
            }
            catch (Exception e){}
            editor.remove("NO_DISRUPT_START_DATE_LONG_PREF_KEY");
        }
        //process no disturb enabler
        if (preferences.contains("ENABLE_NO_DISRUPT_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("ENABLE_NO_DISRUPT_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k5", oldVal);
            }
            catch (Exception e){}
            editor.remove("ENABLE_NO_DISRUPT_BOOLEAN_PREF_KEY");
        }
        //process disable on low battery level
        if (preferences.contains("DISABLE_ON_LOW_BATTERY_BOOLEAN_PREF_KEY")){
            try {
                boolean oldVal = preferences.getBoolean("DISABLE_ON_LOW_BATTERY_BOOLEAN_PREF_KEY", false);
                editor.putBoolean("k6", oldVal);
            }
            catch (Exception e){}
            editor.remove("DISABLE_ON_LOW_BATTERY_BOOLEAN_PREF_KEY");
        }
        //process low battery level threshold
        if (preferences.contains("LOW_BATTERY_LEVEL_MARGIN_INT_PREF_KEY")){
            try {
                int oldVal = preferences.getInt("LOW_BATTERY_LEVEL_MARGIN_INT_PREF_KEY", 20);
                editor.putInt("k9", oldVal);
            }
            catch (Exception e){}
            editor.remove("LOW_BATTERY_LEVEL_MARGIN_INT_PREF_KEY");
        }
        //process no disturb end time
        cal = Calendar.getInstance();
        if (preferences.contains("NO_DISRUPT_END_DATE_LONG_PREF_KEY")){
            try {
                long time = preferences.getLong("NO_DISRUPT_END_DATE_LONG_PREF_KEY", -1L);
                // Same conversion as the start time, written to the end-time key.
                if (time != -1){
                    cal.clear();
                    cal.setTimeInMillis(time);
                    editor.putString("k11", cal.get(Calendar.HOUR_OF_DAY) +":"+ cal.get(Calendar.MINUTE));
                }
            }
            catch (Exception e){}
            editor.remove("NO_DISRUPT_END_DATE_LONG_PREF_KEY");
        }

        //flash camera switch
        if (preferences.contains("ACTIVE_FLASH_CAM_INT_PREF_KEY")) {
            // Removed without migration.
            editor.remove("ACTIVE_FLASH_CAM_INT_PREF_KEY");
        }

        //flash on and off pattern for calls notifications
        float on = -1f, off = -1f;
        if (preferences.contains("FLASH_ON_PERIOD_CALLS_FLOAT_PREF_KEY")) {
            try {
                on = preferences.getFloat("FLASH_ON_PERIOD_CALLS_FLOAT_PREF_KEY", -1f);
            }
            catch (Exception e){}
            editor.remove("FLASH_ON_PERIOD_CALLS_FLOAT_PREF_KEY");
        }
        if (preferences.contains("FLASH_OFF_PERIOD_CALLS_FLOAT_PREF_KEY")) {
            try {
                off = preferences.getFloat("FLASH_OFF_PERIOD_CALLS_FLOAT_PREF_KEY", -1f);
            }
            catch (Exception e){}
            editor.remove("FLASH_OFF_PERIOD_CALLS_FLOAT_PREF_KEY");
            // Written only when the off key exists and both periods exceed 0.05 s. Seconds become
            // milliseconds joined by "_", so 0.5 and 1.0 give "500_1000".
            if (off > .05f && on > .05f) {
                editor.putString("k21", ((long) (on * 1000) + "_" + ((long) (off * 1000))));
            }
        }
        //flash on and off pattern for sms notifications
        on = -1f;
        off = -1f;
        if (preferences.contains("FLASH_ON_PERIOD_NOTES_FLOAT_PREF_KEY")) {
            try {
                on = preferences.getFloat("FLASH_ON_PERIOD_NOTES_FLOAT_PREF_KEY", -1f);
            }
            catch (Exception e){}
            editor.remove("FLASH_ON_PERIOD_NOTES_FLOAT_PREF_KEY");
        }
        if (preferences.contains("FLASH_OFF_PERIOD_NOTES_FLOAT_PREF_KEY")) {
            try {
                off = preferences.getFloat("FLASH_OFF_PERIOD_NOTES_FLOAT_PREF_KEY", -1f);
            }
            catch (Exception e){}
            editor.remove("FLASH_OFF_PERIOD_NOTES_FLOAT_PREF_KEY");
            // Same rule as the calls pattern, stored under the SMS key.
            if (off > .05f && on > .05f) {
                editor.putString("k12", ((long) (on * 1000) + "_" + ((long) (off * 1000))));
            }
        }
        // apply writes every removal and new value in one asynchronous commit.
        editor.apply();
    }
}
