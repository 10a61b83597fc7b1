/*
 * When a broadcast arrives and both preference k1 and READ_PHONE_STATE allow it, starts
 * ServiceRegisterReceiver as a foreground service. Otherwise it returns quietly, and any exception
 * is swallowed.
 */
package quavero.flashonsmsandcalls;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

public class ReceiverAppStateServiceStopped extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean phoneEnabled = prefs.getBoolean("k1", false);
            if (!phoneEnabled) return;
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
            final Intent startServiceIntent = new Intent(context, ServiceRegisterReceiver.class);
            context.startForegroundService(startServiceIntent);
        } catch (Exception ignored) {
        }
    }
}
