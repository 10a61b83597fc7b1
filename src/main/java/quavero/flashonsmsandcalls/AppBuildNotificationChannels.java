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
        // Runs before any activity is created, so the first screen already uses the stored night
        // mode.
        FlashUtils.applyNightMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), new PreferenceKeys());
        // NotificationChannel needs API 26 or later.
        ArrayList<NotificationChannel> channels = new ArrayList<>(3);

        NotificationChannel mChannel;
        //channel 1
        String channelId = "1";
        String channelName = getString(R.string.app_state_channel_name);

        // Low importance keeps the app-state notification silent.
        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channels.add(mChannel);

        //channel 2
        channelId = "2";
        channelName = getString(R.string.calls_alerts_channel_name);
        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // The alert channels have no vibration, light or sound of their own, so posting to them
        // adds nothing to the app's flash alerts.
        mChannel.enableVibration(false);
        mChannel.enableLights(false);
        try {
            mChannel.setSound(null, null);
        } catch (Exception ignored) {

        }
        channels.add(mChannel);

        //channel 3
        channelId = "3";
        channelName = getString(R.string.notifications_alert_channel_name);
        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableVibration(false);
        mChannel.enableLights(false);
        try {
            mChannel.setSound(null, null);
        } catch (Exception ignored) {

        }
        channels.add(mChannel);

          ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannels(channels);


    }


}
