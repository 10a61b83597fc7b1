package quavero.flashonsmsandcalls;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Base of the older alert services: the preferences, the keys and shake-to-stop listening, which
 * runs while an alert plays as it does in ShakeSensorBase.
 */
public abstract class SettingsService extends Service {
    SharedPreferences preferences;
    PreferenceKeys settings = new PreferenceKeys();
    private ShakeSensorBase shakeSensor;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        shakeSensor = new ShakeSensorBase(this) {
        };
    }

    void startAlert() {
        shakeSensor.startListening();
    }

    void stopAlert() {
        shakeSensor.stopListening();
    }

    void onServiceCreated() {
        startAlert();
    }

    void onServiceDestroying() {
        stopAlert();
    }
}
