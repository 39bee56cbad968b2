/*
 * Exercises Archived_apps_activity over the appsshare folder on external storage. It covers which
 * files become rows, how names split into label and version, sorting, search, install on tap,
 * delete after confirmation on long press, and the toast shown when there are no backups. Each
 * test writes its files through backUp before start builds the activity, because the list is read
 * during setup. InstalledAppsFragment.needsRefresh is static state that a delete sets, so setUp
 * clears it before every test.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import dev.funn.R;

/** The archived-apps screen lists, searches, installs and deletes backed-up APKs. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedAppsTest {
    File backups;
    Archived_apps_activity activity;
    ListView list;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backups = new File(Environment.getExternalStorageDirectory(), "appsshare");
        InstalledAppsFragment.needsRefresh = false;
    }

    /**
     * Every file gets a single byte, which is not a readable archive, so these rows keep the
     * default icon and the name-based label.
     */
    private void backUp(String... names) throws Exception {
        backups.mkdirs();
        for (String name : names) Files.write(new File(backups, name).toPath(), new byte[] {1});
    }

    private void start() {
        activity = Robolectric.buildActivity(Archived_apps_activity.class).setup().get();
        list = activity.findViewById(R.id.listView1);
    }

    private String rowText(int position) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView1)).getText().toString();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.editText1)).setText(text);
    }

    @Test
    public void listsApksSortedWithVersionsSplitOutAndSearches() throws Exception {
        // notes.txt is not an .apk and is skipped, leaving 5 rows once Real_7.apk is added.
        backUp("Zeta_1.0.apk", "x_1.2.3.apk", "Maps_2.5.apk", "alpha.apk", "notes.txt");
        // a real archive: the project's own resource package (manifest dev.funn, version 1.0)
        Files.copy(Paths.get("target/aapt/resources.ap_"), new File(backups, "Real_7.apk").toPath());
        start();

        // Asking the adapter for position 1 with no convertView builds a fresh row for Maps. Its
        // 1-byte file cannot be parsed, so the icon stays the default apk drawable.
        assertEquals(5, list.getCount());
        // Before the archive is read, Real_7 shows its name split at the underscore. Once the
        // manifest is parsed in the background, the row shows the package label and version
        // instead.
        assertEquals("Real\nVersion: 7", rowText(2));
        ImageView unreadable = list.getAdapter().getView(1, null, list).findViewById(R.id.imageView1); // a new row
        assertEquals(R.drawable.apk, shadowOf(unreadable.getDrawable()).getCreatedFromResId());
        Ui.waitUntil(() -> rowText(2).equals("appsshare\nVersion: 1.0"));
        // Rows are sorted by file name ignoring case: alpha, Maps, Real, x, Zeta. A name without
        // an underscore shows unchanged, and x_1.2.3 is also shown whole, unlike Zeta_1.0.
        assertEquals("alpha", rowText(0));
        assertEquals("Maps\nVersion: 2.5", rowText(1));
        assertEquals("x_1.2.3", rowText(3));
        assertEquals("Zeta\nVersion: 1.0", rowText(4));

        search("MA");
        assertEquals(1, list.getAdapter().getCount());
        // Items are file names, and MA matches only Maps.
        assertEquals("Maps_2.5.apk", list.getItemAtPosition(0));
        search("");
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("alpha.apk", list.getItemAtPosition(0));
    }

    @Test
    public void tapInstallsAndLongPressAsksBeforeDeleting() throws Exception {
        backUp("Maps_2.5.apk", "alpha.apk");
        start();
        // Row 1 is Maps; a tap asks the installer to install that file's URI.
        Ui.tapRow(list, 1);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.fromFile(new File(backups, "Maps_2.5.apk")), install.getData());

        Ui.longPressRow(list, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message quotes the row text, including its version line.
        assertEquals("Do you want to delete Maps\nVersion: 2.5 ?", shadowOf(dialog).getMessage().toString());
        // The negative button leaves the file, the row count and needsRefresh unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(backups, "Maps_2.5.apk").exists());
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(InstalledAppsFragment.needsRefresh);

        search("maps");
        // Position 0 is Maps within the filtered results. Confirming deletes the file, empties the
        // filtered list and sets needsRefresh.
        Ui.longPressRow(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(backups, "Maps_2.5.apk").exists());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(InstalledAppsFragment.needsRefresh);
        // Clearing the search shows that Maps was removed from the full list, not just from the
        // filtered view.
        search("");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("alpha.apk", list.getItemAtPosition(0));
    }

    @Test
    public void toastsWhenNothingIsBackedUp() throws Exception {
        // The appsshare folder does not exist yet, so there are no rows and a toast appears.
        start();
        assertEquals("No backed-up apps", Ui.lastToast());
        assertEquals(0, list.getCount());

        backups.mkdirs(); // an empty folder has no backups either
        // The toast record is reset so that the second assertion sees a fresh toast rather than
        // the first one.
        ShadowToast.reset();
        start();
        assertEquals("No backed-up apps", Ui.lastToast());
        assertEquals(0, list.getCount());
    }
}
