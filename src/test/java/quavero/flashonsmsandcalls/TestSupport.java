package quavero.flashonsmsandcalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared by the tests: statics that outlive one test, waiting for worker threads, dialogs. */
final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric keeps class statics between tests: forget the store, its manager and the calls flasher. */
    static void resetStatics() throws Exception {
        ServiceRegisterReceiver.Companion.stop();
        BillingClient.clearPurchasesForTest();
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Adds a camera with a torch, switched off, facing as given. */
    static void addCamera(CameraManager cameras, String id, int facing) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
        cameras.setTorchMode(id, false);
    }

    /** Installs a package with this label in Robolectric's package manager. */
    static void install(Context context, String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, while worker threads go on; fails after 10 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Runs the main looper for a while as worker threads go on. */
    static void runFor(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
