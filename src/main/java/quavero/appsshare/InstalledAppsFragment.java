/*
 * Lists the installed apps in label order with tick boxes, and backs up or shares the ticked ones.
 * onAttach keeps the host activity and onCreateView finds the views and wires the buttons.
 * onActivityCreated then loads the packages on a background thread and, back on the main thread
 * through handler, sets the adapter, the row listeners and the search filter. selectedPackages is
 * static, so the ticked package names outlive this instance and drive the counts on both buttons.
 * Backup copies each selected APK into a folder named after this app on external storage; sharing
 * sends either the APK files or a text of store links, as a preference chooses.
 */
package quavero.appsshare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import dev.funn.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class InstalledAppsFragment extends Fragment {
	ListView listView;
	/**
	 * Volatile because it is assigned on a background thread and read on the main thread.
	 */
	volatile ApkListAdapter adapter;
	ProgressBar progressBar;
	EditText searchBox;
	/**
	 * Package names in label order. Background loads append to it and the search filter reads it.
	 */
	volatile ArrayList<String> allPackages;
	ArrayList<String> filteredPackages;
	Handler handler;
	/**
	 * onActivityCreated replaces it with an empty list. Before that, onCreateView and
	 * refreshButtonLabels may see the list left by an earlier instance, or null.
	 */
	static volatile ArrayList<String> selectedPackages;
	Button backUpButton;
	Button shareButton;
	/**
	 * Read and cleared in onResume. While it is true, onResume reloads the adapter's APK files.
	 */
	static volatile boolean needsRefresh = false;
	ProgressDialog progressDialog;
	/**
	 * The preference value the current list was built with; onResume compares it with the stored
	 * preference to decide whether to reload.
	 */
	volatile boolean showSystemApps;
	PackageManager packageManager;
	/**
	 * Set in onPause and cleared at the end of onResume; backUpSelected calls showInterstitial
	 * only while it is false.
	 */
	boolean wasPaused = true;
	MainActivity mainActivity;

	/**
	 * Copies a byte at a time through buffered streams. On an IOException the part written is
	 * deleted and the exception goes to the caller; the streams are closed either way.
	 */
	private void copyFile(String originalPath, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(new File(originalPath));
			in = new BufferedInputStream(in);
			out = new FileOutputStream(dest);
			out = new BufferedOutputStream(out);
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			out.flush();
		} catch (IOException e) {
			// out is non-null only after FileOutputStream has opened dest, so a failure opening
			// the source leaves any existing file at dest untouched.
			if (out != null) dest.delete();
			throw e;
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}

	}

	/**
	 * Runs after onCreateView, whose views it uses, and resets the selection and the lists on each
	 * call.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		allPackages = new ArrayList<String>();
		handler = new Handler();
		selectedPackages = new ArrayList<String>();
		filteredPackages = new ArrayList<String>();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		showSystemApps = sharedPreferences
				.getBoolean(getResources().getString(R.string.show_system_apps_pref_key), false);
		packageManager = getActivity().getPackageManager();
		// Search stays disabled until the filter listener exists, which happens only after the
		// adapter is built.
		searchBox.setEnabled(false);
		final Thread loadingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				final List<PackageInfo> installedPackages = packageManager
						.getInstalledPackages(0);
				// Keys are labels, so the String order sorts the list case-sensitively: "Zoo"
				// comes before "apple" because 'Z' is 90 and 'a' is 97.
				TreeMap<String, String> treeMap = new TreeMap<String, String>();
				Iterator<PackageInfo> itr = installedPackages.iterator();
				while (itr.hasNext()) {
					PackageInfo pinfo = itr.next();
					// With showSystemApps every package is listed; otherwise only those without
					// FLAG_SYSTEM.
					if (showSystemApps) {
						String key = pinfo.applicationInfo.loadLabel(
								packageManager).toString();
						// keep apps that share a label as separate entries
						while (treeMap.containsKey(key))
							key += " ";
						// A second app labelled "Notes" is stored under "Notes " and sorts after
						// the first.
						treeMap.put(key, pinfo.packageName);
					} else if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						String key = pinfo.applicationInfo.loadLabel(
								packageManager).toString();
						while (treeMap.containsKey(key))
							key += " ";
						treeMap.put(key, pinfo.packageName);
					}
				}
				Set<Entry<String, String>> s = treeMap.entrySet();
				for (Entry<String, String> en : s) {
					if (en.getValue() != null) {
						allPackages.add(en.getValue());
					}
				}
				// The adapter gets a copy, so its clear and addAll in the search filter never
				// empty allPackages, which the filter reads each time.
				adapter = new ApkListAdapter(mainActivity,
						R.layout.custum_installed_app_list_layout,
						new ArrayList<String>(allPackages));
				// Views may only be touched on the main thread, where handler was created in
				// onActivityCreated.
				handler.post(new Runnable() {

					@Override
					public void run() {
						listView.setAdapter(adapter);
						progressBar.setVisibility(View.INVISIBLE);
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.checkBox1);

								// The row's own tick decides the toggle: an unticked row adds its
								// package and a ticked row removes it, so the list follows what is
								// on screen.
								if (checkBox.isChecked()) {
									String packageName = (String) parent
											.getItemAtPosition(position);
									selectedPackages.remove(packageName);
									checkBox.setChecked(false);
								} else {
									String packageName = (String) parent
											.getItemAtPosition(position);
									selectedPackages.add(packageName);
									checkBox.setChecked(true);
								}
								// With three selected, the buttons read the back_up and share
								// strings each followed by " (3)"; with none they go back to the
								// plain strings.
								int numberOfApps = selectedPackages.size();
								if (numberOfApps > 0) {
									String strBackup = getResources()
											.getString(R.string.back_up)
											+ " ("
											+ Integer.toString(numberOfApps)
											+ ")";
									backUpButton.setText(strBackup);
									String strShare = getResources().getString(
											R.string.share)
											+ " ("
											+ Integer.toString(numberOfApps)
											+ ")";
									shareButton.setText(strShare);
								} else {
									backUpButton.setText(R.string.back_up);
									shareButton.setText(R.string.share);
								}
							}
						});
						listView.setOnItemLongClickListener(new OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								try {
									String packageName = (String) parent
											.getItemAtPosition(position);
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									// A long press opens the system details screen for the
									// package; any failure to start it is ignored.
									intent.setData(Uri.parse("package:"
											+ packageName));
									startActivity(intent);
								} catch (Exception e) {

								}
								// Consumed, so the press does not also toggle the tick.
								return true;
							}
						});
						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {

							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								// Each change rebuilds the matches from allPackages, with the
								// label and the query both lowercased in Locale.ROOT. "MAP"
								// matches "Maps". A package removed since loading throws
								// NameNotFoundException and is left out. An empty query restores
								// the full list.
								filteredPackages.clear();
								String label;
								String query = s.toString().toLowerCase(
										Locale.ROOT);
								if (query.length() > 0) {
									for (String packageName : allPackages) {
										try {
											label = packageManager
													.getApplicationInfo(packageName, 0)
													.loadLabel(packageManager)
													.toString()
													.toLowerCase(Locale.ROOT);
											if (label.contains(query)) {
												filteredPackages.add(packageName);
											}
										} catch (NameNotFoundException e) {
											e.printStackTrace();
										}
									}
									adapter.clear();
									adapter.addAll(filteredPackages);
									adapter.notifyDataSetChanged();
								} else {
									adapter.clear();
									adapter.addAll(allPackages);
									adapter.notifyDataSetChanged();
								}

							}
						});
						// The dialog was shown before this thread started, so it is closed here
						// once the list is ready; errors from dismiss are ignored.
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
						}
						searchBox.setEnabled(true);
					}
				});
			}
		});
		// The dialog must exist before the thread starts, because the posted runnable reads
		// progressDialog.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.show();
		loadingThread.start();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity or this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.apps, container, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		searchBox = (EditText) view.findViewById(R.id.editText1);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		backUpButton = (Button) view.findViewById(R.id.button1);
		backUpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backUpSelected(v);
			}
		});
		shareButton = (Button) view.findViewById(R.id.button2);
		// Restores the counts from a selection left by an earlier instance.
		if (selectedPackages != null && selectedPackages.size() > 0) {
			String strBackup = getResources().getString(R.string.back_up)
					+ " (" + Integer.toString(selectedPackages.size()) + ")";
			backUpButton.setText(strBackup);
			String strShare = getResources().getString(R.string.share) + " ("
					+ Integer.toString(selectedPackages.size()) + ")";
			shareButton.setText(strShare);
		}
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareSelected();
			}
		});
		return view;
	}

	@Override
	public void onPause() {
		wasPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The selection can change while paused, so the counts are redrawn on each resume.
		refreshButtonLabels();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		boolean shouldShowSystemApps = preferences
				.getBoolean(getResources().getString(R.string.show_system_apps_pref_key), false);
		// When the system-apps preference has changed, both lists are emptied and reloaded on a
		// background thread. Clearing the search text runs the filter with an empty query, which
		// fills the adapter from the now-empty allPackages and so blanks the list until
		// loadInstalledPackages posts the new one.
		if (shouldShowSystemApps != showSystemApps) {
			showSystemApps = shouldShowSystemApps;
			progressBar.setVisibility(View.VISIBLE);
			allPackages.clear();
			filteredPackages.clear();
			searchBox.setText("");
			searchBox.setEnabled(false);
			progressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					loadInstalledPackages();
				}
			}).start();
		} else if (needsRefresh) {
			try {
				Thread backgroundUpdatingThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							adapter.loadApkFiles();
							handler.post(new Runnable() {

								@Override
								public void run() {
									adapter.notifyDataSetChanged();
									if (progressDialog.isShowing()) {
										try {
											progressDialog.dismiss();
										} catch (Exception e) {

										}
									}
								}
							});
						} catch (Exception e) {
							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (Exception es) {

								}
							}
						}
					}
				});
				progressDialog.show();
				backgroundUpdatingThread.start();
			} catch (Exception e) {

			}
			// Cleared as soon as the thread starts, not when it finishes.
			needsRefresh = false;
		}
		wasPaused = false;
	}

	/**
	 * Needs a selection and mounted external storage, otherwise it shows a toast. The copy thread
	 * goes through selectedPackages in order; a failed package shows its error in a toast and the
	 * loop goes on. After the loop it clears the selection, reloads the adapter's APK files and
	 * updates the list and buttons on the main thread.
	 */
	public void backUpSelected(View v) {
		if (!selectedPackages.isEmpty()) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				progressDialog.show();
				Thread backgroundCopyingThread = new Thread(new Runnable() {

					@Override
					public void run() {
						for (String packageName : selectedPackages) {
							ApplicationInfo applicationInfo;
							try {
								applicationInfo = packageManager
										.getApplicationInfo(packageName, 0);

								PackageInfo pi = packageManager.getPackageInfo(
										packageName, 0);

								String sourceDir = applicationInfo.sourceDir;
								String newApkName;
								File mediaDir = new File(Environment
										.getExternalStorageDirectory(),
										mainActivity.getResources().getString(
												R.string.app_name));
								File dest;
								// The return value of mkdir is ignored. If the folder cannot be
								// made, every copy fails inside copyFile and each failure is shown.
								if (!mediaDir.exists()) {
									// mediaDir is <external storage>/<app_name>.
									mediaDir.mkdir();
								}
								// Label "Maps" with versionName "2.1" gives "Maps_2.1.apk", the
								// form ApkFileAdapter splits at the last underscore; a null
								// versionName gives "Maps_null.apk".
								newApkName = applicationInfo.loadLabel(
										packageManager).toString()
										+ "_"
										+ pi.versionName
										+ ".apk";
								dest = new File(mediaDir, newApkName);
								// FileOutputStream truncates, so an earlier backup with the same
								// name is overwritten.
								copyFile(sourceDir, dest);
							} catch (NameNotFoundException | IOException e) {
								e.printStackTrace();
								final String errorMessage = e.toString();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mainActivity,
												errorMessage, Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
						// Runs only after every package has been tried, whether it copied or
						// failed.
						selectedPackages.clear();
						adapter.loadApkFiles();
						handler.post(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								refreshButtonLabels();
								if (progressDialog.isShowing()) {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
									}
								}
							}
						});
					}
				});
				backgroundCopyingThread.start();
				// Runs right after the copy thread starts, so it does not wait for the copies.
				if (mainActivity != null && !wasPaused) {
					mainActivity.showInterstitial();
				}
				// The toast is shown before the copies finish. Its wording depends on whether the
				// primary external storage is removable.
				if (Environment.isExternalStorageRemovable()) {
					String message = getResources().getString(
							R.string.saved_to_sdcard)
							+ "/"
							+ getResources().getString(R.string.app_name);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				} else {
					String message = getResources().getString(
							R.string.saved_to_device_storage)
							+ "/"
							+ getResources().getString(R.string.app_name);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.sdcard_is_not_mounted,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(),
					R.string.please_seleect_one_item_at_lest,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * selectedPackages is static and may still be null if no instance has run onActivityCreated
	 * yet.
	 */
	private void refreshButtonLabels() {
		if (selectedPackages != null) {
			int numberOfApps = selectedPackages.size();
			if (numberOfApps > 0) {
				String strBackup = getResources().getString(R.string.back_up)
						+ " (" + Integer.toString(numberOfApps) + ")";
				backUpButton.setText(strBackup);
				String strShare = getResources().getString(R.string.share)
						+ " (" + Integer.toString(numberOfApps) + ")";
				shareButton.setText(strShare);
			} else {
				backUpButton.setText(R.string.back_up);
				shareButton.setText(R.string.share);
			}

		}
	}

	/**
	 * Runs on a background thread started by onResume. It builds the same label-sorted list as
	 * onActivityCreated, but appends to allPackages, which the caller must clear first. It then
	 * refills the existing adapter instead of creating a new one.
	 */
	private void loadInstalledPackages() {
		final List<PackageInfo> installedPackages = packageManager
				.getInstalledPackages(0);
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		Iterator<PackageInfo> itr = installedPackages.iterator();
		while (itr.hasNext()) {
			PackageInfo pinfo = itr.next();
			if (showSystemApps) {
				String key = pinfo.applicationInfo.loadLabel(packageManager)
						.toString();
				while (treeMap.containsKey(key))
					key += " ";
				treeMap.put(key, pinfo.packageName);
			} else if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String key = pinfo.applicationInfo.loadLabel(packageManager)
						.toString();
				while (treeMap.containsKey(key))
					key += " ";
				treeMap.put(key, pinfo.packageName);
			}
		}
		Set<Entry<String, String>> s = treeMap.entrySet();
		for (Entry<String, String> en : s) {
			if (en.getValue() != null) {
				allPackages.add(en.getValue());
			}
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Replaces the adapter's contents with the reloaded list and re-enables search,
				// which was disabled in onResume.
				adapter.clear();
				adapter.addAll(allPackages);
				progressBar.setVisibility(View.INVISIBLE);
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
				searchBox.setEnabled(true);

			}
		});

	}

	/**
	 * The share preference defaults to true, which sends the APK files; false sends a text with
	 * one store link per app. Both paths clear the selection after the chooser starts.
	 */
	public void shareSelected() {
		if (!selectedPackages.isEmpty()) {
			SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity()
					.getApplicationContext());
			if(sharedPreferences.getBoolean(getResources().getString(R.string.share_apps_apk_pref_key), true)){
				ArrayList<Uri> apkUris = new ArrayList<Uri>();
				for (String packageName : selectedPackages) {
					try {
						ApplicationInfo applicationInfo = packageManager
								.getApplicationInfo(packageName, 0);
						String sourceDir = applicationInfo.sourceDir;
						// Points at the installed APK by file path; packages that cannot be found
						// are skipped, so the list can be shorter than the selection.
						apkUris.add(Uri.fromFile(new File(sourceDir)));
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						apkUris);
				// A wildcard type, so any app that accepts a stream of files is offered in the
				// chooser.
				intent.setType("*/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.share_with)));
				selectedPackages.clear();
				adapter.notifyDataSetChanged();
				refreshButtonLabels();
			}else{
				// The text starts with the saved message, or the default string, and then has one
				// line per app: its label, a space and a store details link ending in the package
				// name.
				String sharedMessage = sharedPreferences.getString(getResources().getString(R.string.link_shareing_massage_pref_key), getResources().getString(R.string.my_recommende_applications));
				sharedMessage+="\n";
				ApplicationInfo applicationInfo;
				for (String packageName : selectedPackages) {
					try {
						applicationInfo = packageManager
								.getApplicationInfo(packageName, 0);
						sharedMessage += applicationInfo.loadLabel(packageManager).toString()+" https://play.google.com/store/apps/details?id="+packageName +"\n";
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT,
						sharedMessage);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.share_with)));
				selectedPackages.clear();
				adapter.notifyDataSetChanged();
				refreshButtonLabels();
			}

		} else {
			Toast.makeText(getActivity(),
					R.string.please_seleect_one_item_at_lest,
					Toast.LENGTH_LONG).show();
		}

	}
}
