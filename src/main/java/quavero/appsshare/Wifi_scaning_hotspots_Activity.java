/*
 * Lists nearby Wi-Fi networks from scan results and joins the one the user taps, asking for a
 * passphrase when its capabilities mention WPA. A tap adds a configuration, or reuses a saved one
 * with the same SSID, switches to it and marks the row as connecting. The supplicant receiver then
 * waits for COMPLETED on that SSID, starts Wifi_server_Service with the network id, the DHCP
 * server address and whether Wi-Fi was switched on here, and finishes. Receivers are registered in
 * onResume and during a join and dropped in onPause, which also undoes an unfinished join.
 */
package quavero.appsshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import dev.funn.R;

import java.util.ArrayList;
import java.util.List;

public class Wifi_scaning_hotspots_Activity extends AppCompatActivity {
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it followed by
     * notifyDataSetChanged is what redraws the rows.
     */
    volatile List<ScanResult> scanResults;
    ScanResultAdapter hotspotAdapter;
    ListView listView;
    WifiManager wifiManager;
    /**
     * Id of the network being joined; -1 means neither adding it nor finding a saved network with
     * the same SSID worked.
     */
    int networkId;
    BroadcastReceiver scanReceiver;
    /**
     * True only when this screen switched Wi-Fi on. It is passed on as OLD_WIFI and decides in
     * onPause whether Wi-Fi is switched off again.
     */
    boolean enabledWifi = false;
    IntentFilter scanFilter;
    BroadcastReceiver clearedReceiver;
    /**
     * Set once a join starts. Together with connected it tells onPause whether a join is still
     * unfinished.
     */
    boolean connecting = false;
    /**
     * Set just before finish on a successful join, so the onPause that follows does not tear the
     * connection down.
     */
    boolean connected = false;
    /**
     * Whether networkId was added here rather than reused from the user's saved networks; only an
     * added one is removed again.
     */
    boolean addedNetwork = false;
    BroadcastReceiver supplicantReceiver;

    /**
     * Builds a configuration with no key management. The SSID is wrapped in double quotes, which
     * WifiConfiguration expects for a plain-text name; status DISABLED and priority 40 are left
     * for enableNetwork to override.
     */
    private WifiConfiguration createOpenConfiguration(ScanResult scanResult) {

        WifiConfiguration configuration = new WifiConfiguration();

        configuration.SSID = "\"" + scanResult.SSID + "\"";

        configuration.status = WifiConfiguration.Status.DISABLED;
        configuration.priority = 40;

        configuration.allowedKeyManagement
                .set(WifiConfiguration.KeyMgmt.NONE);

        configuration.allowedProtocols
                .set(WifiConfiguration.Protocol.RSN);
        configuration.allowedProtocols
                .set(WifiConfiguration.Protocol.WPA);

        configuration.allowedAuthAlgorithms.clear();

        configuration.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.CCMP);
        configuration.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.TKIP);

        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.WEP40);
        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.WEP104);

        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);


        return configuration;
    }

    /**
     * Same as the open configuration but with WPA_PSK. The password is quoted so it is taken as a
     * text passphrase rather than a hex key.
     */
    private WifiConfiguration createWpaConfiguration(ScanResult scanResult, String password) {

        WifiConfiguration configuration = new WifiConfiguration();

        configuration.SSID = "\"" + scanResult.SSID + "\"";

        configuration.status = WifiConfiguration.Status.DISABLED;
        configuration.priority = 40;

        configuration.allowedKeyManagement
                .set(WifiConfiguration.KeyMgmt.WPA_PSK);

        configuration.preSharedKey = "\"" + password + "\"";

        configuration.allowedProtocols
                .set(WifiConfiguration.Protocol.RSN);
        configuration.allowedProtocols
                .set(WifiConfiguration.Protocol.WPA);

        configuration.allowedAuthAlgorithms.clear();

        configuration.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.CCMP);
        configuration.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.TKIP);

        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.WEP40);
        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.WEP104);
        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.TKIP);
        configuration.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.CCMP);


        return configuration;
    }

    /**
     * Registers the supplicant receiver only once; later calls reuse the existing instance until
     * onPause unregisters and drops it.
     */
    private void registerSupplicantReceiver() {
        if (supplicantReceiver == null) {
            supplicantReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                        // Only a COMPLETED state leads on; other state changes without an error
                        // extra are ignored.
                        if (intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)
                                == SupplicantState.COMPLETED) {
                            Toast.makeText(Wifi_scaning_hotspots_Activity.this,
                                    "connection done", Toast.LENGTH_SHORT).show();
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                ScanResult scanResult = hotspotAdapter.getConnecting();
                                if (scanResult != null) {
                                    String connectedSsid = wifiInfo.getSSID();
                                    // getSSID can return the name wrapped in quotes. For example
                                    // "\"Hotspot\"" becomes Hotspot so it can match the scan
                                    // result's bare SSID.
                                    if (connectedSsid.startsWith("\"") && connectedSsid.endsWith("\""))
                                        connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
                                    // A completion on some other network, for example an automatic
                                    // reconnect, does not start the service.
                                    if (connectedSsid.equals(scanResult.SSID)) {
                                        Intent serviceIntent = new Intent(Wifi_scaning_hotspots_Activity.this, Wifi_server_Service.class);
                                        serviceIntent.putExtra("N_ID", networkId);
                                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                        if (dhcpInfo != null) {
                                            // The DHCP server address of the joined network is
                                            // formatted as dotted text and passed as "ip". It is
                                            // left out when no DHCP info is available.
                                            String ip = Formatter.formatIpAddress(dhcpInfo.serverAddress);
                                            serviceIntent.putExtra("ip", ip);
                                        }
                                        serviceIntent.putExtra("OLD_WIFI", enabledWifi);
                                        startService(serviceIntent);
                                        connected = true;
                                        finish();
                                    }
                                }
                            }
                        } else if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                            // On a supplicant error the row loses its connecting mark, but the
                            // connecting flag stays set.
                            Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                            hotspotAdapter.setConnecting(null);
                            hotspotAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            registerReceiver(supplicantReceiver,
                    new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
    }

    @Override
    public void onBackPressed() {
        // Emptying the shared list also empties the adapter before the screen closes.
        scanResults.clear();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_scaning_hotspots);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is needed for scanning, so it is switched on here and the fact is remembered for
        // cleanup.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            enabledWifi = true;
        }
        scanResults = new ArrayList<>();
        hotspotAdapter = new ScanResultAdapter(this, R.layout.device_list_item, scanResults);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(hotspotAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ScanResult scanResult = (ScanResult) parent.getItemAtPosition(position);
                // Any capability string containing "WPA" (WPA or WPA2) gets the password dialog;
                // every other network is joined as an open one.
                if (scanResult.capabilities.contains("WPA")) {
                    final EditText passwordEditText = new EditText(Wifi_scaning_hotspots_Activity.this);
                    passwordEditText.setHint(R.string.enter_password);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Wifi_scaning_hotspots_Activity.this);
                    builder.setView(passwordEditText);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setTitle(R.string.enter_password);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WifiConfiguration configuration = createWpaConfiguration(scanResult, passwordEditText.getText().toString());
                            // addNetwork returns -1 when the system refuses the configuration,
                            // typically because the SSID is already saved. addedNetwork stays
                            // false in that case, so onPause never removes the user's own saved
                            // entry.
                            networkId = wifiManager.addNetwork(configuration);
                            addedNetwork = networkId != -1;
                            if (networkId == -1) {
                                // Looks for a saved entry with the same quoted SSID; if several
                                // match, the last one wins. The try guards entries whose SSID is
                                // null.
                                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                                    try {
                                        if (wifiConfiguration.SSID.equals(configuration.SSID))
                                            networkId = wifiConfiguration.networkId;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (networkId == -1)
                                Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.failed, Toast.LENGTH_SHORT).show();

                            else {
                                // The order matters. The receiver is registered before
                                // enableNetwork so the COMPLETED broadcast cannot be missed, and
                                // enableNetwork with true disables the other networks so the
                                // device joins this one.
                                connecting = true;
                                wifiManager.disconnect();
                                registerSupplicantReceiver();
                                wifiManager.enableNetwork(networkId, true);
                                wifiManager.reconnect();
                                hotspotAdapter.setConnecting(scanResult);
                                hotspotAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The dialog can only be left through its buttons; the negative button does
                    // nothing, so no network is added.
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    // Open networks follow the same add, fall-back and connect steps without a
                    // dialog.
                    WifiConfiguration configuration = createOpenConfiguration(scanResult);
                    networkId = wifiManager.addNetwork(configuration);
                    addedNetwork = networkId != -1;
                    if (networkId == -1) {
                        for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                            try {
                                if (wifiConfiguration.SSID.equals(configuration.SSID))
                                    networkId = wifiConfiguration.networkId;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (networkId == -1)
                        Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                    else {
                        connecting = true;
                        wifiManager.disconnect();
                        registerSupplicantReceiver();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                        hotspotAdapter.setConnecting(scanResult);
                        hotspotAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Each scan broadcast replaces the whole list with the latest results instead of adding to
        // it.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    scanResults.clear();
                    scanResults.addAll(wifiManager.getScanResults());
                    hotspotAdapter.notifyDataSetChanged();
                }
            }
        };
        scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Closes this screen on the package-specific "cleared" broadcast registered in onResume.
        clearedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //selection was cleared
                finish();
            }
        };
    }

    @Override
    protected void onPause() {
        // Setting the field to null lets registerSupplicantReceiver create and register a fresh
        // receiver on the next join.
        if (supplicantReceiver != null) {
            try {
                unregisterReceiver(supplicantReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            supplicantReceiver = null;
        }
        super.onPause();
        // Paired with the registration in onResume; the activity is never paused without having
        // resumed first.
        unregisterReceiver(scanReceiver);
        // Leaving during an unfinished join drops the network if it was added here and switches
        // Wi-Fi off, either because the removal failed or because this screen switched it on.
        if (connecting && !connected) {
            connecting = false;
            wifiManager.disconnect();
            // removed is true when nothing was added here or the removal succeeded, and
            // saveConfiguration persists the change.
            boolean removed = !addedNetwork || wifiManager.removeNetwork(networkId);
            wifiManager.saveConfiguration();
            if (!removed)
                wifiManager.setWifiEnabled(false);
            else if (enabledWifi)
                wifiManager.setWifiEnabled(false);
            Toast.makeText(this, R.string.sending_canceled, Toast.LENGTH_LONG).show();
        }
        unregisterReceiver(clearedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(scanReceiver, scanFilter);
        // Right after Wi-Fi has been switched on it may not be ready to scan yet, so the scan is
        // delayed by 5000 ms on the main thread.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            }, 5000);
        }
        IntentFilter intentFilter = new IntentFilter();
        // The package name and "cleared" are joined with no separator, so a sender must build
        // exactly the same string.
        intentFilter.addAction(getPackageName() + "cleared");
        registerReceiver(clearedReceiver, intentFilter);
    }

}
