/*
 * Lists the device's videos from the media store, lets the user tick several, filter them by name
 * and share the ticked ones through a chooser. onCreateView binds the widgets; onActivityCreated
 * then sets up the lists, reads the internal-storage preference, shows a blocking progress dialog
 * and starts a thread that queries and sorts the videos, then builds the adapter and listeners on
 * the UI thread. onResume re-reads the preference and, when it changed, clears and reloads through
 * loadVideos, which refills the existing adapter. Ticked entries live in the static selected list,
 * edited by row clicks and read by the share button.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class SelectedVideos extends Fragment {

    ListView listView;
    EditText searchBox;
    ProgressBar progressBar;
    /**
     * Full sorted result of the last load; filled by a loader thread and read by the search filter
     * to rebuild the shown rows.
     */
    volatile ArrayList<MediaEntry> videos;
    /**
     * Scratch list rebuilt on every change to the search text.
     */
    ArrayList<MediaEntry> filteredVideos;
    /**
     * Null until the first load finishes on the UI thread; loadVideos and the search filter assume
     * it exists.
     */
    volatile MediaItemAdapter adapter;

    ProgressDialog progressDialog;

    /**
     * Written on the UI thread and read by loader threads; volatile makes the new value visible to
     * them.
     */
    volatile boolean showInternal;
    /**
     * Static, so it is shared by every instance of this fragment, and replaced with a new empty
     * list each time onActivityCreated runs.
     */
    static volatile ArrayList<MediaEntry> selected;

    Button shareButton;
    /**
     * Created in onActivityCreated on the thread that runs it and passed to the adapter.
     */
    Handler handler;
    /** The host, kept for the loader threads, which may finish after the fragment is detached. */
    Activity activity;

    /**
     * Reload path used from onResume on a worker thread; expects videos to be already emptied and
     * the adapter already built by the first load, which it refills rather than replaces.
     */
    private void loadVideos() {
        ContentResolver contentResolver = activity.getContentResolver();

        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA};

        // Rows come back sorted by display name; a null cursor is skipped and simply adds nothing.
        Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Video.Media.DISPLAY_NAME);

        if (videoCursor != null) {
            int nameCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int sizeCol = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            int pathCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);


            while (videoCursor.moveToNext()) {
                String name = videoCursor.getString(nameCol);

                // A missing display name falls back to the file name from the path, e.g. path
                // /sdcard/Movies/clip.mp4 gives clip.mp4, or to "" if that file does not exist.
                if(name == null) {
                    name = "";

                    File file = new File(videoCursor.getString(pathCol));
                    if(file.exists())
                        name = file.getName();
                }

                videos.add(new MediaEntry(name, videoCursor.getLong(sizeCol), videoCursor.getString(pathCol)));
            }

            videoCursor.close();
        }


        // Internal-storage videos are added only while the preference is on.
        if (showInternal) {
            videoCursor = contentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Video.Media.DISPLAY_NAME);

            if (videoCursor != null) {
                int nameCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int sizeCol = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int pathCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);


                while (videoCursor.moveToNext()) {
                    String name = videoCursor.getString(nameCol);

                    if(name == null) {
                        name = "";

                        File file = new File(videoCursor.getString(pathCol));
                        if(file.exists())
                            name = file.getName();
                    }

                    videos.add(new MediaEntry(name, videoCursor.getLong(sizeCol), videoCursor.getString(pathCol)));
                }

                videoCursor.close();
            }
        }


        // One case-insensitive sort merges the external and internal rows, which were each sorted
        // on their own, e.g. "apple.mp4" comes before "Banana.mp4".
        Collections.sort(videos, new Comparator<MediaEntry>() {
            @Override
            public int compare(MediaEntry h1, MediaEntry h2) {
                return h1.name.compareToIgnoreCase(h2.name);
            }
        });


        // Views may only be touched on the UI thread; this also hides the bar and dialog that
        // onResume showed and re-enables searching.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(videos);
                progressBar.setVisibility(View.INVISIBLE);

                // A failed dismiss only prints a trace, so the search box is still re-enabled.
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


    /**
     * Shows the share label alone when nothing is ticked, otherwise the label followed by the
     * count, e.g. three ticked gives label + " (3)".
     */
    private void updateShareButton() {
        if (selected != null && selected.size() > 0) {
            String text = getResources().getString(R.string.share) + " (" + Integer.toString(selected.size()) + ")";
            shareButton.setText(text);
        } else {
            shareButton.setText(R.string.share);
        }
    }

    /**
     * Needs selected set, which onActivityCreated does; sharing an empty selection only shows a
     * toast.
     */
    public void shareSelected() {
        if (!selected.isEmpty()) {
            // The Uris are built into a separate list, so clearing selected below does not change
            // what the intent carries.
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (MediaEntry entry : selected) {
                files.add(Uri.fromFile(new File(entry.path)));
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, files);
            intent.setType("video/*");
            // Lets the receiving app read the shared files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_with)));
            // The selection is emptied as soon as the chooser is launched, and the button and rows
            // are redrawn to match.
            selected.clear();
            updateShareButton();
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs after onCreateView, so the widgets are already bound when this disables the search box
     * and sets up loading.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        activity = getActivity();


        videos = new ArrayList<MediaEntry>();
        filteredVideos = new ArrayList<MediaEntry>();
        selected = new ArrayList<MediaEntry>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Internal-storage videos are off unless the preference says otherwise.
        showInternal = sharedPreferences.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);
        // Searching stays off until the loader has built the adapter and attached the text
        // watcher.
        searchBox.setEnabled(false);
        handler = new Handler();


        // The media store queries run off the UI thread; the same steps as loadVideos, except that
        // the UI part creates the adapter and all listeners the first time.
        Thread thr = new Thread(new Runnable() {
            @Override

            public void run() {
                ContentResolver contentResolver = activity.getContentResolver();

                String[] projection = {MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATA};

                Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Video.Media.DISPLAY_NAME);

                if (videoCursor != null) {
                    int nameCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    int sizeCol = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    int pathCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);


                    while (videoCursor.moveToNext()) {
                        String name = videoCursor.getString(nameCol);

                        if(name == null) {
                            name = "";

                            File file = new File(videoCursor.getString(pathCol));
                            if(file.exists())
                                name = file.getName();
                        }

                        videos.add(new MediaEntry(name, videoCursor.getLong(sizeCol), videoCursor.getString(pathCol)));
                    }

                    videoCursor.close();
                }


                if (showInternal) {
                    videoCursor = contentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, null, null,
                            MediaStore.Video.Media.DISPLAY_NAME);

                    if (videoCursor != null) {
                        int nameCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                        int sizeCol = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                        int pathCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);


                        while (videoCursor.moveToNext()) {
                            String name = videoCursor.getString(nameCol);

                            if(name == null) {
                                name = "";

                                File file = new File(videoCursor.getString(pathCol));
                                if(file.exists())
                                    name = file.getName();
                            }

                            videos.add(new MediaEntry(name, videoCursor.getLong(sizeCol), videoCursor.getString(pathCol)));
                        }

                        videoCursor.close();
                    }
                }


                Collections.sort(videos, new Comparator<MediaEntry>() {
                    @Override
                    public int compare(MediaEntry h1, MediaEntry h2) {
                        return h1.name.compareToIgnoreCase(h2.name);
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter receives a copy of videos, so its list and videos are
                        // separate objects; the search filter refills it from videos.
                        adapter = new MediaItemAdapter(activity,
                                R.layout.custum_installed_app_list_layout,
                                new ArrayList<MediaEntry>(videos),
                                R.drawable.video,
                                handler);
                        listView.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);

                        // Attached only once the adapter exists, so every click can read an entry
                        // from it.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                                // The row's checkbox state decides whether the entry is removed
                                // from or added to selected; the box is flipped here because the
                                // click lands on the row, not the box.
                                if (checkBox.isChecked()) {
                                    MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);
                                    selected.remove(entry);
                                    checkBox.setChecked(false);
                                } else {
                                    MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);
                                    selected.add(entry);
                                    checkBox.setChecked(true);
                                }

                                updateShareButton();
                            }
                        });


                        // A long press opens the video in a viewer instead of changing the
                        // selection.
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                MediaEntry entry = (MediaEntry) parent.getItemAtPosition(position);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(new File(entry.path)), "video/*");
                                startActivity(intent);
                                // Returning true consumes the long press, so the click listener
                                // does not also toggle the row.
                                return true;
                            }
                        });

                        searchBox.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Case-insensitive substring match on the name, e.g. "CAT" keeps
                                // "my_cat.mp4"; the same text lowered with Locale.ROOT on both
                                // sides keeps the match independent of the device language.
                                filteredVideos.clear();

                                String text = s.toString().toLowerCase(Locale.ROOT);

                                if (text.length() > 0) {
                                    for (MediaEntry entry : videos) {
                                        if (entry.name.toLowerCase(Locale.ROOT).contains(text)) {
                                            filteredVideos.add(entry);
                                        }
                                    }
                                    adapter.clear();
                                    adapter.addAll(filteredVideos);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Empty search text restores the full list.
                                    adapter.clear();
                                    adapter.addAll(videos);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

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


        // The dialog is created and shown before the thread starts, so the UI code it posts always
        // finds it non-null; it cannot be cancelled, so the user waits for the load.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.show();

        thr.start();

    }

    /**
     * Binds the list, search box, progress bar and share button that the rest of the fragment
     * uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio, container, false);
        listView = (ListView) view.findViewById(R.id.listView1);
        searchBox = (EditText) view.findViewById(R.id.editText1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        shareButton = (Button) view.findViewById(R.id.button1);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });

        return view;
    }


    /**
     * The first resume after onActivityCreated reads the same preference value, so nothing
     * reloads; only a later change, e.g. toggled in settings before returning, triggers a reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShareButton();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean internal = sharedPreferences.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);

        if (internal != showInternal) {
            showInternal = internal;


            //clear list
            videos.clear();
            // Both lists are emptied before loadVideos runs, since it only appends.
            filteredVideos.clear();
            // The old search text is dropped and searching is blocked until the reload re-enables
            // it.
            searchBox.setText("");
            searchBox.setEnabled(false);
            progressDialog.show();
            progressBar.setVisibility(View.VISIBLE);

            // The reload runs off the UI thread; loadVideos posts its own UI updates back.
            Thread thr = new Thread(new Runnable() {
                @Override

                public void run() {
                    loadVideos();

                }
            });
            thr.start();
        }

    }

}
