/*
 * Stops flashing for both the notification listener and the registered service whenever a
 * broadcast arrives; the action is not checked.
 */
package quavero.flashonsmsandcalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverStopFlashingForAllTypes extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //stop flashing for all types
        ServiceRegisterReceiver.Companion.stop();
        AppNotificationListenerService.shutdownManager();
    }

}
