/*
 * Robolectric tests of Wifi_scaning_hotspots_Activity, run against a shadowed WifiManager whose
 * scan results hold one open network and one WPA2 network. start() builds the activity and
 * delivers a scan-results broadcast. A row tap must add and enable a WifiConfiguration and mark
 * the row "connecting…". completed() then fakes the supplicant reaching COMPLETED, with connection
 * and DHCP info. Only a completion for the joined SSID may start Wifi_server_Service with the
 * network id, the DHCP server address and OLD_WIFI, and finish the activity. A pause while the
 * join is still pending must undo it.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import dev.funn.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/** The sender lists the receivers' hotspots and joins the one the user taps. */
@RunWith(RobolectricTestRunner.class)
public class ScanHotspotsTest {
    Application app;
    WifiManager wifi;
    ShadowWifiManager shadowWifi;
    /**
     * Set by start(), so each test can change Wi-Fi state or saved networks before the activity
     * exists.
     */
    ActivityController<Wifi_scaning_hotspots_Activity> controller;
    ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowWifi = shadowOf(wifi);
        wifi.setWifiEnabled(true);
        // The two differ only in capabilities. The tests expect row 0 ("Open", empty) to join
        // directly and row 1 ("Locked", WPA2-PSK) to ask for a password.
        shadowWifi.setScanResults(Arrays.asList(network("Open", ""), network("Locked", "[WPA2-PSK-CCMP][ESS]")));
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // Derived from the name length so the two networks differ: "Open" gives 02:00:00:00:00:04
        // and "Locked" gives 02:00:00:00:00:06.
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = capabilities;
        return result;
    }

    private void start() {
        controller = Robolectric.buildActivity(Wifi_scaning_hotspots_Activity.class).setup();
        list = controller.get().findViewById(R.id.listView);
        // Sent only after setup() has created and resumed the activity. Idling the main looper
        // then runs the delivery before the list is read.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row(int position) {
        // Makes the ListView create its child views so getChildAt is non-null. The child index
        // stands for the row position while row 0 is the first visible one.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView)).getText().toString();
    }

    /** The supplicant reports a completed join to the network named (getSSID() quotes it). */
    private void completed(String connectedSsid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connectedSsid);
        shadowWifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so 0x7F in the low byte comes out first
        // in the "ip" extra.
        dhcp.serverAddress = 0x0100007F; // the receiver's hotspot, 127.0.0.1
        shadowWifi.setDhcpInfo(dhcp);
        // The cast picks the Parcelable overload of putExtra, and idling afterwards lets the
        // broadcast be handled before the asserts.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joiningAnOpenHotspotStartsTheSendingService() {
        start();
        assertEquals(2, list.getCount());
        assertEquals("Open", row(0));
        assertEquals("Locked", row(1));

        Ui.tapRow(list, 0);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Open\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowWifi.isNetworkEnabled(added.networkId));
        // Only the tapped row gains the connecting suffix.
        assertEquals("Open\nconnecting…", row(0));
        assertEquals("Locked", row(1));

        // A completed join to another SSID must be ignored: no service starts and the activity
        // stays.
        completed("Elsewhere");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(controller.get().isFinishing());

        completed("Open");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Wifi_server_Service.class.getName(), service.getComponent().getClassName());
        // The default -2 makes a missing N_ID extra fail instead of matching a real id.
        assertEquals(added.networkId, service.getIntExtra("N_ID", -2));
        assertEquals("127.0.0.1", service.getStringExtra("ip"));
        assertFalse(service.getBooleanExtra("OLD_WIFI", true));
        assertTrue(controller.get().isFinishing());
        // A pause after a completed join keeps the added network. Compare
        // errorsAndLeavingUndoTheJoin, where a pending join is removed.
        controller.pause();
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    /**
     * Taps the WPA2 row and types into its password dialog. The dialog is returned unpressed so
     * each test picks the button.
     */
    private AlertDialog tapLocked(String password) {
        Ui.tapRow(list, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockedHotspotAsksThePasswordFirst() {
        start();
        press(tapLocked("wrong"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("Locked", row(1));

        // Confirming stores the password quoted, like the SSID, under WPA-PSK key management.
        press(tapLocked("secret"), AlertDialog.BUTTON_POSITIVE);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Locked\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowWifi.isNetworkEnabled(added.networkId));
        assertEquals("Locked\nconnecting…", row(1));

        completed("Locked");
        assertEquals(added.networkId, shadowOf(app).getNextStartedService().getIntExtra("N_ID", -2));
    }

    @Test
    public void whenAddingFailsASavedNetworkOfThatNameIsUsed() {
        // A saved "Open" configuration exists before the activity starts. setAddNetworkFailure
        // makes the activity's own addNetwork calls fail.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Open\"";
        int savedId = wifi.addNetwork(saved);
        shadowWifi.setAddNetworkFailure();
        start();

        // Nothing saved is named "Locked", so that join ends in a toast and a plain row.
        press(tapLocked("secret"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Failed", Ui.lastToast());
        assertEquals("Locked", row(1));

        Ui.tapRow(list, 0);
        // The open row falls back to the saved network of the same quoted name and enables that
        // id.
        assertTrue(shadowWifi.isNetworkEnabled(savedId));
        assertEquals("Open\nconnecting…", row(0));
        controller.pause(); // left before the join completes: the user's own network stays
        assertEquals(savedId, wifi.getConfiguredNetworks().get(0).networkId);
        // After resuming, a new tap is needed before the completion is reported.
        controller.resume();
        Ui.tapRow(list, 0);
        completed("Open");
        assertEquals(savedId, shadowOf(app).getNextStartedService().getIntExtra("N_ID", -2));
    }

    @Test
    public void errorsAndLeavingUndoTheJoin() {
        // Wi-Fi starts off so the test can check that the activity turns it on, and off again on
        // leaving.
        wifi.setWifiEnabled(false);
        start();
        assertTrue(wifi.isWifiEnabled());

        Ui.tapRow(list, 0);
        // A supplicant error with no new state must toast and drop the connecting suffix.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection error", Ui.lastToast());
        assertEquals("Open", row(0));

        // A pause with the join pending must toast, remove the added network and switch Wi-Fi back
        // off.
        controller.pause();
        assertEquals("Sending cancelled", Ui.lastToast());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(wifi.isWifiEnabled());

        // Back on the screen, a new join still reaches the sending service.
        wifi.setWifiEnabled(true);
        controller.resume();
        controller.pause().resume(); // away and back again with no join: the user's Wi-Fi stays on
        assertTrue(wifi.isWifiEnabled());
        Ui.tapRow(list, 0);
        completed("Open");
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the join after coming back never started the sending service", service);
        assertEquals(Wifi_server_Service.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("OLD_WIFI", false));
    }
}
