/*
 * Base for classes that turn shake detection on and off: when enabled in preferences, it registers
 * a ShakeDetector on the accelerometer and can later unregister it.
 */
package quavero.flashonsmsandcalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.preference.PreferenceManager;

public abstract class ShakeSensorBase {

    protected final Context appContext;
    SharedPreferences preferences;
    PreferenceKeys preferenceKeys = new PreferenceKeys();
    private ShakeDetector sensorListener;

    protected ShakeSensorBase(Context context){
        // Keeps the application context, not the context that was passed in.
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    protected void startListening(){
        // Does nothing when the "k32" preference is off or the device has no accelerometer.
        if (preferences.getBoolean("k32", false)) {
            SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                // can't create sensor
            }else {
                // higher sensitivity setting gives a lower shake threshold
                float progress = 100 - preferences.getInt("k35", 50);
                progress = progress / 100f;
                // The threshold is 10 + 6 × (100 − k35) / 100, so k35 = 50 gives 13, 100 gives 10
                // and 0 gives 16.
                float max = 10 + 6 * progress;
                ShakeDetector detector = new ShakeDetector(appContext, max);
                sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorListener = detector;
            }
        }
    }

    protected void stopListening(){
        // Does nothing when no detector is registered. The field is cleared afterward, so a second
        // call has no effect.
        if (sensorListener != null) {
            SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            sensorListener = null;
        }
    }
}
