/*
 * Lists the device's audio files from the MediaStore, always the external collection and the
 * internal one too when the show-system-audio preference is on, and lets the user tick several and
 * share them together. A background thread queries and sorts into allItems, then hands off to the
 * UI thread, which builds the adapter, wires the tap, long-press and search listeners, and enables
 * the search box. The ticked entries live in the static selectedAudio, which MediaItemAdapter
 * reads by class name to tick rows. onCreateView must run before onActivityCreated, because the
 * views it binds are used there. onResume reloads through loadAudio when the preference has
 * changed.
 */
package quavero.appsshare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AudioListFragment extends Fragment {
	ListView listView;
	EditText searchBox;
	/**
	 * Static so MediaItemAdapter can check rows against it; replaced with an empty list on every
	 * onActivityCreated, so ticks do not outlive a recreated fragment.
	 */
	static volatile ArrayList<MediaEntry> selectedAudio;
	/**
	 * The full sorted list, written by the loader threads and read by the search filter on the UI
	 * thread; cleared by onResume before a reload.
	 */
	volatile ArrayList<MediaEntry> allItems ;
	/**
	 * Scratch list for search matches, emptied and rebuilt on every text change.
	 */
	ArrayList<MediaEntry> filteredItems;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	/**
	 * The preference value used for the last load; onResume compares the stored value with it to
	 * decide whether to reload.
	 */
	volatile boolean showSystemAudio;
	Handler handler;
	Button shareButton;
	volatile MediaItemAdapter adapter;
	/** The host, kept for the loader threads, which may finish after the fragment is detached. */
	Activity activity;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Defaults to false, so internal audio is left out until the preference is set.
		showSystemAudio = sharedPref.getBoolean(getResources().getString(R.string.show_system_audio_pref_key), false) ;
		allItems = new ArrayList<MediaEntry>();
		filteredItems = new ArrayList<MediaEntry>();
		selectedAudio = new ArrayList<MediaEntry>();
		// The search listener and the adapter it uses only exist after the loader's UI-thread
		// step, which re-enables the box.
		searchBox.setEnabled(false);
		handler = new Handler();
		Thread populateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ContentResolver contentResolver = activity.getContentResolver();
				String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA };
				Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.MediaColumns.DISPLAY_NAME);

				if (cursor != null) {

					int titleColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
					int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

					while (cursor.moveToNext()) {
						String name = cursor.getString(titleColumn);
						// Fallback when the provider gives no display name: the file name from the
						// path, or an empty string if the file is not found, so the sort's
						// compareToIgnoreCase never meets null.
						if(name==null){
							name="";
							File file = new File(cursor.getString(pathColumn));
							if(file.exists()){
								name=file.getName();

							}
						}

						allItems.add(new MediaEntry(name, cursor.getLong(sizeColumn),cursor.getString(pathColumn)));
					}


					cursor.close();
				}
				// The internal collection is read only when the preference is on; its rows go into
				// the same allItems.
				if(showSystemAudio){
					Cursor inCursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME);
					if (inCursor != null) {

						int titleCol = inCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						int sizeCol = inCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
						int pathCol = inCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

						while (inCursor.moveToNext()) {
							String name = inCursor.getString(titleCol);
							if(name==null){
								name="";
								File file= new File(inCursor.getString(pathCol));
								if(file.exists()){
									name=file.getName();
								}
							}




							allItems.add(new MediaEntry(name, inCursor.getLong(sizeCol), inCursor.getString(pathCol)));
						}
						inCursor.close();
					}
				}

				// Both queries are sorted on their own, so the merged list is sorted again; with
				// case ignored, "beat.mp3" and "Beat.mp3" compare equal and "apple" comes before
				// "Beat".
				Collections.sort(allItems, new Comparator<MediaEntry>(){

					@Override
					public int compare(MediaEntry h1, MediaEntry h2) {
						return h1.name.compareToIgnoreCase(h2.name);
					}


				});
				// Views and the adapter may only be touched on the UI thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The adapter gets a copy, because clearing the adapter clears the list it
						// was built on; allItems must survive so the search can refill from it.
						adapter = new MediaItemAdapter(activity,R.layout.custum_installed_app_list_layout,new ArrayList<MediaEntry>(allItems),R.drawable.audio,handler);
						listView.setAdapter(adapter);
						progressBar.setVisibility(View.INVISIBLE);
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
								CheckBox checkBox= (CheckBox) view.findViewById(R.id.checkBox1);
								// The row's checkbox state decides whether this tap removes or
								// adds the entry, so list and box stay in step.
								if(checkBox.isChecked()){
									MediaEntry item=(MediaEntry) parent.getItemAtPosition(position);
									// Removal matches by path, so entries rebuilt on a reload
									// still remove the ticked one.
									selectedAudio.remove(item);

									checkBox.setChecked(false);
								}else{
									MediaEntry item = (MediaEntry) parent.getItemAtPosition(position);
									selectedAudio.add(item);
									checkBox.setChecked(true);
								}
								updateShareButton();
							}
						});
						listView.setOnItemLongClickListener(new OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								MediaEntry item=(MediaEntry) parent.getItemAtPosition(position);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Opens the file in any app that plays audio, using a file URI
								// built from the entry's path.
								intent.setDataAndType(Uri.fromFile(new File(item.path)), "audio/*");
								startActivity(intent);
								// Consumed, so the press does not also toggle the selection.
								return true;
							}
						});

						searchBox.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {

							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
							}

							@Override
							public void afterTextChanged(Editable s) {
								filteredItems.clear();
								// Case-insensitive substring match; for example, typing "Beat"
								// becomes "beat" and matches "Upbeat.mp3". An empty query restores
								// every item.
								String query=s.toString().toLowerCase(Locale.ROOT);
								if(query.length()>0){
									for(MediaEntry item:allItems){
										if(item.name.toLowerCase(Locale.ROOT).contains(query)){
											filteredItems.add(item);
										}
									}
									// Clearing empties the adapter's own list, addAll appends to
									// that same list, and notifyDataSetChanged redraws the rows.
									adapter.clear();
									adapter.addAll(filteredItems);
									adapter.notifyDataSetChanged();
								}else{
									adapter.clear();
									adapter.addAll(allItems);
									adapter.notifyDataSetChanged();
								}
							}
						});
						// The dialog may already be gone; any error from dismiss is printed and
						// otherwise ignored, so the search box is still enabled.
						if(progressDialog.isShowing()){
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						searchBox.setEnabled(true);
					}
				});
			}
		});
		// Created and shown before the thread starts, so it exists when the UI-thread step checks
		// it; not cancelable, which blocks the screen until loading ends.
		progressDialog= new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.show();
		populateThread.start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.audio, container, false);
		listView= (ListView) view.findViewById(R.id.listView1);
		searchBox= (EditText) view.findViewById(R.id.editText1);
		progressBar= (ProgressBar) view.findViewById(R.id.progressBar2);
		shareButton= (Button) view.findViewById(R.id.button1);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareSelected();
			}
		});
		return view;
	}
	/**
	 * Shares every ticked file in one ACTION_SEND_MULTIPLE intent through a chooser, then empties
	 * the selection and redraws so every checkbox shows unticked. With nothing ticked it only
	 * shows a toast.
	 */
	public void shareSelected(){

		if(!selectedAudio.isEmpty()){
			ArrayList<Uri> uris= new ArrayList<Uri>();
			for(MediaEntry item:selectedAudio){
				uris.add(Uri.fromFile(new File(item.path)));
			}
			Intent sendIntent= new Intent();

			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sendIntent.setType("audio/*");
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_with)));
			selectedAudio.clear();
			adapter.notifyDataSetChanged();
		}else{
			Toast.makeText(getActivity(), R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onResume() {
		// Refreshes the count on the share button each time the fragment comes back.
		super.onResume();

		updateShareButton();

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		boolean isShowSystemAudio = sharedPref.getBoolean(getResources().getString(R.string.show_system_audio_pref_key), false) ;
		// Only a changed preference triggers a reload; the first resume after onActivityCreated
		// sees the same value and loads nothing more.
		if(isShowSystemAudio!=showSystemAudio){
			showSystemAudio=isShowSystemAudio;
			allItems.clear();
			filteredItems.clear();
			// With the search listener attached, clearing the text runs the filter with an empty
			// query, which refills the adapter from the now empty allItems and so empties the list
			// until the reload ends.
			searchBox.setText("");
			searchBox.setEnabled(false);
			progressDialog.show();
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					loadAudio();
				}
			}).start();
		}
	}
	/**
	 * Same two queries and sort as the first load, run on a background thread, but it refills the
	 * existing adapter instead of building a new one and adds no listeners.
	 */
	private void loadAudio(){
		ContentResolver contentResolver = activity.getContentResolver();
		String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA };
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.MediaColumns.DISPLAY_NAME);

		if (cursor != null) {

			int titleColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

			while (cursor.moveToNext()) {
				String name = cursor.getString(titleColumn);
				if(name==null){
					name="";
					File file = new File(cursor.getString(pathColumn));
					if(file.exists()){
						name=file.getName();

					}
				}

				allItems.add(new MediaEntry(name, cursor.getLong(sizeColumn),cursor.getString(pathColumn)));
			}


			cursor.close();
		}
		if(showSystemAudio){
			Cursor inCursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME);
			if (inCursor != null) {

				int titleCol = inCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				int sizeCol = inCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				int pathCol = inCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

				while (inCursor.moveToNext()) {
					String name = inCursor.getString(titleCol);
					if(name==null){
						name="";
						File file= new File(inCursor.getString(pathCol));
						if(file.exists()){
							name=file.getName();
						}
					}




					allItems.add(new MediaEntry(name, inCursor.getLong(sizeCol), inCursor.getString(pathCol)));
				}
				inCursor.close();
			}
		}

		Collections.sort(allItems, new Comparator<MediaEntry>(){

			@Override
			public int compare(MediaEntry h1, MediaEntry h2) {
				return h1.name.compareToIgnoreCase(h2.name);
			}


		});
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread because the adapter and views may only be touched there.
				adapter.clear();
				adapter.addAll(allItems);
				progressBar.setVisibility(View.INVISIBLE);
				if(progressDialog.isShowing()){
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				searchBox.setEnabled(true);
			}
		});
	}
	/**
	 * Shows the share label with the count in brackets; for example, three ticked items give the
	 * share string followed by " (3)". The null check covers a call before selectedAudio has been
	 * created.
	 */
	private void updateShareButton()
	{
		if(selectedAudio!=null&&selectedAudio.size()>0){
			String text=getResources().getString(R.string.share)+" ("+Integer.toString(selectedAudio.size())+")";
			shareButton.setText(text);
		}else{
			shareButton.setText(R.string.share);
		}
	}
}
