/*
 * Builds, without posting, the ongoing status notification. The title is the app name, and the
 * text says which flash modes are on, based on shared preferences and the READ_PHONE_STATE
 * permission. The notification uses the launcher icon as its large icon, and tapping it opens
 * ActivityMain. It uses channel id "1", which must exist before posting on Android 8 and later.
 * The caller posts or further changes the returned builder.
 */
package quavero.flashonsmsandcalls

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat

abstract class StatusNotificationHelper {
    companion object factory {
        val primaryRequestCode: Int = 231
        val secondaryRequestCode: Int = 232
        val tertiaryRequestCode: Int = 233
        val quaternaryRequestCode: Int = 234

        fun buildStatusNotification(
            context: Context,
            sharedPreferences: SharedPreferences,
            prefKeys: PreferenceKeys
        ): NotificationCompat.Builder {
            // create notification
            val builder = NotificationCompat.Builder(context, "1")
            builder.setContentTitle(context.getString(R.string.app_name))
            // Ongoing, so the user cannot swipe it away while flashing is active.
            builder.setOngoing(true)
            // set description text
            val desc = StringBuilder()
            // Calls are listed only while READ_PHONE_STATE is granted and calls flashing is on.
            if ((context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && sharedPreferences.getBoolean(prefKeys.keyCallsFlash, false)) {
                desc.append(context.getString(R.string.calls))
            }
            // The separator is added only when calls were already listed, so notifications alone
            // reads just "<notifications>".
            if (sharedPreferences.getBoolean(prefKeys.keyNotificationsFlash, false)) {
                if (desc.isNotEmpty()) desc.append(", ")
                desc.append(context.getString(R.string.notifications))
            }
            // With both on this reads "<active> (<calls>, <notifications>)". With neither
            // on it is just "<active>".
            val descText = if (desc.isEmpty()) {
                context.getString(R.string.active)
            } else {
                context.getString(R.string.active) + " (" + desc + ")"
            }
            builder.setContentText(descText)
            // Timestamped at build time, so each rebuild shows a fresh time.
            builder.setWhen(System.currentTimeMillis())
            builder.setSmallIcon(R.drawable.ic_app_stat)

            // Any exception while decoding only leaves the large icon unset, and the notification
            // is still built.
            try {
                val icon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                builder.setLargeIcon(icon)
            } catch (_: Exception) {
            }

            // clicking the notification opens the app
            val activityIntent = Intent()
            activityIntent.setClass(context, ActivityMain::class.java)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_UPDATE_CURRENT reuses and updates an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            val launchActivityIntent = PendingIntent.getActivity(
                context, 23, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(launchActivityIntent)
            return builder
        }
    }
}
