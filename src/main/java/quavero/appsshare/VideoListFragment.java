/*
 * Lists every video from the MediaStore in a searchable list and lets the user tick videos to
 * send. onAttach must run first: it binds the context, the host activity and the activity's shared
 * selection list. onCreateView binds the widgets. onActivityCreated then starts a worker thread
 * that queries external storage, and internal storage too when a preference is on, sorts the
 * entries by name and hands them to the UI thread to build the adapter and its listeners. Ticking
 * a row updates both the shared list and the activity's static file set. onResume reloads through
 * loadVideos when the preference has changed.
 */
package quavero.appsshare;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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

public class VideoListFragment extends Fragment {
    ProgressDialog progressDialog ;
    /**
     * The full sorted result of the last load; the search filter reads from it and the adapter
     * works on a copy.
     */
    ArrayList<MediaEntry> allFiles ;
    /**
     * Scratch list that holds the search matches, rebuilt on every text change.
     */
    ArrayList<MediaEntry> filteredFiles;
    ListView listView ;
    Handler handler;
    EditText searchBox ;
    Context context;
    Wifi_select_file_to_send_Activity activity;
    volatile MediaListAdapter adapter;
    ProgressBar progressBar ;
    /**
     * The host activity's documentItems list, set in onAttach and also handed to the adapter.
     */
    volatile  ArrayList<MediaEntry> selectedFiles ;
    /**
     * Remembers the preference value used for the last load, so onResume can tell whether a reload
     * is needed.
     */
    volatile  boolean showInternal;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        allFiles = new ArrayList<>();
        filteredFiles = new ArrayList<>();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        showInternal=prefs.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);

        // no editing while loading
        searchBox.setEnabled(false);


        // Created on the UI thread, so its posts run there; the adapter receives it.
        handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                ContentResolver cr = context.getContentResolver();
                String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};
                String selection = null;
                String order = MediaStore.Video.Media.DISPLAY_NAME;
                // Ordered by display name here, but the list is sorted again below because the
                // internal results are appended after these.
                Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
                if (c != null) {
                    int nameColumn = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    int sizeColumn = c.getColumnIndex(MediaStore.Video.Media.SIZE);
                    int pathColumn =c.getColumnIndex(MediaStore.Video.Media.DATA);
                    while (c.moveToNext()) {
                       String  name =c.getString(nameColumn);
                        // A row with no display name falls back to the file name from its path,
                        // for example "clip.mp4" for a path ending in /clip.mp4; if the file is
                        // missing the name stays empty, which keeps the sort comparator from
                        // seeing null.
                        if (name == null) {
                            name = "";
                            File f = new File(c.getString(pathColumn));
                            if (f.exists())
                                name = f.getName();
                        }
                        allFiles.add(new MediaEntry(name, c.getLong(sizeColumn), c.getString(pathColumn)));
                    }
                    c.close();
                }
                // Same reading loop as above, run only when the preference asks for
                // internal-storage videos; its rows are appended to the same list.
                if(showInternal) {
                    Cursor internalCursor = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, selection, null, order);
                    if (internalCursor != null) {
                        int nameColumn = internalCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                        int sizeColumn = internalCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                        int pathColumn =internalCursor.getColumnIndex(MediaStore.Video.Media.DATA);

                        while (internalCursor.moveToNext()) {
                            String  name =internalCursor.getString(nameColumn);
                            if (name == null) {
                                name = "";
                                File f = new File(internalCursor.getString(pathColumn));
                                if (f.exists())
                                    name = f.getName();
                            }
                            allFiles.add(new MediaEntry(name, internalCursor.getLong(sizeColumn), internalCursor.getString(pathColumn)));
                        }
                        internalCursor.close();
                    }
                }

                // Case-insensitive sort over the combined results, so "b.mp4" and "A.mp4" come out
                // as "A.mp4", "b.mp4" no matter which storage each came from.
                Collections.sort(allFiles, new Comparator<MediaEntry>() {
                    @Override
                    public int compare(MediaEntry lh, MediaEntry rh) {
                        return lh.name.compareToIgnoreCase(rh.name);
                    }
                });

                // The adapter and the widgets may only be touched on the UI thread, so the rest of
                // the setup is handed over here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets its own copy of allFiles, so clearing and refilling the
                        // adapter during a search leaves the full list intact.
                        adapter = new MediaListAdapter(context, R.layout.custum_installed_app_list_layout, new ArrayList<MediaEntry>(allFiles),R.drawable.video,handler,selectedFiles);
                        listView.setAdapter(adapter);
                         progressBar.setVisibility(View.INVISIBLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The row's checkbox state decides the direction of the toggle: a
                                // checked row is deselected and an unchecked row is selected, in
                                // both the shared list and the activity's file set.
                                CheckBox c = (CheckBox) v.findViewById(R.id.checkBox1);
                                if (c.isChecked()) {
                                    MediaEntry f = (MediaEntry) parent.getItemAtPosition(position);
                                    // Removes by path rather than by object identity, so any entry
                                    // with the same path goes too.
                                    removeFromList(selectedFiles,f);
                                     deselectFile(f);
                                    c.setChecked(false);
                                } else {
                                    MediaEntry f = (MediaEntry) parent.getItemAtPosition(position);
                                    selectedFiles.add(f);
                                    selectFile(f);
                                    c.setChecked(true);

                                }
                            }
                        });
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                                MediaEntry f = (MediaEntry) parent.getItemAtPosition(position);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File file = new File(f.path);
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                startActivity(intent);
                                // Consumed, so the press does not also toggle the checkbox.
                                return true;
                            }
                        });


                        searchBox.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable s) {
                                filteredFiles.clear();
                                // Both the query and the names are lowercased with Locale.ROOT, so
                                // matching does not depend on the device language; for example
                                // "Cat" matches "my_cat.mp4". Empty text restores the whole list.
                                String text = s.toString().toLowerCase(Locale.ROOT);
                                if (text.length() > 0) {
                                    for (MediaEntry d : allFiles)
                                        if (d.name.toLowerCase(Locale.ROOT).contains(text))
                                            filteredFiles.add(d);
                                    adapter.clear();
                                    adapter.addAll(filteredFiles);
                                    adapter.notifyDataSetChanged();

                                } else {
                                    adapter.clear();
                                    adapter.addAll(allFiles);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                            int before, int count) {

                            }
                        });

                        // The dismiss is guarded and any failure is only logged, so the UI setup
                        // still reaches the line that re-enables the search box.
                        if (progressDialog.isShowing())
                            try{
                            progressDialog.dismiss();}
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        // no editing while loading
                        searchBox.setEnabled(true);
                    }
                });
            }
        });
        // The dialog field is assigned before the thread starts, because the UI callback posted by
        // the worker reads it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
        t.start();

    }

    /**
     * Adds the video as a File to the activity's static selection set and refreshes the count on
     * the activity's button.
     */
    private void selectFile(MediaEntry e) {
        File file=new File(e.path);
        Wifi_select_file_to_send_Activity.selectedFiles.add(file);
        updateSelectedCount();
    }

    /**
     * Compares by path and removes every match, so duplicate entries for one file are all dropped.
     */
    private void removeFromList(ArrayList<MediaEntry> list,MediaEntry f){
       Iterator<MediaEntry> it=list.iterator();
        while(it.hasNext()){
            String path=it.next().path;
            if(path.equals(f.path)) it.remove();
        }
    }

    private void updateSelectedCount() {
        // The total counts both static selections; for example 2 files and 3 items give the
        // selected string followed by " (5)".
        int count=Wifi_select_file_to_send_Activity.selectedFiles.size()+Wifi_select_file_to_send_Activity.selectedItems.size();
        String text =getResources().getString(R.string.selected) +" ("+Integer.toString(count)+")";
        activity.selectedButton.setText(text);
    }

    /**
     * new File(e.path) is equal to a File built from the same path, so removal works even though
     * it is a fresh object.
     */
    private void deselectFile(MediaEntry e){
        File file=new File(e.path);
        Wifi_select_file_to_send_Activity.selectedFiles.remove(file);
        updateSelectedCount();
    }

    /**
     * The cast requires the host to be Wifi_select_file_to_send_Activity; any other host throws
     * here. The context stored here is used by onActivityCreated and the loaders.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        activity=(Wifi_select_file_to_send_Activity)context;
        selectedFiles = activity.documentItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds the widgets; the data is loaded later in onActivityCreated, which needs these
        // fields already set.
        View view = inflater.inflate(R.layout.wifi_audio_video, container, false);
        listView = (ListView) view.findViewById(R.id.listView1);
        searchBox = (EditText) view.findViewById(R.id.editText1);
        progressBar =(ProgressBar)view.findViewById(R.id.progressBar2);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows in case the selection changed while the fragment was hidden.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // check if we need to show internal storage videos
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isEnabled=prefs.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);

        if(isEnabled != showInternal){
            // reload the list with the new setting

            showInternal=isEnabled;
            // Empties the lists before the reload, since loadVideos appends to allFiles.
            allFiles.clear();
            filteredFiles.clear();
            // Once the search watcher is attached, clearing the text fires it and refills the
            // adapter from the now-empty allFiles until the reload finishes.
            searchBox.setText("");
            // no editing while loading
            searchBox.setEnabled(false);
            progressDialog.show();
            progressBar.setVisibility(View.VISIBLE);

          Thread t= new Thread(new Runnable() {
               @Override
               public void run() {
                   loadVideos();
               }
           });
            t.start();
        }
    }

    /**
     * Runs on a worker thread: rebuilds allFiles from the MediaStore the same way as the first
     * load, then replaces the adapter's contents on the UI thread. It relies on the adapter made
     * by the first load.
     */
    private void loadVideos(){

        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};
        String selection = null;
        String order = MediaStore.Video.Media.DISPLAY_NAME;
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
        if (c != null) {
            int nameColumn = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int sizeColumn = c.getColumnIndex(MediaStore.Video.Media.SIZE);
            int pathColumn =c.getColumnIndex(MediaStore.Video.Media.DATA);
            while (c.moveToNext()) {
                String  name =c.getString(nameColumn);
                if (name == null) {
                    name = "";
                    File f = new File(c.getString(pathColumn));
                    if (f.exists())
                        name = f.getName();
                }
                allFiles.add(new MediaEntry(name, c.getLong(sizeColumn), c.getString(pathColumn)));
            }
            c.close();
        }
        if(showInternal) {
            Cursor internalCursor = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, selection, null, order);
            if (internalCursor != null) {
                int nameColumn = internalCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int sizeColumn = internalCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int pathColumn =internalCursor.getColumnIndex(MediaStore.Video.Media.DATA);

                while (internalCursor.moveToNext()) {
                    String  name =internalCursor.getString(nameColumn);
                    if (name == null) {
                        name = "";
                        File f = new File(internalCursor.getString(pathColumn));
                        if (f.exists())
                            name = f.getName();
                    }
                    allFiles.add(new MediaEntry(name, internalCursor.getLong(sizeColumn), internalCursor.getString(pathColumn)));
                }
                internalCursor.close();
            }
        }

        Collections.sort(allFiles, new Comparator<MediaEntry>() {
            @Override
            public int compare(MediaEntry lh, MediaEntry rh) {
                return lh.name.compareToIgnoreCase(rh.name);
            }
        });
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                // Clears and then refills, so the adapter ends up holding exactly the new
                // allFiles.
                adapter.clear();
                adapter.addAll(allFiles);
                progressBar.setVisibility(View.INVISIBLE);
                if (progressDialog.isShowing())
                    try{
                        progressDialog.dismiss();}
                    catch(Exception e){
                        e.printStackTrace();
                    }
                // no editing while loading
                searchBox.setEnabled(true);
            }
        });
    }
}
