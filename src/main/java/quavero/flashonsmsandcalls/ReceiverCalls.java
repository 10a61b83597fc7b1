/*
 * Reacts only to phone-state broadcasts. A ringing state with preference k1 on takes a 7-second
 * wake lock and starts ServiceRegisterReceiver, while idle or offhook stops it. Other actions and
 * states are ignored.
 */
package quavero.flashonsmsandcalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

public class ReceiverCalls extends BroadcastReceiver {
    final String wakeLockTag = "FLASH_ON_CALLS_WAKE_LOCK:receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phoneState == null) {
                return;
            }
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                boolean phoneEnabled = prefs.getBoolean("k1", false);
                if (!phoneEnabled) return;
                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                try {
                    PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                    // No reference is kept, so the lock lasts exactly 7000 ms, and a failure here
                    // still lets the start call run.
                    wl.acquire(7000);
                } catch (Exception exception) {
                }
                ServiceRegisterReceiver.Companion.start(context);
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) || phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                try {
                    ServiceRegisterReceiver.Companion.stop();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
