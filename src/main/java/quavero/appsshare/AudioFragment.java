/*
 * Lists audio files from the MediaStore so the user can pick files to send, with a search box and
 * a preference that adds internal (system) audio. onAttach binds the host activity and its
 * musicItems list. onActivityCreated starts a worker thread that queries external and, if enabled,
 * internal audio, sorts by name and then, on the UI thread, creates the MediaListAdapter and
 * attaches click, long-click and search listeners. Tapping a row toggles the entry in musicItems
 * and its File in the activity's shared selectedFiles, then updates the selected-count button.
 * onResume reruns the query through loadMedia when the preference changes.
 */
package quavero.appsshare;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.OpenableColumns;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class AudioFragment extends Fragment {
	
	ListView listView;
	/**
	 * Full sorted result of the last query. The worker threads append to it, and the search
	 * watcher reads it.
	 */
	volatile ArrayList<MediaEntry>allItems;
	/**
	 * Scratch list of search matches, rebuilt on every edit.
	 */
	ArrayList<MediaEntry>filteredItems;
	Wifi_select_file_to_send_Activity activity;
	volatile MediaListAdapter adapter;
	EditText searchBox;
	ProgressBar progressBar;
	Handler handler;
	/**
	 * Same list as the activity's musicItems. It is also passed to the adapter, which ticks a row
	 * when its path appears here.
	 */
	volatile ArrayList<MediaEntry>selectedItems;
	ProgressDialog progressDialog;
	/**
	 * Preference value the current list was built with; onResume compares against it.
	 */
	volatile boolean showSystemAudio;
	Context context;
	
	
	/**
	 * Reload path run on a worker thread from onResume. It repeats the first query but pushes
	 * results into the existing adapter rather than building a new one.
	 */
	private void loadMedia()
	{
		// Only display name, size and file path are read; the DATA path is what selection,
		// matching and playback use.
		String[]projection={
				OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE,
				MediaStore.MediaColumns.DATA,
		};
		ContentResolver resolver=context.getContentResolver();
		// Rows come back ordered by display name, but only within each source.
		Cursor cursor=resolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null,OpenableColumns.DISPLAY_NAME );
		if(cursor!=null){
			int indexName=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int indexSize=cursor.getColumnIndex(OpenableColumns.SIZE);
			int indexPath=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			while(cursor.moveToNext())
			{
				String name=cursor.getString(indexName);
				// A null display name falls back to the file's own name, or to an empty string if
				// no file exists at the path. This keeps name non-null for the sort and the search
				// below.
				if(name==null)
				{
					name="";
					File file=new File(cursor.getString(indexPath));
					if(file.exists())
					{
						name=file.getName();
					}
				}
				long size=cursor.getLong(indexSize);
				String path=cursor.getString(indexPath);
				allItems.add(new MediaEntry(name,size,path));
			}
			cursor.close();
		}
		// Internal-storage audio is added only when the preference asks for it.
		if(showSystemAudio)
		{
			cursor=resolver.query(Media.INTERNAL_CONTENT_URI,projection,null, null, OpenableColumns.DISPLAY_NAME);
			if(cursor!=null)
			{
				int indexName=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int indexSize=cursor.getColumnIndex(OpenableColumns.SIZE);
				int indexPath=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				while(cursor.moveToNext())
				{
					String name=cursor.getString(indexName);
					if(name==null)
					{
						name="";
						File file=new File(cursor.getString(indexPath));
						if(file.exists())
						{
							name=file.getName();
						}
					}
					long size=cursor.getLong(indexSize);
					String path=cursor.getString(indexPath);
					allItems.add(new MediaEntry(name,size,path));
				}
				cursor.close();
			}
		}
		// The two sources are merged, so the whole list is re-sorted case-insensitively. An
		// external "b.mp3" and an internal "A.ogg" end up as A.ogg, then b.mp3.
		Collections.sort(allItems,new Comparator<MediaEntry>(){

			@Override
			public int compare(MediaEntry lhs, MediaEntry rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
			
		});
		// The view and adapter updates must run on the UI thread, while this method runs on a
		// worker thread.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// addAll here is MediaListAdapter's override, which appends to its backing list.
				adapter.clear();
				adapter.addAll(allItems);
				
				progressBar.setVisibility(View.INVISIBLE);
				if(progressDialog.isShowing())
				{
					try
					{
						progressDialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				searchBox.setEnabled(true);
			}});
	}
	
	/**
	 * Adds the entry's path as a File to the activity's shared selectedFiles, one of the two lists
	 * updateSelectedCount totals.
	 */
	private void addSelectedFile(MediaEntry entry)
	{
		File file=new File(entry.path);
		Wifi_select_file_to_send_Activity.selectedFiles.add(file);
		updateSelectedCount();
	}
	
	/**
	 * Removes every entry with the same path, because entries are matched by path, not by object
	 * identity.
	 */
	private void removeItem(ArrayList<MediaEntry>list,MediaEntry entry)
	{
		Iterator<MediaEntry>iterator=list.iterator();
		while(iterator.hasNext())
		{
			MediaEntry item=iterator.next();
			if(item.path.equals(entry.path))
				iterator.remove();
		}
	}
	
	/**
	 * Totals the shared files and FileItems, so 4 files and 1 app give a label ending in " (5)".
	 */
	private void updateSelectedCount()
	{
		int count=Wifi_select_file_to_send_Activity.selectedFiles.size()+Wifi_select_file_to_send_Activity.selectedItems.size();
		String text=getResources().getString(R.string.selected)+" ("+Integer.toString(count)+")";
		activity.selectedButton.setText(text);
	}
	
	/**
	 * java.io.File equality compares paths, so a new File for the same path removes the one added
	 * earlier.
	 */
	private void removeSelectedFile(MediaEntry entry)
	{
		File file=new File(entry.path);
		Wifi_select_file_to_send_Activity.selectedFiles.remove(file);
		updateSelectedCount();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read once here; onResume rereads it to detect a change.
		showSystemAudio=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean(getResources().getString(R.string.show_system_audio_pref_key),false);
		
		// Created before the worker starts, so neither the worker nor the listeners meet null
		// lists.
		allItems=new ArrayList<MediaEntry>();
		filteredItems=new ArrayList<MediaEntry>();
		searchBox.setEnabled(false);
		handler=new Handler();
		// First load, with the same query and sort as loadMedia. This pass also creates the
		// adapter and attaches the listeners, which happens only once.
		Thread thread=new Thread(new Runnable(){

			@Override
			public void run() {
				String[]projection={
						OpenableColumns.DISPLAY_NAME,
						OpenableColumns.SIZE,
						MediaStore.MediaColumns.DATA,
				};
				ContentResolver resolver=context.getContentResolver();
				Cursor cursor=resolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null,OpenableColumns.DISPLAY_NAME );
				if(cursor!=null){
					int indexName=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int indexSize=cursor.getColumnIndex(OpenableColumns.SIZE);
					int indexPath=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					while(cursor.moveToNext())
					{
						String name=cursor.getString(indexName);
						if(name==null)
						{
							name="";
							File file=new File(cursor.getString(indexPath));
							if(file.exists())
							{
								name=file.getName();
							}
						}
						long size=cursor.getLong(indexSize);
						String path=cursor.getString(indexPath);
						allItems.add(new MediaEntry(name,size,path));
					}
					cursor.close();
				}
				if(showSystemAudio)
				{
					cursor=resolver.query(Media.INTERNAL_CONTENT_URI,projection,null, null, OpenableColumns.DISPLAY_NAME);
					if(cursor!=null)
					{
						int indexName=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						int indexSize=cursor.getColumnIndex(OpenableColumns.SIZE);
						int indexPath=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						while(cursor.moveToNext())
						{
							String name=cursor.getString(indexName);
							if(name==null)
							{
								name="";
								File file=new File(cursor.getString(indexPath));
								if(file.exists())
								{
									name=file.getName();
								}
							}
							long size=cursor.getLong(indexSize);
							String path=cursor.getString(indexPath);
							allItems.add(new MediaEntry(name,size,path));
						}
						cursor.close();
					}
				}
				Collections.sort(allItems,new Comparator<MediaEntry>(){

					@Override
					public int compare(MediaEntry lhs, MediaEntry rhs) {
						return lhs.name.compareToIgnoreCase(rhs.name);
					}
					
				});
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// Built with a clone of allItems, so a search can empty and refill the
						// adapter while allItems keeps the full set. R.drawable.audio also tells
						// the adapter which kind of row it is drawing.
						adapter=new MediaListAdapter(context,R.layout.custum_installed_app_list_layout,
								(ArrayList<MediaEntry>)allItems.clone(),R.drawable.audio,handler,selectedItems);
						listView.setAdapter(adapter);
						
						progressBar.setVisibility(View.INVISIBLE);
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								CheckBox box=(CheckBox) view.findViewById(R.id.checkBox1);
								// The checkbox state decides whether this tap selects or
								// deselects. Deselection matches by path in both the shared list
								// and selectedFiles.
								if(box.isChecked())
								{
									MediaEntry entry=(MediaEntry) parent.getItemAtPosition(position);
									removeItem(selectedItems,entry);
									removeSelectedFile(entry);
									box.setChecked(false);
								}
								else
								{
									MediaEntry entry=(MediaEntry) parent.getItemAtPosition(position);
									selectedItems.add(entry);
									addSelectedFile(entry);
									box.setChecked(true);
								}
							}
							
							});
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
								MediaEntry entry=(MediaEntry) parent.getItemAtPosition(position);
								Intent intent=new Intent(Intent.ACTION_VIEW);
								File file=new File(entry.path);
								// Opens the file in any player that handles audio; the long click
								// is consumed, so it does not also toggle the selection.
								intent.setDataAndType(Uri.fromFile(file),"audio/*");
								startActivity(intent);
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
									// Case-insensitive substring match on the display name, so
									// "rock" matches "Rock Song.mp3". An empty query restores
									// allItems.
									filteredItems.clear();
									String query=s.toString().toLowerCase(Locale.ROOT);
									if(query.length()>0)
									{
										for(MediaEntry entry:allItems)
										{
											if(entry.name.toLowerCase(Locale.ROOT).contains(query))
											{
												filteredItems.add(entry);
											}
										}
										adapter.clear();
										adapter.addAll(filteredItems);
										adapter.notifyDataSetChanged();
									}
									else
									{
										adapter.clear();
										adapter.addAll(allItems);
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
								e.printStackTrace();
							}
						}
						searchBox.setEnabled(true);
					}});
				
			}});
		// Shown before the worker starts and non-cancelable, so it stays up until the UI runnable
		// dismisses it. onResume reuses this same dialog.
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
		selectedItems=this.activity.musicItems;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.wifi_audio_video,container , false);
		listView=(ListView) view.findViewById(R.id.listView1);
		searchBox=(EditText) view.findViewById(R.id.editText1);
		progressBar=(ProgressBar) view.findViewById(R.id.progressBar2);
	return view;}
	
	@Override
	public void onResume() {
		super.onResume();
		// adapter is null until the first load reaches the UI thread.
		if(adapter!=null)
		adapter.notifyDataSetChanged();
		boolean shouldShowSystemAudio=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean(getResources().getString(R.string.show_system_audio_pref_key),false);
		// Reloads only when the preference has changed since the last load.
		if(shouldShowSystemAudio!=showSystemAudio){
			showSystemAudio=shouldShowSystemAudio;
			// Cleared first because loadMedia appends. Clearing the search text fires the watcher,
			// which empties the adapter from the now empty allItems while the reload runs.
			allItems.clear();
			filteredItems.clear();
			searchBox.setText("");
			searchBox.setEnabled(false);
			progressDialog.show();
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){

				@Override
				public void run() {
					loadMedia();
				}}).start();
		}
	}
	
}
