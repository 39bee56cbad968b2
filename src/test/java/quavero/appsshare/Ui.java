package quavero.appsshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests do as the user and the device: wait for loads, tap rows, install apps. */
final class Ui {
    private Ui() {
    }

    /** Idles the main looper until the condition holds, as the app's worker threads finish. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds with 20 ms sleeps give roughly 10 s. Then the AssertionError fails the test
        // instead of letting it hang.
        for (int i = 0; i < 500; i++) {
            // Idles before each check, so work that worker threads posted to the main thread is
            // seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the list shows rows from its adapter. */
    static void waitForRows(final ListView list) throws Exception {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    static void tapRow(ListView list, int position) {
        // Makes the list create its row views, without which there is no row to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a finger on the row past the long-press time, then lifts it, as the user does. */
    static void longPressRow(ListView list, int position) {
        list.setSelection(position); // scrolled into view at the list's own size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only visible rows are children, so the child index is the position minus the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches 1 px inside the row's left edge, halfway down.
        float x = row.getLeft() + 1, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twice the long-press timeout, so the long-press has fired before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Installs an app on the device, its APK a file holding the given bytes. */
    static PackageInfo installApp(Context context, String packageName, String label,
            String version, boolean system, byte[] apk) throws IOException {
        // One APK per package name; installing the same package again overwrites it.
        File file = new File(context.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        info.applicationInfo.publicSourceDir = file.getAbsolutePath();
        // Non-system apps keep flags at 0.
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }
}
