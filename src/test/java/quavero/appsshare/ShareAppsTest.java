/*
 * Robolectric tests of MainActivity's apps list with two installed packages, where row 0 is Zeta
 * and row 1 is alpha. Ticked rows are shared through a chooser intent titled "Share with". By
 * default this is an ACTION_SEND_MULTIPLE of APK file uris; once the settings choose links, it is
 * one ACTION_SEND text of store links. Expected outputs follow the order the rows were ticked.
 * After sharing, both buttons revert and every visible checkbox is clear.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import dev.funn.R;

/** The Apps tab shares the ticked apps as APK files or as store links. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppsTest {
    Application app;
    MainActivity activity;
    ListView list;
    File zetaApk;
    File alphaApk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The uris expected in the stream extra are built from each installed package's sourceDir.
        zetaApk = new File(Ui.installApp(app, "org.zeta", "Zeta", "1.0", false, new byte[] {1}).applicationInfo.sourceDir);
        alphaApk = new File(Ui.installApp(app, "org.alpha", "alpha", "2.0", false, new byte[] {2}).applicationInfo.sourceDir);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.listView1);
        Ui.waitForRows(list);
    }

    /** Taps the Share button and returns the intent the chooser was asked to send. */
    private Intent shareThroughChooser() {
        activity.findViewById(R.id.button2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The class-typed getParcelableExtra unwraps the intent the chooser carries.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private void assertSelectionCleared() {
        assertEquals("Share", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        assertEquals("Back up", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        // Creates the row views so their checkboxes can be read.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox1)).isChecked());
        }
    }

    @Test
    public void sharesTickedAppsAsApkFiles() throws Exception {
        // Row 1 (alpha) is ticked before row 0 (Zeta), and the uris come out in that order.
        Ui.tapRow(list, 1);
        Ui.tapRow(list, 0);

        Intent send = shareThroughChooser();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(Arrays.asList(Uri.fromFile(alphaApk), Uri.fromFile(zetaApk)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertSelectionCleared();
    }

    @Test
    public void sharesStoreLinksWhenSettingsChooseLinks() throws Exception {
        // The settings are reached through the menu item and built from the intent it started.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        App_setting settings = Robolectric.buildActivity(App_setting.class, settingsIntent).setup().get();
        CheckBoxPreference links = (CheckBoxPreference) settings.findPreference("share_apps_link_pref_key");
        CheckBoxPreference apks = (CheckBoxPreference) settings.findPreference("share_apps_apk_pref_key");
        assertEquals(true, apks.isChecked());
        // Setting links from code also unticks apks and stores false.
        links.setChecked(true);
        assertFalse(apks.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("share_apps_apk_pref_key", true));
        settings.finish();

        Ui.tapRow(list, 0);
        Ui.tapRow(list, 1);
        Intent send = shareThroughChooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // One header line from the default share message, then one line per app of its label and a
        // Play Store details link, each line ending in a newline.
        assertEquals("My recommended applications:\n"
                + "Zeta https://play.google.com/store/apps/details?id=org.zeta\n"
                + "alpha https://play.google.com/store/apps/details?id=org.alpha\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertSelectionCleared();
    }
}
