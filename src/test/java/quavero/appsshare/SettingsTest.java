/*
 * Robolectric tests of the App_setting preference screen, checked against the default
 * SharedPreferences. tap() finds the list row whose adapter item is the very Preference for a key
 * and throws AssertionError when none matches. type() builds on it to fill an EditTextPreference
 * dialog and press OK. The tests check that the two share-mode boxes exclude each other and that a
 * blank device name or a password under 8 characters is refused. They also check that the other
 * settings are stored under the keys the app reads.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen keeps the share modes exclusive and checks what the user types. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SharedPreferences prefs;
    App_setting activity;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(App_setting.class).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        Preference pref = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by identity, so the row must hold the same instance findPreference returns.
            if (list.getAdapter().getItem(i) == pref) {
                Ui.tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps a text setting, types the text in its dialog and presses OK. */
    private EditTextPreference type(String key, String text) {
        tap(key);
        EditTextPreference pref = (EditTextPreference) activity.findPreference(key);
        // Fetched right after the tap, before any other dialog can open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pref.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must close the dialog even when the value is refused.
        assertFalse(dialog.isShowing());
        return pref;
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @Test
    public void shareModesStayExclusive() {
        // Starting state: apk on, link off.
        String link = "share_apps_link_pref_key", apk = "share_apps_apk_pref_key";
        assertFalse(checked(link));
        assertTrue(checked(apk));

        tap(link);
        assertTrue(checked(link));
        assertFalse(checked(apk));
        assertFalse(prefs.getBoolean(apk, true));

        tap(apk);
        assertTrue(checked(apk));
        assertFalse(checked(link));
        assertFalse(prefs.getBoolean(link, true));

        // Tapping the checked apk box unticks it and ticks link instead, so this test never sees
        // both modes off.
        tap(apk);
        assertFalse(checked(apk));
        assertTrue(checked(link));
        assertTrue(prefs.getBoolean(link, false));
    }

    @Test
    public void blankDeviceNameIsRefused() {
        String key = "WIFI_DEVICE_NAME_PREF_KEY";
        // The summary shows the device model until a name is saved.
        assertEquals(Build.MODEL, activity.findPreference(key).getSummary().toString());
        EditTextPreference name = type(key, "Kitchen tablet");
        assertEquals("Kitchen tablet", name.getSummary().toString());
        assertEquals("Kitchen tablet", prefs.getString(key, null));

        // Whitespace only is refused, and summary and stored value keep the previous name.
        type(key, "   ");
        assertEquals("Kitchen tablet", name.getSummary().toString());
        assertEquals("Kitchen tablet", prefs.getString(key, null));

        // A fresh screen reads the saved name back into the summary.
        App_setting again = Robolectric.buildActivity(App_setting.class).setup().get();
        assertEquals("Kitchen tablet", again.findPreference(key).getSummary().toString());
    }

    @Test
    public void hotspotPasswordNeedsEightCharacters() {
        String key = "WIFI_HOTSPOT_PASSWORD_PREF_KEY";
        // Seven characters get a toast and nothing is stored.
        type(key, "abcdefg");
        assertEquals("The password needs 8 characters at least", Ui.lastToast());
        assertNull(prefs.getString(key, null));

        // Reset so the null check below covers only the 8-character entry.
        ShadowToast.reset();
        type(key, "abcdefgh");
        assertNull(Ui.lastToast());
        assertEquals("abcdefgh", prefs.getString(key, null));
    }

    @Test
    public void otherSettingsAreSavedWhereTheAppReadsThem() {
        String[] boxes = {"show_system_apps_pref_key", "show_system_audio_pref_key",
                "show_internal_storage_videos_pref_key", "ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY"};
        // Each box starts false and one tap stores true under the same key.
        for (String key : boxes) {
            assertFalse(prefs.getBoolean(key, false));
            tap(key);
            assertTrue(key, prefs.getBoolean(key, false));
        }
        // A second tap turns the authentication box back off.
        tap("ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY");
        assertFalse(prefs.getBoolean("ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY", true));

        String key = "link_shareing_massage_pref_key";
        // The share message has a default before anything is typed.
        assertEquals("My recommended applications:",
                ((EditTextPreference) activity.findPreference(key)).getText());
        type(key, "Try these:");
        assertEquals("Try these:", prefs.getString(key, null));
    }
}
