/*
 * Runs as a sticky foreground service that keeps a status notification up. While it lives, it
 * receives phone-state broadcasts through ReceiverCalls. A local receiver rebuilds the
 * notification whenever the update action is broadcast. On destroy it unregisters both receivers
 * and, depending on preferences, may post a plain status notification or send a broadcast to
 * ReceiverAppStateServiceStopped. The companion tracks whether the service is running and owns one
 * shared FlashBlinkService.
 */
package quavero.flashonsmsandcalls

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

class ServiceRegisterReceiver : Service() {
    private val localUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showNotification()
        }
    }
    private lateinit var sharedPreferences: SharedPreferences
    private val preferenceKeys: PreferenceKeys = PreferenceKeys()

    private val phoneStateReceiver = ReceiverCalls()

    private fun showNotification() {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            // This clears the notification that onDestroy posts under the quaternary code, so it
            // does not sit beside the foreground one.
            notificationManager.cancel(StatusNotificationHelper.factory.quaternaryRequestCode)
        } catch (_: Exception) {
        }

        val helper = StatusNotificationHelper.factory
        val notification =
            helper.buildStatusNotification(this, sharedPreferences, preferenceKeys)
                .apply { setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE) }
                .build()
        startForeground(helper.primaryRequestCode, notification)

    }

    override fun onBind(intent: Intent?): IBinder? {

        return null
    }

    override fun onCreate() {
        // The flag is set first, so it reads true even if later setup throws.
        running = true
        super.onCreate()
        // This must happen before showNotification reads sharedPreferences; otherwise the
        // uninitialized lateinit would throw.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        showNotification()

        val intentFilter = IntentFilter("android.intent.action.PHONE_STATE")
        intentFilter.addCategory("android.intent.category.DEFAULT")
        // Registered at runtime, so phone-state broadcasts reach ReceiverCalls only while this
        // service is alive.
        registerReceiver(phoneStateReceiver, intentFilter)
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(localUpdateReceiver, IntentFilter(updateAction))
    }

    override fun onDestroy() {
        running = false
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the error is swallowed here.
        try {
            unregisterReceiver(phoneStateReceiver)
        } catch (_: Exception) {
        }
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(localUpdateReceiver)

        // With notification flashing on, a non-foreground copy of the status notification is
        // posted under the quaternary code and stays after the service ends, until
        // showNotification cancels it on the next start.
        if (sharedPreferences.getBoolean(preferenceKeys.keyNotificationsFlash, false)) {
            val notificationManager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notification = StatusNotificationHelper.factory.buildStatusNotification(
                this,
                sharedPreferences,
                preferenceKeys
            )
                .build()

            notificationManager.notify(
                StatusNotificationHelper.factory.quaternaryRequestCode,
                notification
            )
        }
        // The explicit broadcast to ReceiverAppStateServiceStopped is sent only when call flashing
        // is on and the phone-state permission is granted.
        if (sharedPreferences.getBoolean(preferenceKeys.keyCallsFlash, false) &&
            checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            sendBroadcast(Intent(this, ReceiverAppStateServiceStopped::class.java))
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        // After a kill, START_STICKY has the system recreate the service with a null intent, which
        // this method ignores.
        return START_STICKY
    }

    companion object {
        var running: Boolean = false
            private set
        /**
         * Created lazily from the application context, so the static field holds no activity or
         * service context.
         */
        private var flashManager: FlashBlinkService? = null
        val updateAction = "updateNotification"
        fun start(context: Context) {
            if (flashManager == null) flashManager = FlashBlinkService(context.applicationContext)
            flashManager!!.start()
        }

        /**
         * Dropping the instance makes the next start build a fresh one.
         */
        fun stop() {
            if (flashManager != null) flashManager!!.stop()
            flashManager = null
        }
    }
}
