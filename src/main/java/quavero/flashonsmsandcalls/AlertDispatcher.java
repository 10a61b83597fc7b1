package quavero.flashonsmsandcalls;

/**
 * Runs on the main looper and starts the flash with the loader's package and id, which removeAlert
 * later uses to match the alert. A dispatcher that runs after the service was destroyed does nothing.
 */
class AlertDispatcher implements Runnable {
    AlertDispatcher(AlertStateLoader loader, String alert, int repeats) {
        this.loader = loader;
        this.repeats = repeats;
        pattern = alert;
    }

    final String pattern;
    final AlertStateLoader loader;
    final int repeats;

    @Override
    public void run() {
        if (AppNotificationListenerService.torchService != null) {
            AppNotificationListenerService.torchService.startFlashAlert(pattern, repeats, loader.packageName, loader.notificationId);
        }
    }
}
