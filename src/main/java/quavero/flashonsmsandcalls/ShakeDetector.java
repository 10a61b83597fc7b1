/*
 * Counts strong accelerometer readings. After three counted readings in quick succession it shows
 * a toast, calls the two stop hooks and sends a local ACTION_SHAKE_DETECTED broadcast.
 */
package quavero.flashonsmsandcalls;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ShakeDetector implements SensorEventListener {
	private int shakeCount=0;
	private long lastShakeTime;
	private final float shakeThreshold;
	private final long resetIntervalMs=500;
	private final long minIntervalMs=200;
	private Context appContext;

	ShakeDetector(Context context, float sensitivity) {
		appContext=context.getApplicationContext();
		// Starting at the current time means readings in the first 200 ms are ignored.
		lastShakeTime=System.currentTimeMillis();
		shakeThreshold=sensitivity;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now=System.currentTimeMillis();
		// Ignore small jitters (less than 200ms apart)
		if ((now-lastShakeTime)<minIntervalMs) {
			return;
		}

		float x=event.values[0];
		float y=event.values[1];
		float z=event.values[2];

		// This is the squared magnitude, compared with the squared threshold so no square root is
		// needed. With sensitivity 12 the limit is 144, so a resting reading of (0, 0, 9.8) gives
		// about 96 and is not counted.
		double gForce=x*x+y*y+z*z;

		// If gap is too big, reset
		if ((now-lastShakeTime)>=resetIntervalMs) {
			shakeCount=0;
		}

		if (gForce>shakeThreshold*shakeThreshold) {// acceleration above threshold
			shakeCount++;
			lastShakeTime=now;

			if (shakeCount>=3) {// 3 times
				shakeCount=0;
				Toast.makeText(appContext, R.string.shaking_detected, Toast.LENGTH_LONG).show();

				ServiceRegisterReceiver.Companion.stop();
				AppNotificationListenerService.shutdownManager();

				Intent broadcast=new Intent("ACTION_SHAKE_DETECTED");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
			}
		}
	}
}
