package quavero.appsshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** What the tests do as the user and the device: wait for loads, tap rows, install apps. */
final class Ui {
    private Ui() {
    }

    /** Idles the main looper until the condition holds, as the app's worker threads finish. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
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
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPressRow(ListView list, int position) {
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Installs an app on the device, its APK a file holding the given bytes. */
    static PackageInfo installApp(Context context, String packageName, String label,
            String version, boolean system, byte[] apk) throws IOException {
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
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }
}
