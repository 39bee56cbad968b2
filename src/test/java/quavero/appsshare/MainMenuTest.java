/*
 * Checks MainActivity's options menu by picking items through the Robolectric menu and reading the
 * activity each one starts. Share and rate wrap the store link in choosers, settings and archived
 * apps open their screens, and Wi-Fi transfer depends on the FEATURE_WIFI system feature. setUp
 * resets the static interstitialShown flag, because a value left by an earlier test would
 * otherwise carry into the new activity.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dev.funn.R;

/** The main screen's menu shares and rates the app and opens its other screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * The store link that both the share text and the rate intent must carry.
     */
    static final String STORE_URL = "https://play.google.com/store/apps/details?id=dev.funn";
    MainActivity activity;
    Menu menu;

    @Before
    public void setUp() {
        MainActivity.interstitialShown = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = shadowOf(activity).getOptionsMenu();
    }

    /** Chooses the item as the user does: the menu runs its action provider, else the activity. */
    private Intent choose(int itemId) {
        // Returns null when the item starts nothing, which the Wi-Fi check relies on.
        menu.performIdentifierAction(itemId, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharesAndRatesTheStoreLink() {
        assertEquals("Share this app", menu.findItem(R.id.action_share).getTitle().toString());
        Intent chooser = choose(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the app name, a space, then the link.
        assertEquals("appsshare " + STORE_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        chooser = choose(R.id.rate);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Rating is a chooser titled Complete with, wrapping a view intent for the link.
        assertEquals("Complete with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE_URL, view.getDataString());
    }

    @Test
    public void opensSettingsAndArchivedApps() {
        assertEquals(App_setting.class.getName(), choose(R.id.action_settings).getComponent().getClassName());
        assertEquals(Archived_apps_activity.class.getName(),
                choose(R.id.archived_apps_item).getComponent().getClassName());
    }

    @Test
    public void wifiTransferNeedsWifiHardware() {
        // Without Wi-Fi nothing starts and a toast explains why. Once the feature is reported, the
        // same item opens Wifi_startingActivity.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        assertNull(choose(R.id.wifi));
        assertEquals("This device has no Wi-Fi", Ui.lastToast());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        assertEquals(Wifi_startingActivity.class.getName(), choose(R.id.wifi).getComponent().getClassName());
    }
}
