/*
 * Main screen: five tabs of selectable content in a ViewPager, a banner ad, an options menu, and
 * an interstitial ad shown after opening settings, the archived-apps list or the Wi-Fi screen. The
 * interstitial is reloaded whenever it closes. It is shown at most once until Back is pressed,
 * which resets the static interstitialShown flag and clears the static selections held by each
 * content fragment.
 */
package quavero.appsshare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import dev.funn.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The share action's intent is set once here, with the app name and a Play Store link
		// built from the package name.
		shareProvider=(ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
		shareProvider.setShareIntent(createShareIntent());
		return super.onCreateOptionsMenu(menu);
	}
	private Intent createShareIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.app_name)+" https://play.google.com/store/apps/details?id=" + getPackageName());
		intent.setType("text/plain");

		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, App_setting.class));
			showInterstitial();
			return true;
		}
		else if(id==R.id.archived_apps_item)
		{
			startActivity(new Intent(this, Archived_apps_activity.class));
			showInterstitial();
			return true;
		}
		else if(id==R.id.rate)
		{
			rateApp();
			return true;
		}
		else if(id==R.id.wifi)
		{
			// Without Wi-Fi hardware only a toast is shown, and the item still counts as handled.
			if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
			{
				startActivity(new Intent(this, Wifi_startingActivity.class));
				showInterstitial();
				return true;
			}
			Toast.makeText(this,R.string.the_application_can_not_detect_wifi, Toast.LENGTH_LONG).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	List<Fragment>fragments;
	MainPagerAdapter pagerAdapter;
	AdView adView;
	ShareActionProvider shareProvider;
	InterstitialAd interstitialAd;
	@Override
	public void onBackPressed()
	{
		// Resetting the flag lets the next menu navigation show an interstitial again. The null
		// checks cover selection lists that no fragment has created yet.
		interstitialShown=false;
		if(InstalledAppsFragment.selectedPackages!=null)
			InstalledAppsFragment.selectedPackages.clear();
		if(FileBrowserFragment.selectedFiles!=null)
			FileBrowserFragment.selectedFiles.clear();
		if (ImagesFragment.selectedItems != null)
			ImagesFragment.selectedItems.clear();
		if (SelectedVideos.selected!=null)
			SelectedVideos.selected.clear();
		if(AudioListFragment.selectedAudio!=null)
			AudioListFragment.selectedAudio.clear();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		adView=(AdView)findViewById(R.id.adView);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The banner is made visible only once an ad has loaded.
						adView.setVisibility(View.VISIBLE);
					}
				});
			}

		});
		AdRequest adRequest=new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd=new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitialAd.setAdListener(new AdListener() {
			 @Override
			public void onAdClosed() {
				 // Loading a fresh ad after each close keeps one ready for the next
				 // showInterstitial call.
				 loadInterstitial();
			}
		 });
		loadInterstitial();
		fragments=new ArrayList<>();
		// Tab order follows this list: installed apps, audio, videos, images, files.
		fragments.add(new InstalledAppsFragment());
		fragments.add(new AudioListFragment());
		fragments.add(new SelectedVideos());
		fragments.add(new ImagesFragment());
		fragments.add(new FileBrowserFragment());
		pagerAdapter=new MainPagerAdapter(getSupportFragmentManager(), fragments, this);
		TabLayout tabLayout=(TabLayout)findViewById(R.id.tabs);
		ViewPager viewPager=(ViewPager)findViewById(R.id.viewpager11);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
	}
	/**
	 * Static, so it is shared by every MainActivity instance; it is cleared only in onBackPressed.
	 */
	static volatile boolean interstitialShown=false;
	protected void showInterstitial()
	{
		// Nothing is shown if no ad has finished loading yet; the code does not wait for one.
		if(interstitialAd.isLoaded()&&!interstitialShown)
		{
			interstitialAd.show();
			interstitialShown=true;
		}
	}
	private void loadInterstitial()
	{
		AdRequest adRequest=new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	private void rateApp() {
		try {
			String url="https://play.google.com/store/apps/details?id="
					+ getPackageName();
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			// These flags open the store page as a separate document in its own task, kept out of
			// the history stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// When this fails, only a missing target app is reported, with a toast; any other
			// exception is dropped.
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.complete_with)));
		}catch(Exception e)
		{if(e instanceof ActivityNotFoundException)
			Toast.makeText(this, R.string.no_app_for_this_action, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroying the banner releases its resources before the activity goes away.
		adView.destroy();
		super.onDestroy();
	}
}
