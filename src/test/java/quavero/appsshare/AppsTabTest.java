/*
 * Drives the Apps tab of MainActivity under Robolectric against three installed apps plus the app
 * under test itself. It checks the list's order, row text and colour, search, ticking, the details
 * shortcut, and backups to the appsshare folder on external storage. setUp installs the apps and
 * mounts storage, and each test then builds the activity through start. Anything a test needs at
 * load time, such as a backup file or a setting, must be in place before start is called. Rows are
 * package names, and backup files are named label_version.apk.
 */
package quavero.appsshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import dev.funn.R;

/** The Apps tab lists, searches, ticks and backs up installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted because the tab looks in the appsshare folder to colour each row, and
        // because backups are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.installApp(app, "org.zeta", "Zeta", "1.0", false, new byte[] {1, 2, 3});
        Ui.installApp(app, "org.alpha", "alpha", "2.0", false, new byte[] {4, 5});
        // org.sys shows up only once the system-apps setting is on, as
        // showsSystemAppsWithTheSetting checks. Each byte array is the APK content a backup must
        // copy byte for byte.
        Ui.installApp(app, "org.sys", "Sys", "9", true, new byte[] {6});
    }

    /**
     * Builds MainActivity through create, start and resume, then waits for the list to fill.
     * Preferences and backup files are read during this load, so tests set them up before calling
     * start.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listView1);
        Ui.waitForRows(list);
    }

    /**
     * Robolectric lays out no list children on its own; populateItems creates them so that
     * getChildAt returns a real row.
     */
    private String rowText(int position) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void listsSearchesAndTicksAppsMarkingBackedUpOnes() throws Exception {
        // A file named label_version.apk marks alpha 2.0 as backed up. It must exist before start
        // so that the first load colours the row.
        File backups = new File(Environment.getExternalStorageDirectory(), "appsshare");
        backups.mkdirs();
        new File(backups, "alpha_2.0.apk").createNewFile();
        start();

        // Order follows labels case-sensitively: Zeta precedes alpha because Z sorts before a, and
        // alpha precedes appsshare, the label of dev.funn. org.sys is hidden by default, which
        // leaves 3 rows.
        assertEquals(3, list.getCount());
        assertEquals("org.zeta", list.getItemAtPosition(0));
        assertEquals("org.alpha", list.getItemAtPosition(1));
        assertEquals("dev.funn", list.getItemAtPosition(2));
        assertEquals("alpha\nVersion: 2.0", rowText(1));
        TextView backedUp = list.getChildAt(1).findViewById(R.id.textView1);
        // A backed-up app's text is green, while others stay black.
        assertEquals(Color.rgb(15, 130, 15), backedUp.getCurrentTextColor());
        TextView notBackedUp = list.getChildAt(0).findViewById(R.id.textView1);
        assertEquals(Color.BLACK, notBackedUp.getCurrentTextColor());

        EditText search = activity.findViewById(R.id.editText1);
        // Search ignores case: ZE matches only Zeta, and clearing the search restores all three
        // rows.
        search.setText("ZE");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("org.zeta", list.getItemAtPosition(0));
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());

        // Each tap toggles a tick, and both buttons show the count. Ticking Zeta and alpha gives
        // 2, and tapping alpha again drops the count to 1.
        Ui.tapRow(list, 0);
        Ui.tapRow(list, 1);
        assertEquals("Back up (2)", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertEquals("Share (2)", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        Ui.tapRow(list, 1);
        assertEquals("Share (1)", ((Button) activity.findViewById(R.id.button2)).getText().toString());

        // A long press opens the system details screen for that package URI and leaves the ticks
        // untouched.
        Ui.longPressRow(list, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:org.alpha", details.getDataString());
        assertEquals("Share (1)", ((Button) activity.findViewById(R.id.button2)).getText().toString());
    }

    @Test
    public void showsSystemAppsWithTheSetting() throws Exception {
        // commit writes synchronously, so the setting is stored before start loads the list.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_system_apps_pref_key", true).commit();
        start();
        assertEquals(4, list.getCount());
        // With system apps shown there are 4 rows, and Sys sorts first because S precedes Z.
        assertEquals("org.sys", list.getItemAtPosition(0));
    }

    @Test
    public void keepsEveryAppThatSharesALabelOnLoadAndReload() throws Exception {
        // Four apps share the label Twin, and only the fourth is hidden without the system
        // setting. The first load therefore has 3 + 3 = 6 rows.
        for (int i = 1; i <= 4; i++) Ui.installApp(app, "org.twin" + i, "Twin", "1", i == 4, new byte[] {7});
        start();
        assertEquals(6, list.getCount());
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_system_apps_pref_key", true).commit();
        controller.pause().resume(); // back from the settings screen
        // The reload on resume picks up the setting: 8 rows means Zeta, alpha, appsshare, Sys and
        // all four twins, so no rows with equal labels are merged.
        Ui.waitUntil(() -> list.getAdapter().getCount() == 8);
    }

    @Test
    public void backsUpTickedAppsToExternalStorage() throws Exception {
        start();
        // Rows 0 and 1 are Zeta and alpha, so both get backed up.
        Ui.tapRow(list, 0);
        Ui.tapRow(list, 1);
        activity.findViewById(R.id.button1).performClick();
        // The toast comes right away while the copy finishes later, hence the wait for lengths 3
        // and 2, which match the installed byte arrays.
        assertEquals("Saved to device storage/appsshare", Ui.lastToast());
        File zeta = new File(Environment.getExternalStorageDirectory(), "appsshare/Zeta_1.0.apk");
        File alpha = new File(Environment.getExternalStorageDirectory(), "appsshare/alpha_2.0.apk");
        Ui.waitUntil(() -> alpha.length() == 2 && zeta.length() == 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(zeta.toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(alpha.toPath()));
        // Once the backup ends, the button loses its count and Zeta's row turns green like any
        // backed-up app.
        Ui.waitUntil(() -> "Back up".equals(((Button) activity.findViewById(R.id.button1)).getText().toString()));
        assertEquals(Color.rgb(15, 130, 15),
                ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getCurrentTextColor());
    }

    @Test
    public void backUpRefusesEmptySelectionAndUnmountedStorageAndShowsAFailedCopy() throws Exception {
        start();
        // With nothing ticked, no backup starts and a toast asks for a selection.
        activity.findViewById(R.id.button1).performClick();
        assertEquals("Please select one item at least", Ui.lastToast());
        Ui.tapRow(list, 0);
        // Storage is unmounted after Zeta is ticked, so only the storage check fails and no file
        // appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.button1).performClick();
        assertEquals("The storage is not mounted", Ui.lastToast());
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "appsshare/Zeta_1.0.apk").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again, the unreadable APK makes the copy fail: the exception text
        // is shown as a toast, and no partial Zeta backup is left behind.
        new File(app.getCacheDir(), "org.zeta.apk").delete(); // the app's APK can't be read
        activity.findViewById(R.id.button1).performClick();
        Ui.waitUntil(() -> Ui.lastToast().startsWith("java.io.FileNotFoundException"));
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "appsshare/Zeta_1.0.apk").exists());
    }
}
