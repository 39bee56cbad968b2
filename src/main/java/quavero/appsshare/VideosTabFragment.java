/*
 * Lists the images that MediaStore reports, with name, size and path, in a ListView whose rows can
 * be ticked for sending. onActivityCreated queries the external image table, plus the internal one
 * when a boolean preference is set, on a background thread behind a non-cancelable progress
 * dialog, then on the UI thread builds MediaListAdapter and the click, long-click and search
 * listeners. Ticking a row updates two lists together: the activity's appItems list of MediaEntry
 * and its static selectedFiles list of File. onResume re-reads the preference and, when it has
 * changed, reloads through loadImages into the existing adapter.
 */
package quavero.appsshare;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

public class VideosTabFragment extends Fragment {

    /**
     * Created on the UI thread in onActivityCreated and passed to the adapter.
     */
    Handler handler;
    Context context;
    Wifi_select_file_to_send_Activity activity;
    ListView listView;
    volatile MediaListAdapter adapter;
    /**
     * The activity's appItems list, holding the MediaEntry of every ticked row.
     */
    volatile ArrayList<MediaEntry> selectedFiles;
    /**
     * All loaded entries sorted by name; filled on a background thread and read by the search
     * watcher.
     */
    volatile ArrayList<MediaEntry> allImages;
    ProgressDialog progressDialog;
    EditText searchBox;
    ArrayList<MediaEntry> filteredImages;
    ProgressBar progressBar;
    /**
     * Whether the internal image table is queried; onResume compares it with the stored preference
     * to detect a change.
     */
    volatile boolean showInternal;

    /**
     * Repeats the loading in onActivityCreated but refills the existing adapter instead of
     * building one, so it relies on the adapter from the first load; it runs on the thread started
     * in onResume.
     */
    private void loadImages() {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA};
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DISPLAY_NAME);
        if (cursor != null) {
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColumn);
                // When DISPLAY_NAME is null, the file name from the DATA path is used if that file
                // exists, else an empty string, so name is never null when the sort below compares
                // it.
                if (name == null) {
                    name = "";
                    File file = new File(cursor.getString(pathColumn));
                    if (file.exists()) {
                        name = file.getName();
                    }
                }
                allImages.add(new MediaEntry(name, cursor.getLong(sizeColumn), cursor.getString(pathColumn)));
            }
            cursor.close();
        }

        // Internal entries are appended after the external ones, so both tables end up in one
        // list.
        if (showInternal) {
            Cursor cursor2 = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DISPLAY_NAME);
            if (cursor2 != null) {
                int nameColumn = cursor2.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int sizeColumn = cursor2.getColumnIndex(MediaStore.Images.Media.SIZE);
                int pathColumn = cursor2.getColumnIndex(MediaStore.Images.Media.DATA);

                while (cursor2.moveToNext()) {
                    String name = cursor2.getString(nameColumn);
                    if (name == null) {
                        name = "";
                        File file = new File(cursor2.getString(pathColumn));
                        if (file.exists()) {
                            name = file.getName();
                        }
                    }
                    allImages.add(new MediaEntry(name, cursor2.getLong(sizeColumn), cursor2.getString(pathColumn)));
                }
                cursor2.close();
            }
        }

        // Each query is ordered on its own; this sort merges both into one case-insensitive order,
        // e.g. external b.jpg and internal A.png end as A.png, b.jpg.
        Collections.sort(allImages, new Comparator<MediaEntry>() {
            public int compareByName(MediaEntry entry1, MediaEntry entry2) {
                return entry1.name.compareToIgnoreCase(entry2.name);
            }
            @Override
            public int compare(MediaEntry object1, MediaEntry object2) {
                return compareByName(object1, object2);
            }
        });

        // Adapter and views may only be touched on the UI thread, so the refill and the end of the
        // progress display are posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(allImages);
                progressBar.setVisibility(View.INVISIBLE);
                if (progressDialog.isShowing()) {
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

    private void addToSelection(MediaEntry entry) {
        // Mirrors the tick in the activity's static File list, keyed by the entry's path.
        File f = new File(entry.path);
        Wifi_select_file_to_send_Activity.selectedFiles.add(f);
        updateSelectedCount();
    }

    /**
     * Removes every entry with an equal path, not only the first; the iterator's remove avoids
     * ConcurrentModificationException while looping.
     */
    private void removeMatching(ArrayList<MediaEntry> list, MediaEntry entry) {
        Iterator<MediaEntry> iterator = list.iterator();
        while (iterator.hasNext()) {
            MediaEntry e = iterator.next();
            if (e.path.equals(entry.path))
                iterator.remove();
        }
    }

    private void updateSelectedCount() {
        int count = Wifi_select_file_to_send_Activity.selectedFiles.size() + Wifi_select_file_to_send_Activity.selectedItems.size();
        String text = getResources().getString(R.string.selected) + " (" + Integer.toString(count) + ")";
        activity.selectedButton.setText(text);
    }

    private void removeFromSelection(MediaEntry entry) {
        File f = new File(entry.path);
        // ArrayList.remove drops only the first File with this path.
        Wifi_select_file_to_send_Activity.selectedFiles.remove(f);
        updateSelectedCount();
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        allImages = new ArrayList<MediaEntry>();
        filteredImages = new ArrayList<MediaEntry>();

        // The flag is read before loading so the first query already honours it, and onResume
        // compares against this value later.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        showInternal = p.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);
        // Search stays disabled until loading ends, as its watcher is only attached then.
        searchBox.setEnabled(false);
        handler = new Handler();

        // Same loading steps as loadImages, but the UI part below also creates the adapter and
        // attaches the listeners, once.
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = context.getContentResolver();
                String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA};
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DISPLAY_NAME);
                if (cursor != null) {
                    int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    while (cursor.moveToNext()) {
                        String name = cursor.getString(nameColumn);
                        if (name == null) {
                            name = "";
                            File file = new File(cursor.getString(pathColumn));
                            if (file.exists()) {
                                name = file.getName();
                            }
                        }
                        allImages.add(new MediaEntry(name, cursor.getLong(sizeColumn), cursor.getString(pathColumn)));
                    }
                    cursor.close();
                }

                if (showInternal) {
                    Cursor cursor2 = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null,
                            MediaStore.Images.Media.DISPLAY_NAME);
                    if (cursor2 != null) {
                        int nameColumn = cursor2.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        int sizeColumn = cursor2.getColumnIndex(MediaStore.Images.Media.SIZE);
                        int pathColumn = cursor2.getColumnIndex(MediaStore.Images.Media.DATA);

                        while (cursor2.moveToNext()) {
                            String name = cursor2.getString(nameColumn);
                            if (name == null) {
                                name = "";
                                File file = new File(cursor2.getString(pathColumn));
                                if (file.exists()) {
                                    name = file.getName();
                                }
                            }
                            allImages.add(new MediaEntry(name, cursor2.getLong(sizeColumn), cursor2.getString(pathColumn)));
                        }
                        cursor2.close();
                    }
                }

                Collections.sort(allImages, new Comparator<MediaEntry>() {
                    public int compareByName(MediaEntry entry1, MediaEntry entry2) {
                        return entry1.name.compareToIgnoreCase(entry2.name);
                    }
                    @Override
                    public int compare(MediaEntry object1, MediaEntry object2) {
                        return compareByName(object1, object2);
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is built on a copy of allImages, with the shared appItems
                        // list so rows can show their ticks.
                        adapter = new MediaListAdapter(context, R.layout.custum_image_list, new ArrayList<MediaEntry>(allImages), R.drawable.image_default, handler, selectedFiles);
                        listView.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);
                        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                // The row's checkbox decides the toggle: a checked row is removed
                                // from appItems by path and from selectedFiles, then unchecked; an
                                // unchecked row is added to both and checked.
                                CheckBox c = (CheckBox) view.findViewById(R.id.checkBox1);
                                if (c.isChecked()) {
                                    MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);
                                    removeMatching(selectedFiles, entry);
                                    removeFromSelection(entry);
                                    c.setChecked(false);
                                }
                                else {
                                    MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);
                                    selectedFiles.add(entry);
                                    addToSelection(entry);
                                    c.setChecked(true);
                                }
                            }
                        });

                        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                                MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.fromFile(new File(entry.path)), "image/*");
                                startActivity(i);
                                // Consumed, so the press does not also toggle the selection.
                                return true;
                            }
                        });

                        searchBox.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }
                            @Override
                            public void afterTextChanged(Editable s) {
                                filteredImages.clear();
                                // Matching is a case-insensitive substring test on names using
                                // Locale.ROOT, e.g. "sun" keeps Sunset.jpg; empty text puts back
                                // all of allImages.
                                String newText = s.toString().toLowerCase(Locale.ROOT);
                                if (newText.length() > 0) {
                                    for (MediaEntry entry : allImages) {
                                        if (entry.name.toLowerCase(Locale.ROOT).contains(newText)) {
                                            filteredImages.add(entry);
                                        }
                                    }
                                    adapter.clear();
                                    adapter.addAll(filteredImages);
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    adapter.clear();
                                    adapter.addAll(allImages);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // The dialog is dismissed only while showing, and a failure to dismiss is
                        // printed and ignored so the search box is still enabled.
                        if (progressDialog.isShowing()) {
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

        // The dialog is created before the thread starts because the posted UI code calls
        // progressDialog.isShowing().
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
        loadingThread.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (Wifi_select_file_to_send_Activity) context;
        // appItems is shared with the activity and handed to the adapter as the selection list.
        this.selectedFiles = activity.appItems;
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                             android.os.Bundle savedInstanceState) {
        // onActivityCreated uses these views, so they must be bound here first.
        View rootView = inflater.inflate(R.layout.wifi_audio_video, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        searchBox = (EditText) rootView.findViewById(R.id.editText1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter stays null until the first load has finished on the UI thread.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isEnabled = p.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);
        // A reload happens only when the flag differs from the one last used, so the first resume
        // after onActivityCreated does not load twice.
        if (isEnabled != showInternal) {
            showInternal = isEnabled;
            allImages.clear();
            filteredImages.clear();
            // Once the watcher is attached, clearing the text refills the adapter from the now
            // empty allImages, so the list is blank until loadImages posts the new entries.
            searchBox.setText("");
            searchBox.setEnabled(false);
            // Reuses the dialog created in onActivityCreated; loadImages dismisses it on the UI
            // thread when done.
            progressDialog.show();
            progressBar.setVisibility(View.VISIBLE);
            Thread loadImagesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadImages();
                }
            });
            loadImagesThread.start();
        }
    }
}
