/*
 * Decides on the service's worker thread whether a notification from one package should flash, and
 * with which pattern and repeat count. When the default-all preference is on, it uses the global
 * preferences. Otherwise it uses that package's row in the "apps" table. It reads the service's
 * prefs, db and settings, and when the alert is enabled it posts an AlertDispatcher that carries
 * this loader back to the main looper.
 */
package quavero.flashonsmsandcalls;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

class AlertStateLoader implements Runnable {
    AlertStateLoader(AppNotificationListenerService service, String packageName, int notifId) {
        this.service = service;
        this.packageName = packageName;
        this.notificationId = notifId;
    }

    final AppNotificationListenerService service;
    final String packageName;
    final int notificationId;

    @Override
    public void run() {
        boolean enabled = false;
        Integer repeats = null;
        String alert = null;

        final SharedPreferences prefs = service.prefs;

        // A missing default-all preference counts as true, so until it is turned off every package
        // alerts with the global pattern and repeats.
        if (prefs.getBoolean(service.defaultAllPrefKey, true)) {
            alert = prefs.getString("k12", "1000_1000");
            repeats = prefs.getInt("k13", service.settings.defaultRepeats);
            enabled = true;
        } else {
            Cursor cursor = null;
            try {
                cursor = service.db.query("apps", null, "pkg=?", new String[]{packageName}, null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Only a stored app_state of exactly 1 enables the alert, and only the
                        // first matching row is read.
                        enabled = cursor.getInt(cursor.getColumnIndex("app_state")) == 1;
                        repeats = cursor.getInt(cursor.getColumnIndex("repeats"));
                        // -1 means the global repeat count applies
                        if (repeats == -1) {
                            repeats = prefs.getInt("k13", service.settings.defaultRepeats);
                        }
                        // A null alerts value makes the equals call throw, which the catch
                        // absorbs, so alert stays null.
                        alert = cursor.getString(cursor.getColumnIndex("alerts"));
                        // "d" means the global alert pattern applies
                        if (alert.equals("d")) {
                            alert = prefs.getString("k12", "1000_1000");
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Close failures are swallowed separately so they cannot escape run and stop the
                // worker thread.
                try {
                    if (null != cursor) {
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (!enabled) {
            return;
        }

        // An exception part-way through the row read can leave enabled true while alert or repeats
        // is still null, and this check stops dispatch in that case.
        if (null == repeats || null == alert) {
            return;
        }

        // Passing this lets the dispatcher read packageName and notificationId, which removeAlert
        // later matches.
        Runnable runnable = new AlertDispatcher(this, alert, repeats);
        new Handler(service.getMainLooper()).post(runnable);
    }
}
