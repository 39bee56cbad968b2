/*
 * Lists the device's images from the MediaStore, lets the user tick several and share them
 * together, open one with a long press, and filter by name. Loading runs on a worker thread
 * started in onActivityCreated. That thread reads the external image table, plus the internal one
 * when the preference is on, into allItems and sorts it by name. On the UI thread it then creates
 * the adapter and wires the click, long-click and search listeners. onResume reloads through
 * loadMedia when that preference has changed, and ticked entries collect in the static
 * selectedItems, which the share button reads and empties.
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

public class ImagesFragment extends Fragment {


    ListView listView;
    ProgressBar progressBar;
    EditText searchBox;
    Button shareButton;

    /**
     * Every image found, sorted by name; the search filter reads from this full list.
     */
    volatile ArrayList<MediaEntry> allItems;
    /**
     * Scratch list rebuilt on each search edit with the entries whose name matches.
     */
    ArrayList<MediaEntry> filteredItems;
    /**
     * Entries the user has ticked, in tick order; replaced by a new empty list in
     * onActivityCreated and emptied after each share.
     */
    static volatile ArrayList<MediaEntry> selectedItems;

    /**
     * Null until the first load finishes on the UI thread; loadMedia and the search listener rely
     * on it being set.
     */
    volatile MediaItemAdapter imageAdapter;
    ProgressDialog progressDialog;

    /**
     * Whether the internal-storage image table is read as well; onResume compares it with the
     * stored preference to decide on a reload.
     */
    volatile boolean showInternal;

    /**
     * Made in onActivityCreated, so bound to the main thread's looper, and passed to the adapter.
     */
    Handler handler;
    /** The host, kept for the loader threads, which may finish after the fragment is detached. */
    Activity activity;

    /**
     * Only inflates the layout and binds views; loading waits for onActivityCreated, when the host
     * activity is available.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audio, container, false);

        listView = (ListView)view.findViewById(R.id.listView1);
        searchBox = (EditText)view.findViewById(R.id.editText1);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar2);
        shareButton = (Button)view.findViewById(R.id.button1);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });



        return view;

    }


    /**
     * Reload run on a worker thread from onResume. It repeats the queries and sort of the first
     * load, but since the adapter and listeners already exist, it only refills the adapter with
     * allItems on the UI thread. allItems must be cleared beforehand or entries would appear
     * twice.
     */
    private void loadMedia()
    {

        String[] proj = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA};

        // The provider orders rows by display name, and columns are looked up by name rather than
        // by their place in proj.
        Cursor cursor = activity.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DISPLAY_NAME);
        if (cursor != null) {

            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);


            while (cursor.moveToNext()) {

                String name = cursor.getString(nameIndex);
                File file;
                // A missing display name falls back to the file name from the path, or to an empty
                // string if that file does not exist, so name is not null when the sort and the
                // filter read it.
                if(name==null){
                    name = "";
                    file = new File(cursor.getString(pathIndex));
                    if (file.exists()) {
                        name = file.getName();
                    }
                }
                long size = cursor.getLong(sizeIndex);
                String path = cursor.getString(pathIndex);
                MediaEntry media = new MediaEntry(name, size, path);
                allItems.add(media);


            }

            cursor.close();
        }

        // The internal table is appended after the external one, into the same list.
        if(showInternal) {

            cursor = activity.getContentResolver().
                    query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DISPLAY_NAME);
            if (cursor != null) {

                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);


                while (cursor.moveToNext()) {

                    String name = cursor.getString(nameIndex);
                    File file;
                    if(name==null){
                        name = "";
                        file = new File(cursor.getString(pathIndex));
                        if (file.exists()) {
                            name = file.getName();
                        }
                    }
                    long size = cursor.getLong(sizeIndex);
                    String path = cursor.getString(pathIndex);
                    MediaEntry media = new MediaEntry(name, size, path);
                    allItems.add(media);


                }

                cursor.close();
            }


        }

        // Sorting again merges the two tables, each of which came ordered only within itself; case
        // is ignored, so beach.jpg comes before Cat.png.
        Collections.sort(allItems, new Comparator<MediaEntry>() {
            public int compareNames(MediaEntry lhs, MediaEntry rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }

            @Override
            public int compare(MediaEntry o1, MediaEntry o2) {
                return compareNames(o1, o2);
            }
        });


        // Adapter and view changes must run on the UI thread, hence the post back from the worker.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                imageAdapter.clear();
                imageAdapter.addAll(allItems);
                progressBar.setVisibility(View.INVISIBLE);
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                    // Search is enabled again only once the adapter holds the new list.
                    searchBox.setEnabled(true);


            }
        });


    }



    /**
     * With three entries selected the button reads the share string followed by (3); with none it
     * shows the plain share string.
     */
    private void updateShareButton(){
        if(selectedItems!=null && selectedItems.size()>0) {
            String shareText = getResources().getString(R.string.share) + " (" + Integer.toString(selectedItems.size()) + ")";
            shareButton.setText(shareText);
        }
        else{
            shareButton.setText(R.string.share);
        }
    }

    public void shareSelected()
    {
        if(!selectedItems.isEmpty()){
            ArrayList<Uri> files = new  ArrayList<Uri>();
            for(MediaEntry mediaEntry : selectedItems){
                files.add(Uri.fromFile(new File(mediaEntry.path)));
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_with)));

            // clear everything
            selectedItems.clear();
            updateShareButton();
            imageAdapter.notifyDataSetChanged();



        }
        else{
            Toast.makeText(getActivity(), R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First load. The lists and the handler are created here, on the UI thread, before the worker
     * starts. Search stays disabled until the worker's UI callback has built the adapter the
     * filter needs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        showInternal = sharedPreferences.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);
        searchBox.setEnabled(false);

        handler = new Handler();

        // MediaStore queries and the sort run off the UI thread; only the final step is posted
        // back.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String[] proj = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DISPLAY_NAME);
                if (cursor != null) {

                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);


                    while (cursor.moveToNext()) {

                        String name = cursor.getString(nameIndex);
                        File file;
                        if(name==null){
                            name = "";
                            file = new File(cursor.getString(pathIndex));
                            if (file.exists()) {
                                name = file.getName();
                            }
                        }
                        long size = cursor.getLong(sizeIndex);
                        String path = cursor.getString(pathIndex);
                        MediaEntry media = new MediaEntry(name, size, path);
                        allItems.add(media);


                    }

                    cursor.close();
                }

                if(showInternal) {

                    cursor = activity.getContentResolver().
                            query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DISPLAY_NAME);
                    if (cursor != null) {

                        int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);


                        while (cursor.moveToNext()) {

                            String name = cursor.getString(nameIndex);
                            File file;
                            if(name==null){
                                name = "";
                                file = new File(cursor.getString(pathIndex));
                                if (file.exists()) {
                                    name = file.getName();
                                }
                            }
                            long size = cursor.getLong(sizeIndex);
                            String path = cursor.getString(pathIndex);
                            MediaEntry media = new MediaEntry(name, size, path);
                            allItems.add(media);


                        }

                        cursor.close();
                    }


                }

                Collections.sort(allItems, new Comparator<MediaEntry>() {
                    public int compareNames(MediaEntry lhs, MediaEntry rhs) {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }

                    @Override
                    public int compare(MediaEntry o1, MediaEntry o2) {
                        return compareNames(o1, o2);
                    }
                });


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets a copy of allItems, not the list itself, because the
                        // filter clears the adapter and then refills it from allItems.
                        imageAdapter = new MediaItemAdapter(activity, R.layout.custum_image_list,
                                new ArrayList<>(allItems), R.drawable.image_default, handler);

                        listView.setAdapter(imageAdapter);
                        progressBar.setVisibility(View.INVISIBLE);

                        // A tap toggles according to the checkbox's current state. The entry comes
                        // from the adapter, so it is the one shown at that position, whether the
                        // list is filtered or not.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
                                MediaEntry mediaEntry;
                                if(checkBox.isChecked()) {
                                    mediaEntry = (MediaEntry)parent.getItemAtPosition(position);
                                    selectedItems.remove(mediaEntry);
                                    checkBox.setChecked(false);
                                }else {

                                    mediaEntry = (MediaEntry)parent.getItemAtPosition(position);
                                    selectedItems.add(mediaEntry);
                                    checkBox.setChecked(true);
                                }
                                updateShareButton();


                            }
                        });

                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                                MediaEntry mediaEntry = (MediaEntry)parent.getItemAtPosition(position);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(new File(mediaEntry.path)), "image/*");

                                startActivity(intent);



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
                                // Case-insensitive substring match on the name, lowercased with
                                // Locale.ROOT on both sides so the result does not depend on the
                                // device language; cat matches My_Cat.jpg. An empty box restores
                                // the full list.
                                filteredItems.clear();
                                String filterText = s.toString().toLowerCase(Locale.ROOT);
                                if (filterText.length()>0) {
                                    for (MediaEntry mediaEntry : allItems) {
                                        if(mediaEntry.name.toLowerCase(Locale.ROOT).contains(filterText)){
                                            filteredItems.add(mediaEntry);
                                        }
                                    }
                                    imageAdapter.clear();
                                    imageAdapter.addAll(filteredItems);
                                    imageAdapter.notifyDataSetChanged();
                                }
                                else{
                                    imageAdapter.clear();
                                    imageAdapter.addAll(allItems);
                                    imageAdapter.notifyDataSetChanged();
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

        // The dialog is assigned before the worker starts, so the worker's UI callback finds it
        // set when it checks isShowing.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.show();
        thread.start();


    }

    /**
     * Reloads only when the internal-storage preference differs from showInternal. Clearing the
     * search box fires the filter listener, once it is attached, which refills the adapter from
     * the now empty allItems; loadMedia then fills it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShareButton();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean showInternalNew =
                sharedPreferences.getBoolean(getResources().getString(R.string.show_internal_storage_videos_pref_key), false);
        if(showInternalNew!=showInternal){
            showInternal = showInternalNew;
            allItems.clear();
            filteredItems.clear();
            searchBox.setText("");
            searchBox.setEnabled(false);
            progressDialog.show();
            progressBar.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadMedia();
                }
            });

            thread.start();
        }
    }


}
