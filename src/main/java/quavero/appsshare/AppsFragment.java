/*
 * Lists installed apps so the user can pick APKs to send, with a search box and a show-system-apps
 * preference. onAttach binds the host activity and its selectedPackages list, and onCreateView
 * finds the views. onActivityCreated then starts a worker thread that reads installed packages,
 * orders them by label, builds the adapter and posts the listener wiring back to the main thread
 * through handler. Tapping a row toggles the package in selectedPackages and adds or removes its
 * APK as a FileItem in the activity's shared selectedItems, then refreshes the selected-count
 * button. onResume reloads through loadPackages when the preference has changed.
 */
package quavero.appsshare;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import dev.funn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;

public class AppsFragment extends Fragment {
	
	ListView listView;
	Wifi_select_file_to_send_Activity activity;
	PackageManager packageManager;
	/**
	 * Full label-ordered list of package names. The loader threads append to it, and the search
	 * watcher reads it to rebuild the list after each edit.
	 */
	volatile ArrayList<String>packageNames;
	Handler handler;
	EditText searchBox;
	volatile AppListAdapter adapter;	
	/**
	 * Scratch list of search matches, rebuilt on every edit.
	 */
	ArrayList<String>filteredPackages;
	ProgressBar progressBar;
	/**
	 * Same list object as the activity's selectedPackages, assigned in onAttach and handed to the
	 * adapter.
	 */
	volatile ArrayList<String>selectedPackages;
	ProgressDialog progressDialog;
	/**
	 * Preference value the current list was built with; onResume compares the stored preference
	 * against it to decide on a reload.
	 */
	volatile boolean showSystemApps;
	Context context;
	
	/**
	 * Counts both shared selections, loose files plus FileItems, so with 2 files and 3 apps the
	 * button label ends in " (5)".
	 */
	private void updateSelectedCount()
	{
		int count=Wifi_select_file_to_send_Activity.selectedFiles.size()+Wifi_select_file_to_send_Activity.selectedItems.size();
		String text=getResources().getString(R.string.selected)+" ("+Integer.toString(count)+")";
		activity.selectedButton.setText(text);
	}
	
	/**
	 * Queues the package's installed APK under its label plus ".apk", so label Camera gives
	 * Camera.apk. If the lookup fails, nothing is added, but the count is still refreshed.
	 */
	private void addPackage(String packageName)
	{
		try{
			String sourcePath=packageManager.getApplicationInfo(packageName,0).sourceDir;
			File file=new File(sourcePath);
			String label=packageManager.getApplicationInfo(packageName,0).loadLabel(packageManager).toString();
			String name=label+".apk";
			Wifi_select_file_to_send_Activity.selectedItems.add(new FileItem(file,name));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		updateSelectedCount();
	}
	
	/**
	 * Reload path used when the system-app preference changes.
	 */
	private void loadPackages()
	{
		// Runs on the worker thread started by onResume. It appends to packageNames, which
		// onResume has just cleared, and refills the existing adapter instead of creating one.
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		TreeMap<String,String> map=new TreeMap<String,String>();
		for (PackageInfo packageInfo : packages) {
			// With system apps shown every package is kept; otherwise only packages without
			// FLAG_SYSTEM are kept.
			if(showSystemApps||(packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==0)
			{
				String key=packageInfo.applicationInfo.loadLabel(packageManager).toString();
				// Duplicate labels get trailing spaces so each app keeps its own entry. A second
				// "Notes" is stored as "Notes " and sorts right after the first.
				while(map.containsKey(key))
				key+=" ";
				map.put(key,packageInfo.packageName);
			}
		}
		// TreeMap iterates in key order, so packageNames comes out sorted by label using
		// case-sensitive String order.
		Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			if(entry.getValue()!=null)
			packageNames.add(entry.getValue());
		}
		// handler was created on the main thread in onActivityCreated, so this runnable runs there
		// and may touch the views.
		handler.post(new Runnable(){

			@Override
			public void run() {
				adapter.clear();
				adapter.addAll(packageNames);
				
				progressBar.setVisibility(View.INVISIBLE);
				// Checked first because the dialog may already be closed; errors from dismiss are
				// ignored.
				if(progressDialog.isShowing())
				{
					try
					{
						progressDialog.dismiss();
					}
					catch(Exception e){
						
					}
				}
				searchBox.setEnabled(true);
			}});
	}
	
	/**
	 * Finds the shared FileItem whose file path equals the package's sourceDir and removes it. If
	 * several items match, only the last one found is removed. The count is refreshed even when
	 * the lookup throws.
	 */
	private void removePackage(String packageName)
	{
		try
		{
		String sourcePath=packageManager.getApplicationInfo(packageName,0).sourceDir;
		FileItem file=null;
		Iterator<FileItem>iterator=Wifi_select_file_to_send_Activity.selectedItems.iterator();
		while(iterator.hasNext())
		{
			FileItem item=iterator.next();
			if(item.file.getAbsolutePath().equals(sourcePath)){
				file=item;
			}
		}
		if(file!=null)
		Wifi_select_file_to_send_Activity.selectedItems.remove(file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		updateSelectedCount();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here, before the loader thread starts, so neither the thread nor the listeners
		// ever see these lists as null.
		packageNames=new ArrayList<String>();
		handler=new Handler();
		filteredPackages=new ArrayList<String>();
		// Read once here; onResume later rereads it to detect a change.
		showSystemApps=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean(getResources().getString(R.string.show_system_apps_pref_key),false);
		packageManager=context.getPackageManager();
		searchBox.setEnabled(false);
		// First load, using the same filter and label ordering as loadPackages. It also creates
		// the adapter and attaches the listeners, which happens only once.
		Thread thread=new Thread(new Runnable(){

			@Override
			public void run() {
				List<PackageInfo> packages = packageManager.getInstalledPackages(0);
				TreeMap<String,String> map=new TreeMap<String,String>();
				for (PackageInfo packageInfo : packages) {
					if(showSystemApps){
						String key=packageInfo.applicationInfo.loadLabel(packageManager).toString();
						// append spaces so an app sharing a label with others keeps its own key
						while(map.containsKey(key))
						key+=" ";
					map.put(key,packageInfo.packageName);
					}
					else
					{
						if((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==0)
						{
							String key=packageInfo.applicationInfo.loadLabel(packageManager).toString();
							while(map.containsKey(key))
							key+=" ";
							map.put(key,packageInfo.packageName);
						}
					}
				}
				Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, String> entry = iterator.next();
					if(entry.getValue()!=null)
					packageNames.add(entry.getValue());
				}
				// The adapter gets a clone, so clearing and refilling it during a search leaves
				// packageNames whole for restoring the full list.
				adapter=new AppListAdapter(context,R.layout.custum_installed_app_list_layout,(ArrayList<String>)(packageNames.clone()),selectedPackages);
				handler.post(new Runnable(){

					@Override
					public void run() {
						listView.setAdapter(adapter);
						progressBar.setVisibility(View.INVISIBLE);
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								// The row's checkbox state decides the direction of the toggle.
								// selectedPackages, the shared FileItems and the checkbox then
								// change together.
								CheckBox box=(CheckBox) view.findViewById(R.id.checkBox1);
								if(box.isChecked())
								{
									String packageName=(String) parent.getItemAtPosition(position);
									selectedPackages.remove(packageName);
									removePackage(packageName);
									
									box.setChecked(false);
								}
								else
								{
									String packageName=(String)parent.getItemAtPosition(position);
									selectedPackages.add(packageName);
									addPackage(packageName);
									box.setChecked(true);
								}
							}
							
							});
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
								try{
									String packageName=(String)parent.getItemAtPosition(position);
									Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									// Opens the system app-details screen for this package; if the
									// launch throws, the exception is swallowed.
									intent.setData(Uri.parse("package:"+packageName));
									startActivity(intent);
								}
								catch(Exception e)
								{
									
								}
								// Consumed, so the press does not also toggle the selection.
								return true;
							}
						});
					searchBox.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s, int start,int before, int count) {
									
								}

								@Override
								public void beforeTextChanged(CharSequence s,
										int start, int count, int after) {
									
								}

								@Override
								public void afterTextChanged(Editable s) {
									// Matches the lowercased query against each package's label,
									// not its package name, so "cam" matches label "Camera".
									// Packages that can no longer be looked up are skipped. An
									// empty query puts the full packageNames back.
									filteredPackages.clear();
									String query=s.toString().toLowerCase(Locale.ROOT);
									if(query.length()>0)
									{
										filteredPackages.clear();
										Iterator<String> iterator=packageNames.iterator();
										while(iterator.hasNext())
										{
											String packageName=iterator.next();
											try {
												String label=packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
												if(label.toLowerCase(Locale.ROOT).contains(query))
													filteredPackages.add(packageName);
												}
											catch (PackageManager.NameNotFoundException e) {
												e.printStackTrace();
											}
										}
										adapter.clear();
										adapter.addAll(filteredPackages);
										adapter.notifyDataSetChanged();
									}
									else
									{
										adapter.clear();
										adapter.addAll(packageNames);
										adapter.notifyDataSetChanged();
									}
								}
							});
						if(progressDialog.isShowing())
						{
							try
							{
								progressDialog.dismiss();
							}
							catch(Exception e){
								
							}
						}
						searchBox.setEnabled(true);
					}});
				
			}});
		// Shown before the thread starts, and non-cancelable, so it stays up until a posted
		// runnable dismisses it. onResume shows this same dialog again.
		progressDialog=new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.show();
		thread.start();
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
		// The host must be a Wifi_select_file_to_send_Activity, otherwise this cast throws.
		this.activity=(Wifi_select_file_to_send_Activity) context;
		selectedPackages=this.activity.selectedPackages;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.wifi_apps,container , false);
		listView=(ListView) view.findViewById(R.id.listView1);
		searchBox=(EditText) view.findViewById(R.id.editText1);
		progressBar=(ProgressBar) view.findViewById(R.id.progressBar1);
	return view;}
	
	@Override
	public void onResume() {
		super.onResume();
		// adapter stays null until the first load has posted its result.
		if(adapter!=null)
		adapter.notifyDataSetChanged();
		boolean shouldShowSystemApps=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean(getResources().getString(R.string.show_system_apps_pref_key),false);
		// A reload happens only when the preference differs from the one the list was built with;
		// otherwise the list is just redrawn.
		if(shouldShowSystemApps!=showSystemApps){
			showSystemApps=shouldShowSystemApps;
			progressBar.setVisibility(View.VISIBLE);
			// Cleared first because loadPackages appends. Clearing the search text fires the
			// watcher, which empties the adapter from the now empty packageNames while the reload
			// runs.
			packageNames.clear();
			filteredPackages.clear();
			searchBox.setText("");
			searchBox.setEnabled(false);
			progressDialog.show();
			new Thread(new Runnable(){

				@Override
				public void run() {
					loadPackages();
				}}).start();
		}
	}
	
}
