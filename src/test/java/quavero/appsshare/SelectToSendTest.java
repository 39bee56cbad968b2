/*
 * Robolectric tests of Wifi_select_file_to_send_Activity, whose pager holds four list tabs (apps,
 * audio, video, images) and a files grid at index 4. setUp resets the static selectedFiles,
 * selectedItems and Wifi_server_Service.running, which outlive one test. It then writes files
 * under mounted external storage and lists three of them in MediaTabsTest.MediaProvider.ROWS
 * before registering that provider. Ticks on any tab feed the shared lists and the count on the
 * selected button. That button leads to Wifi_scaning_hotspots_Activity only after the
 * empty-selection, location and running-send checks.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import dev.funn.R;

/** The user ticks apps, media and files across the tabs, then goes on to the scan. */
@RunWith(RobolectricTestRunner.class)
public class SelectToSendTest {
    Application app;
    File storage;
    ActivityController<Wifi_select_file_to_send_Activity> controller;
    Wifi_select_file_to_send_Activity activity;
    ViewGroup pager;

    File audio, video, image;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both lists are static, so ticks from an earlier test would otherwise still count here.
        Wifi_select_file_to_send_Activity.selectedFiles.clear();
        Wifi_select_file_to_send_Activity.selectedItems.clear();
        Wifi_server_Service.running = false;
        // The mounted state is set before the storage directory is read and files are written
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // ROWS is static and shared with MediaTabsTest, so it is emptied before this test's rows
        // go in.
        MediaTabsTest.MediaProvider.ROWS.clear();
        audio = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 3);
        video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/clip.mp4", 4);
        image = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/photo.jpg", 5);
        write(new File(storage, "docs/notes.txt"), 6);
        // Registered under "media", the authority of the MediaStore uris above, once ROWS is
        // filled.
        Robolectric.buildContentProvider(MediaTabsTest.MediaProvider.class).create("media");
        Ui.installApp(app, "org.zeta", "Zeta", "1.0", false, new byte[] {1, 2});
    }

    /** Puts a file of the size on the device and lists it in the media store under the uri. */
    private File media(Uri uri, String path, int size) throws IOException {
        File file = write(new File(storage, path), size);
        // Each uri gets one row of name, byte length and absolute path, and put replaces any
        // earlier row for that uri.
        MediaTabsTest.MediaProvider.ROWS.put(uri, Arrays.<Object[]>asList(
                new Object[] {file.getName(), file.length(), file.getAbsolutePath()}));
        return file;
    }

    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        // Writes size zero bytes after creating missing parent folders. Size 6, for example, gives
        // the notes.txt the files tab shows as "0 KB".
        return Files.write(file.toPath(), new byte[size]).toFile();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Wifi_select_file_to_send_Activity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.viewpager11);
        // Only the four list tabs are awaited; the grid at index 4 is laid out on demand by
        // card().
        for (int tab = 0; tab < 4; tab++) Ui.waitForRows(list(tab));
    }

    private ListView list(int tab) {
        // Each page has its own listView1, so the page index picks the tab.
        return pager.getChildAt(tab).findViewById(R.id.listView1);
    }

    private String selectedButton() {
        return ((Button) activity.findViewById(R.id.selected_button1)).getText().toString();
    }

    private void showTab(int tab) {
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card at the position in the files tab, laid out as the grid shows it. */
    private View card(int position) {
        GridView grid = pager.getChildAt(4).findViewById(R.id.recyclerView);
        // A fixed 480 by 4000 layout makes the grid create its cards. Subtracting the first
        // visible position turns an adapter position into a child index.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private String cardText(int position) {
        return ((TextView) card(position).findViewById(R.id.details_textview)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ticksAcrossTabsAddUpOnTheSelectedButton() throws Exception {
        start();
        assertEquals("Selected (0)", selectedButton());
        Ui.tapRow(list(0), 0);
        assertEquals("Selected (1)", selectedButton());
        // An app tick lands in selectedItems, not selectedFiles. Its file name comes from the
        // label and its file sits in the cache dir under the package name.
        FileItem apk = Wifi_select_file_to_send_Activity.selectedItems.get(0);
        assertEquals("Zeta.apk", apk.fileName);
        assertEquals(new File(app.getCacheDir(), "org.zeta.apk"), apk.file);

        // Row 0 of tabs 1 to 3 adds the audio, video and image file in that order.
        for (int tab = 1; tab <= 3; tab++) {
            showTab(tab);
            Ui.tapRow(list(tab), 0);
        }
        assertEquals("Selected (4)", selectedButton());
        assertEquals(Arrays.asList(audio, video, image),
                Wifi_select_file_to_send_Activity.selectedFiles);

        // Tapping a ticked row again unticks it. 4 ticks minus the audio and the app leave 2, in
        // their original order.
        showTab(1);
        Ui.tapRow(list(1), 0);
        showTab(0);
        Ui.tapRow(list(0), 0);
        assertEquals("Selected (2)", selectedButton());
        assertEquals(Arrays.asList(video, image),
                Wifi_select_file_to_send_Activity.selectedFiles);
        assertTrue(Wifi_select_file_to_send_Activity.selectedItems.isEmpty());
    }

    @Test
    public void longPressOpensTheItemWithoutTickingIt() throws Exception {
        start();
        for (int tab = 0; tab < 4; tab++) {
            showTab(tab);
            // Each long press must start an activity while the count stays at 0.
            Ui.longPressRow(list(tab), 0);
            assertNotNull(shadowOf(app).getNextStartedActivity());
            assertEquals("Selected (0)", selectedButton());
        }
    }

    @Test
    public void appsTabKeepsEveryAppThatSharesALabelOnLoadAndReload() throws Exception {
        // Four more apps are all labelled "Twin", the last with the flag true. With Zeta the list
        // first shows 5 rows, and 6 once the system-apps preference is on.
        for (int i = 1; i <= 4; i++) Ui.installApp(app, "org.twin" + i, "Twin", "1", i == 4, new byte[] {7});
        start();
        assertEquals(5, list(0).getCount());
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_system_apps_pref_key", true).commit();
        controller.pause().resume(); // back from the settings screen
        Ui.waitUntil(() -> list(0).getAdapter().getCount() == 6);
    }

    @Test
    public void filesTabOpensFoldersAndTicksFiles() throws Exception {
        start();
        showTab(4);
        View up = pager.getChildAt(4).findViewById(R.id.imageButton1);
        // At the storage root the up button is hidden.
        assertEquals(View.GONE, up.getVisibility());
        // Folders sort case-insensitively: DCIM before docs, Movies before Music.
        assertEquals(Arrays.asList("DCIM", "docs", "Movies", "Music"),
                Arrays.asList(cardText(0), cardText(1), cardText(2), cardText(3)));

        // Card 1 is docs; opening it shows notes.txt at position 0 and reveals the up button.
        click(card(1).findViewById(R.id.lay_out));
        assertEquals("notes.txt\n0 KB", cardText(0));
        assertEquals(View.VISIBLE, up.getVisibility());
        click(card(0).findViewById(R.id.checkBox));
        assertTrue(((CheckBox) card(0).findViewById(R.id.checkBox)).isChecked());
        assertEquals("Selected (1)", selectedButton());
        assertEquals(Arrays.asList(new File(storage, "docs/notes.txt")), Wifi_select_file_to_send_Activity.selectedFiles);

        // Back at the root, a folder's own checkbox counts as one item, so ticking and unticking
        // docs moves the count from 1 to 2 and back.
        click(up);
        assertEquals("docs", cardText(1));
        assertEquals(View.GONE, up.getVisibility());
        click(card(1).findViewById(R.id.checkBox));
        assertEquals("Selected (2)", selectedButton());
        click(card(1).findViewById(R.id.checkBox));
        assertEquals("Selected (1)", selectedButton());
    }

    @Test
    public void nextNeedsATickAndLocationAndNoRunningSend() throws Exception {
        start();
        click(activity.findViewById(R.id.selected_button1));
        // With nothing ticked, only a toast appears and no activity starts.
        assertEquals("Please select one item at least", Ui.lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Ui.tapRow(list(0), 0);
        // With location off the button asks first. Positive opens the location settings, while
        // negative still goes on to the scan.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        click(activity.findViewById(R.id.selected_button1));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location must be on to scan for Wi-Fi networks.", shadowOf(ask).getMessage().toString());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(activity.findViewById(R.id.selected_button1));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Wifi_scaning_hotspots_Activity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Cleared so the null check below sees only a dialog from this click.
        ShadowAlertDialog.reset();
        click(activity.findViewById(R.id.selected_button1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Wifi_scaning_hotspots_Activity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // While a send runs, the button warns instead of starting the scan, and the warning's
        // negative button stops Wifi_server_Service.
        Wifi_server_Service.running = true;
        try {
            click(activity.findViewById(R.id.selected_button1));
            assertNull(shadowOf(app).getNextStartedActivity());
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Warning", shadowOf(warning).getTitle().toString());
            click(warning.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertEquals(Wifi_server_Service.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Reset in finally so a failed assert cannot leave the static flag set for later
            // tests.
            Wifi_server_Service.running = false;
        }
    }
}
