/*
 * Flashes the camera torch in on/off patterns for queued alerts, using one background thread at a
 * time. startFlashAlert takes a wake lock and calls queueAlert, which parses the pattern, applies
 * the ringer-mode settings and two ActivityMain checks, and adds an AlertRequest. It then starts
 * the blink thread or interrupts the running one. The thread plays the newest alert step by step
 * and turns the torch off when the queue empties or a stop is requested. It then posts
 * stopBlinking to the main thread, which releases the wake lock and cancels the notification;
 * pendingAlerts is shared and guarded by its own monitor.
 */
package quavero.flashonsmsandcalls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class TorchAlertService extends ShakeSensorBase {
	private volatile PowerManager.WakeLock wakeLock;
	private boolean testMode=false;
	/**
	 * Set by stopBlinking and checked before each step. It is cleared again after the join so the
	 * next thread starts unstopped.
	 */
	private final AtomicBoolean stopRequested=new AtomicBoolean(false);
	/**
	 * New alerts go to the back and the thread plays getLast, so a new alert preempts older ones.
	 * Those resume at their saved patternIndex once it is removed.
	 */
	private final LinkedList<AlertRequest> pendingAlerts=new LinkedList<>();
	private Thread blinkThread;
	PackageManager packageManager;

	protected TorchAlertService(Context context) {
		super(context);
	}

	/**
	 * Blocks the alert when the setting for the current ringer mode is true: for example, silent
	 * ringer with keySilentMode true gives false. Any other ringer mode leaves it allowed. The
	 * ActivityMain checks run only while still allowed.
	 */
	private boolean shouldAlert() {
		if (testMode) {
			return true;
		}
		boolean isAllowed=true;
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				isAllowed= !preferences.getBoolean(preferenceKeys.keySilentMode, preferenceKeys.defaultSilentModeFlag);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				isAllowed= !preferences.getBoolean(preferenceKeys.keyVibrateMode, preferenceKeys.defaultVibrateModeFlag);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				isAllowed= !preferences.getBoolean(preferenceKeys.keyNormalMode, false);
				break;
		}

		if (isAllowed && (ActivityMain.isInDoNotDisruptWindow(preferences, preferenceKeys) || ActivityMain.isBatteryLow(appContext, preferences, preferenceKeys))) {
			isAllowed=false;
		}

		return isAllowed;
	}

	private void startBlinking() {
		startListening();

		// Clears a stop left over from an earlier run before the new thread reads it.
		stopRequested.set(false);

		blinkThread=new Thread(new Runnable() {
			@Override
			public void run() {
				String cameraId=null;
				CameraManager camManager=null;
				boolean flashOn=false;
				boolean failed=false;
				try {
					camManager=(CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);

					String[] idList=camManager.getCameraIdList();

					cameraId=findCameraId(idList, camManager, preferenceKeys);
					if (cameraId==null) {
						// Falls back to the first camera when none has the wanted facing. An empty
						// list throws here and ends in the generic error toast below.
						cameraId=idList[0];
					}

					AlertRequest currentAlert=null;
					// Holds the note last shown, so a notification is posted only when the note
					// changes.
					String lastNoteSender="";
					while (true) {
						if (stopRequested.get()) {
							break;
						}

						int idx;
						int length;
						synchronized (pendingAlerts) {
							if (pendingAlerts.isEmpty()) {
								break;
							}

							// next pattern
							currentAlert = pendingAlerts.getLast();
							idx = currentAlert.patternIndex.getAndIncrement();
							// Wraps the index. With a two-step pattern, idx 0 leaves the index at
							// 1, and idx 1 moves it to 2, which resets to 0.
							if (currentAlert.patternIndex.get()>=currentAlert.pattern.length) {
								currentAlert.patternIndex.set(0);// reset
							}
							length = currentAlert.pattern.length;
							// one pattern finished?
							if (idx==length-1) {
								// no repeats left?
								if (currentAlert.repeatsLeft.get()==0) {
									// yes, remove from queue
									pendingAlerts.pollLast();
									if (pendingAlerts.isEmpty()) {
										break;
									}
								} else {
									currentAlert.repeatsLeft.decrementAndGet();// count down
								}
							}
						}// sync

						try {
							// Holds off while FlashUtils.blinkRunning is set, checking once a
							// second. An interrupt ends the whole wait, since the catch is outside
							// the loop.
							while (FlashUtils.blinkRunning.get()) {
								Thread.sleep(1000);
							}
						} catch (InterruptedException ignored) {
						}

						// Even steps turn the torch on and odd steps turn it off, so "1000_1000"
						// means 1000 ms lit and 1000 ms dark.
						boolean torchOn = (idx==0 || (idx&1)==0);
						// update flash state
						if (torchOn!=flashOn) {
							flashOn=torchOn;
							camManager.setTorchMode(cameraId, flashOn);
						}

						// Display alert note if there's one and it wasn't displayed before
						if (currentAlert.note!=null && !currentAlert.note.equals(lastNoteSender)) {
							showNotification(currentAlert.note);
							lastNoteSender=currentAlert.note;
						}
						// show pattern
						try {
							// queueAlert and stopBlinking interrupt this sleep, so a new alert or
							// a stop takes effect at the next step.
							Thread.sleep(currentAlert.pattern[idx]);
						} catch (InterruptedException ignored) {
						}
					}// while

					if (flashOn) {
						camManager.setTorchMode(cameraId, false);
					}
				} catch (Exception e) {
					// A failure marks the end as not emptied, so the posted check below stops
					// instead of restarting with the remaining queue.
					failed=true;
					if (flashOn) {
						try {
							camManager.setTorchMode(cameraId, false);
						} catch (Exception ignored) {
						}
					}

					if (e instanceof CameraAccessException) {
						int code = ((CameraAccessException)e).getReason();
						showCameraError(code);
					} else {
						// report error
						showToast(e.toString());
					}
				}

				// stopBlinking joins blinkThread, so it is posted to the main thread instead of
				// being called here, where it would wait on itself. It is skipped once a stop has
				// run for this thread. An alert queued after the loop ended on an empty queue gets
				// a new thread instead.
				final Thread ended=Thread.currentThread();
				final boolean emptied=!failed;
				new Handler(appContext.getMainLooper()).post(() -> {
					if (blinkThread!=ended) {
						return;
					}
					synchronized (pendingAlerts) {
						if (emptied && !pendingAlerts.isEmpty()) {
							stopListening();
							startBlinking();
							return;
						}
					}
					stopBlinking();
				});
			}// run
		});
		blinkThread.start();
	}

	private void showToastResource(final int resourceId) {
		new Handler(appContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, resourceId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Turns "1000_1000" into {1000, 1000}. A single value such as "500", or any non-numeric part,
	 * gives null, and queueAlert then drops the request.
	 */
	private long[] parsePattern(String pattern) {
		String[] parts=pattern.split("_");
		if (parts.length<2) {
			return null;
		}

		long[] steps=new long[parts.length];
		for (int i=0; i<parts.length; i++) {
			try {
				steps[i]=Long.parseLong(parts[i]);
			} catch (Exception e) {
				return null;
			}
		}

		return steps;
	}

	/**
	 * Returns the first id whose lens faces the wanted way, skipping ids whose characteristics
	 * cannot be read. Returns null when none matches.
	 */
	private String findCameraId(String[] idList, CameraManager camManager, PreferenceKeys preferenceKeys) {
		// 1 selects the front camera
		if (preferences.getInt(preferenceKeys.keyCameraFacing, preferenceKeys.defaultCameraFacing)==1) {
			for (String id : idList) {
				try {
					CameraCharacteristics cc=camManager.getCameraCharacteristics(id);
					Integer face=cc.get(CameraCharacteristics.LENS_FACING);
					if (face!=null && face==CameraCharacteristics.LENS_FACING_FRONT) {
						return id;
					}
				} catch (CameraAccessException ignored) {
				}
			}
		} else {
			for (String id : idList) {
				try {
					CameraCharacteristics cc=camManager.getCameraCharacteristics(id);
					Integer face=cc.get(CameraCharacteristics.LENS_FACING);
					if (face!=null && face==CameraCharacteristics.LENS_FACING_BACK) {
						return id;
					}
				} catch (CameraAccessException ignored) {
				}
			}
		}
		return null;
	}

	private void showCameraError(int errorCode) {
		switch (errorCode) {
			case CameraAccessException.CAMERA_IN_USE:
				showToastResource(R.string.the_app_can_not_access_camera_flash_other_use_it);
				break;
			case CameraAccessException.MAX_CAMERAS_IN_USE:
				showToastResource(R.string.the_app_can_not_access_camera_flash_max_in_use);
				break;
			default:
				showToastResource(R.string.the_app_can_not_access_camera_flash);
				break;
		}
	}

	/**
	 * Tapping the notification or its Stop action broadcasts to ReceiverStopFlashingForAllTypes.
	 * It uses the same id that cancelNotification clears, so a newer note replaces the older one.
	 */
	private void showNotification(String note) {
		NotificationCompat.Builder builder=new NotificationCompat.Builder(appContext, "3");
		builder.setContentTitle(appContext.getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setContentText(appContext.getString(R.string.tap_here_to_stop_flash_blinking));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_alert_notification);

		Intent pi=new Intent(appContext, ReceiverStopFlashingForAllTypes.class);
		PendingIntent pIntent=PendingIntent.getBroadcast(appContext, 11, pi, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pIntent);
		builder.addAction(R.drawable.stop, appContext.getString(R.string.stop), pIntent);
		builder.setOnlyAlertOnce(true);

		if (note!=null) {
			String notificationBigContent=appContext.getString(R.string.tap_here_to_stop_flash_blinking)+"\n";
			notificationBigContent+=appContext.getString(R.string.flash_alert_due_to_note_from)+": "+note;

			NotificationCompat.BigTextStyle bigStyle=new NotificationCompat.BigTextStyle();
			bigStyle.bigText(notificationBigContent);
			builder.setStyle(bigStyle);
		}

		NotificationManager notificationManager=(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(StatusNotificationHelper.factory.getPrimaryRequestCode(), builder.build());
	}

	private void cancelNotification() {
		try {
			NotificationManager notificationManager=(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(StatusNotificationHelper.factory.getPrimaryRequestCode());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Callers hold the pendingAlerts lock. A null sender removes nothing, so alerts without a
	 * sender are never replaced.
	 */
	private void removeAlertsFor(String sender) {
		if (sender==null) {
			return;
		}
		pendingAlerts.removeIf(p -> sender.equals(p.sender));
	}

	private void showToast(String text) {
		new Handler(appContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Must not run on the blink thread, because it joins it. The interrupt cuts any sleep short,
	 * and the join waits until the torch is switched off.
	 */
	protected void stopBlinking() {
		stopListening();

		stopRequested.set(true);
		if (blinkThread!=null) {
			try {
				blinkThread.interrupt();
				blinkThread.join();
			} catch (Exception ignored) {
			}
			blinkThread=null;
		}

		if (testMode) {
			LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(appContext.getApplicationContext());
			localBroadcastManager.sendBroadcast(new Intent("testFinished"));
		}

		stopRequested.set(false);

		cancelNotification();

		try {
			if (wakeLock!=null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Emptying the queue first means a later queueAlert starts with only its own alert instead of
	 * resuming old ones.
	 */
	public void clearAndStop() {
		synchronized (pendingAlerts) {
			pendingAlerts.clear();
		}
		stopBlinking();
	}

	/**
	 * patternIndex is the next step to play and survives preemption. repeatsLeft counts the passes
	 * still to add after the current one.
	 */
	static class AlertRequest {
		final Integer requestId;
		final String sender, note;
		final long[] pattern;
		AtomicInteger patternIndex=new AtomicInteger(0);
		final AtomicInteger repeatsLeft;

		AlertRequest(String sender, String note, Integer requestId, long[] pattern, int repeats) {
			this.note=note;
			this.sender=sender;
			this.requestId=requestId;
			this.pattern=pattern;
			repeatsLeft=new AtomicInteger(repeats);
		}
	}

	/**
	 * sender is looked up as a package name, and its app label becomes the note. An unknown
	 * package leaves the note null, so no notification is posted. The pattern is checked before
	 * shouldAlert, and any earlier alert from the same sender is replaced.
	 */
	protected void queueAlert(String pattern, int times, String sender, Integer requestId) {
		String title=null;
		if (sender!=null) {
			if (packageManager==null) {
				packageManager=appContext.getPackageManager();
			}

			PackageInfo info=null;
			try {
				info=packageManager.getPackageInfo(sender, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (info!=null) {
				title=info.applicationInfo.loadLabel(packageManager).toString();
			}
		}

		long[] steps=parsePattern(pattern);
		if (steps==null) {
			return;
		}

		if (!shouldAlert()) {
			return;
		}

		synchronized (pendingAlerts) {
			removeAlertsFor(sender);// clean up
			pendingAlerts.addLast(new AlertRequest(sender, title, requestId, steps, times));// add to back of queue
		}

		if (blinkThread!=null) {// might be sleeping, or ending: then its posted stop starts a new thread
			blinkThread.interrupt();
		} else {
			startBlinking();
		}
	}

	/**
	 * Removes only alerts matching both sender and requestId. The Integer is unboxed, so values
	 * compare by number.
	 */
	protected void removeAlert(final int requestId, final String sender) {
		if (sender==null) {
			return;
		}

		try {
			synchronized (pendingAlerts) {
				pendingAlerts.removeIf(p -> sender.equals(p.sender) && p.requestId!=null && p.requestId==requestId);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Makes shouldAlert always allow the alert and stopBlinking send "testFinished". Nothing here
	 * turns it off again.
	 */
	void setTestMode() {
		testMode=true;
	}

	/**
	 * Creates the wake lock once and acquires it without a timeout if it is not already held. If
	 * acquiring fails, the alert is still queued without the lock.
	 */
	protected void startFlashAlert(String pattern, int times, String sender, Integer requestId) {
		PowerManager powerManager=(PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		if (powerManager!=null) {
			// One lock, acquired without a timeout while not held. stopBlinking releases it.
			if (wakeLock==null) {
				wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashAlertOnNotifications:Service");
			}

			// request wake lock
			try {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} catch (Exception e) {
				FlashUtils.markPresetSeen(preferences, preferenceKeys);
				Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		// queue the request
		queueAlert(pattern, times, sender, requestId);

		// A dropped request with no blink thread leaves no stopBlinking to release the lock.
		if (blinkThread==null && wakeLock!=null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
