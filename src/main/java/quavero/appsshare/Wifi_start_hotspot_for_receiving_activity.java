/*
 * Turns the device into a Wi-Fi hotspot so a sender can connect, while a receiving service runs.
 * onCreate starts the service. Each onResume saves the current access-point configuration into a
 * static field, stops the hotspot, then builds an open or password-protected configuration from
 * preferences, shows the device name (and password) and starts it. It also registers a receiver
 * that closes the screen when the service broadcasts a connection, and creates the receive folder.
 * onPause unregisters that receiver and, once the service is no longer running, stops the hotspot
 * and puts the saved configuration back.
 */
package quavero.appsshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.funn.R;

import java.io.File;

public class Wifi_start_hotspot_for_receiving_activity extends AppCompatActivity {

    /**
     * Static so the saved configuration outlives this activity instance; null means nothing is
     * saved. It is filled in onResume and cleared in onPause after being put back.
     */
    static volatile  WifiConfiguration hotspotConfig=null;

    BroadcastReceiver connectionReceiver;
 HotspotManager hotspotManager;


    /**
     * Open network: no key management, named from the device-name preference, with the device
     * model as the default.
     */
    private WifiConfiguration buildOpenConfig(SharedPreferences prefs) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        return config;
    }

    /**
     * WPA-PSK network with the same name rule; the key comes from the password preference, with a
     * built-in default when none is stored.
     */
    private WifiConfiguration buildSecureConfig(SharedPreferences prefs) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = prefs.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        return config;
    }

    @Override
    public void onBackPressed() {
        // Stops the receiving service before leaving; a failure is only logged, so the back
        // navigation still happens.
        try {
            Intent stopIntent = new Intent(this, Wifi_Client_receivingService.class);
            stopService(stopIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_start_hotspot_for_receiving);
        // The service is started once per creation, before any hotspot work in onResume.
        Intent intent = new Intent(this, Wifi_Client_receivingService.class);
        startService(intent);

    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver call in onResume, which runs before every onPause.
        unregisterReceiver(connectionReceiver);
        // While the service is still running, the hotspot is left up so the transfer can continue.
        if( ! Wifi_Client_receivingService.running) {
            try {
                if (hotspotConfig != null) {
                    // The hotspot is stopped first and then given back the saved configuration;
                    // clearing the field lets the next onResume save the current configuration
                    // again.
                    hotspotManager.setApEnabled(hotspotConfig, false);//stop hotspot
                    hotspotManager.setApConfiguration(hotspotConfig);//return wifi state
                    hotspotConfig =null;
                } else {
                    // With nothing saved, the hotspot is only switched off, using an empty
                    // configuration.
                    hotspotManager.setApEnabled(new WifiConfiguration(), false);//stop hotspot
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
            super.onPause();
            }


   @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created lazily once and reused on later resumes.
        if(hotspotManager==null)
          hotspotManager =new HotspotManager(this);
// keep the current configuration before starting the hotspot
       if (hotspotConfig == null)
           hotspotConfig =hotspotManager.getApConfiguration();
       // The hotspot is stopped before the new configuration is applied; a failure here is only
       // logged so setup goes on.
       try {
           hotspotManager.setApEnabled(hotspotConfig, false);//stop hotspot
       } catch (Exception e) {
           e.printStackTrace();
       }
       SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String message=getResources().getString(R.string.your_device_name_is)+": ";
        message+=prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        // This preference chooses between the WPA-PSK and open configurations and decides whether
        // the password is shown.
        final boolean isSecure=prefs.getBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY),false);
        WifiConfiguration config;
         if(isSecure) {
             config=buildSecureConfig(prefs);
            message+="\n"+getResources().getString(R.string.your_password)+": ";
            message+=prefs.getString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");

           }else{
             config=buildOpenConfig(prefs);
         }
        TextView textView=(TextView)findViewById(R.id.textView5);
        textView.setText(message);
        hotspotManager.setApEnabled(config,true);//start hotspot

    // Built once and reused, since onPause unregisters it and each onResume registers it again.
    if(connectionReceiver==null){
        connectionReceiver=new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
               // Any matching broadcast is treated as a successful connection: a toast is shown
               // and the screen closes.
               Toast.makeText(Wifi_start_hotspot_for_receiving_activity.this,R.string.connection_success,Toast.LENGTH_LONG).show();
                  finish();
              }
        };
    }

       // The action is the package name plus a resource suffix, so it only matches broadcasts sent
       // with that same composed name.
       String action=getPackageName()+getResources().getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
       registerReceiver(connectionReceiver,new IntentFilter(action));

        // Files are received under this folder at the root of external storage; it is created here
        // when missing.
        File wifiReceiveDirectory= new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.wifi_receive_directory_name));
        if(!wifiReceiveDirectory.exists())
            wifiReceiveDirectory.mkdir();

    }

    public void on_close_snack_bar(View v){
        ((LinearLayout)findViewById(R.id.bar_lay_out)).setVisibility(View.GONE);
    }
}
