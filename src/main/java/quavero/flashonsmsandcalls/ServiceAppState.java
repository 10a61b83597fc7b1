/*
 * Keeps a long-running foreground service alive whose status notification lists which alert types
 * are switched on, and stops the service when none are. The static showForegroundNotification
 * builds that status notification for whichever service is passed in, and ServiceCallsFlashAlert
 * calls it as well; the caller's class decides the notification ID. onCreate reads the default
 * shared preferences, goes to the foreground, and on Android 8.0+ registers ReceiverCalls for
 * phone state broadcasts, which onDestroy unregisters. onStartCommand rebuilds the notification on
 * each start, and when no alert type is on it sets stopRequested before stopping, so onDestroy
 * skips its stop broadcast.
 */
package quavero.flashonsmsandcalls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

//Clicking on its notification opens the app
//The notification shows which alert types are active
//On Android 8.0+ it also registers the call state receiver while it runs
public class ServiceAppState extends Service {
	BroadcastReceiver receiver; // Only for Android 8+
	/**
	 * Default shared preferences, set in onCreate; onStartCommand reads them and depends on
	 * onCreate having run first.
	 */
	SharedPreferences preferences;
	PreferenceKeys settings = new PreferenceKeys();
	volatile boolean stopRequested = false;

	/**
	 * Does nothing below Android 8.0. Otherwise it builds an ongoing notification titled with the
	 * app name, with text listing the active alert types, and puts the given service in the
	 * foreground with it.
	 */
	static void showForegroundNotification(Service service, SharedPreferences preferences, PreferenceKeys settings) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "1");
			notificationBuilder.setContentTitle(service.getResources().getString(R.string.app_name));
			notificationBuilder.setOngoing(true);
			StringBuilder types = new StringBuilder();
			// Calls are listed only when the "k1" flag is on and READ_PHONE_STATE is granted.
			boolean callPermissionGranted = service.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			if (callPermissionGranted && preferences.getBoolean("k1", false)) {
				types.append(service.getString(R.string.calls)).append(", ");
			}
			if (preferences.getBoolean("k2", false)) {
				types.append(service.getString(R.string.notifications));
			}
			String text = types.toString();
			// Drops the separator left when calls are listed alone, so the calls string plus ", "
			// becomes just the calls string inside the parentheses. With no types, the text is
			// only the active string.
			if (text.endsWith(", ")) {
				text = text.substring(0, text.length() - 2);
			}
			notificationBuilder.setContentText(text.isEmpty() ? service.getString(R.string.active) : service.getString(R.string.active) + " (" + text + ")");
			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setSmallIcon(R.drawable.ic_app_stat);
			// A failed icon decode is only logged, so the notification is still posted without a
			// large icon.
			try {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(service, ActivityMain.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tapping opens ActivityMain; FLAG_UPDATE_CURRENT updates an existing PendingIntent
			// with request code 23 rather than creating another.
			PendingIntent pi = PendingIntent.getActivity(service, 23, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pi);
			// ServiceCallsFlashAlert gets the secondary ID, ServiceNotificationsAlert the
			// tertiary, and any other service, this one included, the primary. Each service type
			// therefore keeps its own notification.
			service.startForeground(service instanceof ServiceCallsFlashAlert ? StatusNotificationHelper.factory.getSecondaryRequestCode() : service instanceof ServiceNotificationsAlert ? StatusNotificationHelper.factory.getTertiaryRequestCode() : StatusNotificationHelper.factory.getPrimaryRequestCode(), notificationBuilder.build());
		}
	}

	/**
	 * Android 8.0+ needs startForegroundService here, and the started service must then call
	 * startForeground soon. This class and ServiceCallsFlashAlert both do so in onCreate.
	 */
	static void startServiceCompat(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//Look only for calls on latest android versions
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Going to the foreground straight away meets the startForeground deadline that
		// startServiceCompat brings on Android 8.0+.
		showForegroundNotification(this, preferences, settings);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Registered at runtime, so phone state broadcasts reach ReceiverCalls only while this
			// service runs.
			receiver = new ReceiverCalls();
			IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// A stop this service did not request itself, for example one by the system, is reported
		// to ReceiverAppStateServiceStopped. A stop from onStartCommand has set stopRequested and
		// skips it.
		if (!stopRequested) {
			sendBroadcast(new Intent(this, ReceiverAppStateServiceStopped.class));
		}
		if (receiver != null) {
			// Unregistering can throw; the error is only logged, so super.onDestroy still runs.
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@SuppressLint("WrongConstant")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Re-posts the status notification on every start, so it reflects changed preferences.
		showForegroundNotification(this, preferences, settings);
		// A second notification with minimum priority and the same title and tap action. When an
		// alert type is on, it replaces the first one under the primary ID.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1");
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
		notificationBuilder.setOngoing(true);
		StringBuilder types = new StringBuilder();
		boolean callServiceEnabled = false;
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (preferences.getBoolean("k1", false)) {
				callServiceEnabled = true;
				types.append(getResources().getString(R.string.calls)).append(", ");
			}
		}

		boolean notificationServiceEnabled = false;
		if (preferences.getBoolean("k2", false)) {
			notificationServiceEnabled = true;
			types.append(getResources().getString(R.string.notifications));
		}
		String text = types.toString();
		if (text.endsWith(", ")) {
			text = text.substring(0, text.length() - 2);
		}
		// Unlike showForegroundNotification, the text is empty when no type is active, though in
		// that case the service stops below.
		notificationBuilder.setContentText((callServiceEnabled || notificationServiceEnabled) ? getResources().getString(R.string.active) + " (" + text + ")" : "");
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setSmallIcon(R.drawable.ic_app_stat);
		try {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(this, ActivityMain.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, 23, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pi);
		//Stop when neither alert type is enabled
		if (callServiceEnabled || notificationServiceEnabled) {
			startForeground(StatusNotificationHelper.factory.getPrimaryRequestCode(), notificationBuilder.build());
		} else {
			// Set before stopSelf so that onDestroy knows this stop was requested.
			stopRequested = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		// START_STICKY asks the system to recreate the service after it is killed, while the stop
		// path returns START_NOT_STICKY so the service stays stopped.
		return START_STICKY;
	}

}
