/*
 * Shows the preference screen from R.xml.setting and enforces three rules on it: the link-sharing
 * and APK-sharing checkboxes are kept opposite to each other, the device name can't be blank, and
 * the hotspot password needs at least 8 characters. The checkbox rule runs through a
 * shared-preferences listener registered only between onResume and onPause. The other two rules
 * are per-preference change listeners set once in onCreate.
 */
package quavero.appsshare;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import dev.funn.R;

public class App_setting extends PreferenceActivity
{
	CheckBoxPreference shareLinkPref,shareApkPref;
	SharedPreferences prefs;
	SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		handler=new Handler();
		shareLinkPref=((CheckBoxPreference)findPreference(getResources().getString(R.string.share_apps_link_pref_key)));
		shareApkPref=((CheckBoxPreference)findPreference(getResources().getString(R.string.share_apps_apk_pref_key)));
		prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Held in a field because SharedPreferences keeps registered listeners only weakly; an
		// anonymous listener with no other reference could be collected and stop firing.
		prefListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				// Whichever sharing option changed, the other is set to its opposite. Turning APK
				// sharing on unchecks link sharing, and turning it off checks link sharing again.
				// The default true applies only if the key is missing.
				if(key.equals(getResources().getString(R.string.share_apps_apk_pref_key)))
				{
					if(sharedPreferences.getBoolean(getResources().getString(R.string.share_apps_apk_pref_key), true))
						shareLinkPref.setChecked(false);
					else shareLinkPref.setChecked(true);
				}
				else if(key.equals(getResources().getString(R.string.share_apps_link_pref_key)))
				{
					if(sharedPreferences.getBoolean(getResources().getString(R.string.share_apps_link_pref_key), true))
						shareApkPref.setChecked(false);
					else shareApkPref.setChecked(true);
				}
				
			}
		};
		
		final EditTextPreference deviceName=(EditTextPreference)findPreference(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY));
		// Falls back to the device model when no name was saved, so the field and summary are
		// filled on first launch.
		String savedName=prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
		deviceName.setText(savedName);
		deviceName.setSummary(savedName);
		deviceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String name=(String) newValue;
				// Whitespace-only input is refused: returning false leaves the stored name and
				// summary unchanged, so typing "   " keeps the previous value.
				if(name.trim().length()>0)
				{
					preference.setSummary(name);
					return true;
				}
				return false;
			}
		});
		EditTextPreference password=(EditTextPreference)findPreference(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY));
		password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A password of 7 or fewer characters is refused with a toast and not saved; 8 or
				// more is accepted as typed.
				if(((String)newValue).length()<8)
				{
					Toast.makeText(App_setting.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}
		});
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the register in onResume so the checkbox listener acts only while this screen
		// is in the foreground.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}
	

}
