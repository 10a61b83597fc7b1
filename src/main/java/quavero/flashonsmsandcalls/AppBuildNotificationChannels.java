/*
 * Runs when the process starts: it applies the saved night mode and then registers three
 * notification channels with ids "1", "2" and "3". Channel 1 uses low importance. Channels 2 and 3
 * use default importance with vibration, lights and sound turned off. Registering on every start
 * is harmless because creating a channel whose id already exists only updates fields such as its
 * name.
 */
package quavero.flashonsmsandcalls;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class AppBuildNotificationChannels extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FlashUtils.applyNightMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), new PreferenceKeys());
        // The initial capacity of 3 matches the three channels added below.
        ArrayList<NotificationChannel> channels = new ArrayList<>(3);

        NotificationChannel channel;
        //channel 1
        String channelId = "1";
        String channelName = getString(R.string.app_state_channel_name);

        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channels.add(channel);

        //channel 2
        channelId = "2";
        channelName = getString(R.string.calls_alerts_channel_name);
        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.enableLights(false);
        try {
            // Passing null for the sound and its attributes leaves the channel silent; an
            // exception here is ignored so the channel is still added.
            channel.setSound(null, null);
        } catch (Exception ignored) {

        }
        channels.add(channel);

        //channel 3
        channelId = "3";
        channelName = getString(R.string.notifications_alert_channel_name);
        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.enableLights(false);
        try {
            // Same silencing as channel 2, so both alert channels stay silent and do not vibrate.
            channel.setSound(null, null);
        } catch (Exception ignored) {

        }
        channels.add(channel);

          ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannels(channels);


    }


}
