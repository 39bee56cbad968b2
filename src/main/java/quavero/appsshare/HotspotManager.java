/*
 * Drives the device's Wi-Fi access point through WifiManager methods looked up by name with
 * reflection: reading or writing its configuration and switching it on or off. Every failure is
 * caught, so callers get null or false instead of an exception.
 */
package quavero.appsshare;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class HotspotManager {
	private WifiManager wifiManager;
	private Context context;
	//Constructor
	public HotspotManager(Context context){
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		this.context = context;
	}
	//Get AP WiFi Configuration
	public WifiConfiguration getApConfiguration(){
		// Stays null when the method cannot be found or invoked.
		WifiConfiguration configuration = null;
		Method method = null;
        try {
            method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            configuration = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configuration;
	}
	//Set the AP WiFi Configuration
	public void setApConfiguration(WifiConfiguration configuration){
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			method.invoke(wifiManager, configuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Set the AP State
	public boolean setApEnabled(WifiConfiguration configuration,boolean enabled){

		// Stays false if any step throws; that exception is dropped without a trace.
		boolean result = false;

		try {
			// Wi-Fi client mode is switched off only when turning the access point on; disabling
			// leaves it as it is.
			if(enabled){
				wifiManager.setWifiEnabled(false);
			}

			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,boolean.class);
			result = (Boolean) method.invoke(wifiManager, configuration,enabled);

		} catch (Exception e) {
		}
		return result;
	}
	
}
