/*
 * Lets the user browse folders on one or more storage volumes and mark files to send, showing each
 * folder's entries in a RecyclerView through FileListAdapter. onAttach must run first to bind the
 * host activity and its otherFiles list, onCreateView binds the views and the up-button handler,
 * and onActivityCreated finds the volume roots, lists the first one and wires the search box and
 * the volume spinner. The up button, the spinner and the search box all rebuild the adapter's
 * contents from allFiles, the sorted listing of currentDir, while filteredFiles holds the search
 * subset. addSelected and removeSelected keep the activity's static selectedFiles list and its
 * counter label in step.
 */
package quavero.appsshare;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import dev.funn.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class DocumentsTabFragment extends Fragment {

    Context context;
    Wifi_select_file_to_send_Activity activity;
    RecyclerView recyclerView;
    FileListAdapter adapter;
    /**
     * The host activity's otherFiles list, set in onAttach and handed to the adapter when it is
     * built.
     */
    volatile ArrayList<File> selectedFiles;
    ImageButton upButton;
    EditText searchBox;
    /**
     * Absolute paths of the usable volume roots, sorted case-insensitively, so that a spinner
     * position is also an index into this list.
     */
    ArrayList<String> storageRoots;
    Spinner rootSpinner;
    /**
     * The folder whose entries are listed now; the up button replaces it with its parent.
     */
    File currentDir;
    /**
     * Entries of allFiles whose names contain the search text, rebuilt on every edit of the search
     * box.
     */
    ArrayList<File> filteredFiles;
    String rootPath;
    /**
     * Unfiltered, sorted entries of currentDir only; search filters this list, so it never looks
     * into subfolders.
     */
    volatile ArrayList<File> allFiles;
    /**
     * Stack of scroll positions; the up button pops the newest with pollLast to restore it, and
     * scrolls to the top when the stack is empty.
     */
    LinkedList<Integer> scrollPositions;

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                             android.os.Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wifi_files, container, false);
        scrollPositions = new LinkedList<Integer>();

        rootSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
        searchBox = (EditText) rootView.findViewById(R.id.editText2);
        searchBox.clearFocus();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView) ;
        upButton = (ImageButton) rootView.findViewById(R.id.imageButton1);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the search watcher, which refills the adapter from the
                // old listing; the clears below discard that before the parent is listed.
                searchBox.setText("");

                // The button is hidden once the parent reached equals rootPath, the chosen root.
                File parentDirectory = currentDir.getParentFile();
                currentDir = new File(parentDirectory.getAbsolutePath());
                // Uses adapter, filteredFiles and allFiles, which exist only once
                // onActivityCreated has found at least one root.
                adapter.clearFiles();
                filteredFiles.clear();
                allFiles.clear();

                // If listFiles returns null, the cleared lists stay empty, the view shows nothing
                // and the button stays visible.
                final File[] files = parentDirectory.listFiles();

                if (files != null) {
                    ArrayList<String> paths = new ArrayList<String>();
                    for (File f : files)
                        paths.add(f.getAbsolutePath());
                    // All entries share one parent, so sorting full paths orders them by name
                    // regardless of case, e.g. /x/b.txt, /x/Apple give Apple, then b.txt.
                    Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
                    for (String s : paths) {
                        File f = new File(s);
                        allFiles.add(f);
                    }
                    adapter.addFiles(allFiles);
                    adapter.notifyDataSetChanged();
                    // A failed scroll is printed and ignored, so the new listing is still shown.
                    try {
                        if (scrollPositions.size() > 0) {
                            recyclerView.scrollToPosition(scrollPositions.pollLast());
                        }
                        else {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (parentDirectory.getAbsolutePath().equals(rootPath)) {
                        upButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        return rootView;
    }

    private void updateSelectedCount() {
        // Counts both static selection lists of the activity, e.g. 3 files and 2 items give the
        // selected label followed by " (5)".
        int count = Wifi_select_file_to_send_Activity.selectedFiles.size() + Wifi_select_file_to_send_Activity.selectedItems.size();
        String text = getResources().getString(R.string.selected) + " (" + Integer.toString(count) + ")";
        activity.selectedButton.setText(text);
    }

    /**
     * There is no duplicate check, so adding the same file twice counts it twice in the label.
     */
    protected void addSelected(File file) {
        Wifi_select_file_to_send_Activity.selectedFiles.add(file);
        updateSelectedCount();
    }

    /**
     * ArrayList.remove drops only the first entry equal to this File, and File equality compares
     * the path.
     */
    protected void removeSelected(File file) {
        Wifi_select_file_to_send_Activity.selectedFiles.remove(file);
        updateSelectedCount();
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        storageRoots = new ArrayList<String>();

        // Volume mount points are looked for under /storage, falling back to /mnt when /storage
        // does not exist.
        File storage = new File("/storage");
        if (!storage.exists())
            storage = new File("/mnt");

        final File[] storageDirs = storage.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only writable, visible subdirectories count as candidate volumes.
                return file.isDirectory() && file.exists() && file.canWrite() && !file.isHidden();
            }
        });

        if (storageDirs != null) {

            // Two or more candidates are each taken as a root, as they are.
            if (storageDirs.length > 1) {
                for (final File file : storageDirs) {
                    storageRoots.add(file.getAbsolutePath());
                }
            }
            else if (storageDirs.length == 1) {
                // A single candidate is not used itself; the primary external storage directory is
                // used instead.
                storageRoots.clear();
                storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            else if (storageDirs.length == 0) {
                // With no candidates, API 19 and up derive volume roots from the app's external
                // files dirs by cutting each path at /Android/data, e.g.
                // /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1; null entries are
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] dirs = getActivity().getExternalFilesDirs(null);
                    ArrayList<String> rootListRaw = new ArrayList<String>();
                    if (dirs != null) {
                        for (final File file : dirs) {
                            if (file != null) {
                                String path = file.getAbsolutePath();
                                if (path.contains("/Android/data")) {
                                    rootListRaw.add(path.substring(0, path.indexOf("/Android/data")));
                                }
                            }
                        }
                    }
                    // Derived roots are kept only when there are at least two; otherwise the
                    // primary external storage is used, and only if it is mounted, so storageRoots
                    // can end up empty.
                    if (rootListRaw.size() > 1) {
                        storageRoots.clear();
                        storageRoots.addAll(rootListRaw);
                    }
                    else {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            storageRoots.clear();
                            storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                        }
                    }
                }
                else {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        storageRoots.clear();
                        storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            }
        }

        // A null listing, as when the folder cannot be read, takes the same fallback as an empty
        // one.
        if (storageDirs == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = getActivity().getExternalFilesDirs(null);
                ArrayList<String> rootListRaw = new ArrayList<String>();
                if (dirs != null) {
                    for (final File file : dirs) {
                        if (file != null) {
                            String path = file.getAbsolutePath();
                            if (path.contains("/Android/data")) {
                                rootListRaw.add(path.substring(0, path.indexOf("/Android/data")));
                            }
                        }
                    }
                }

                if (rootListRaw.size() > 1) {
                    storageRoots.clear();
                    storageRoots.addAll(rootListRaw);
                }
                else {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        storageRoots.clear();
                        storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            }
            else {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    storageRoots.clear();
                    storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            }
        }

        // With no roots, the activity's warning text is shown and no adapter, search or spinner
        // listener is set up.
        if (storageRoots.isEmpty()) {
            TextView warning = (TextView) activity.findViewById(R.id.textView1);
            warning.setVisibility(View.VISIBLE);
        }
        else {
            // Sorting must come before the labels and the spinner so that spinner position i
            // matches storageRoots.get(i).
            Collections.sort(storageRoots, String.CASE_INSENSITIVE_ORDER);
            String[] roots = new String[storageRoots.size()];
            for (int i = 0; i < roots.length; i++) {
                // Labels only number the volumes, e.g. two roots give the sdcard string followed
                // by 1 and by 2.
                roots[i] = getResources().getString(R.string.sdcard) + " " + Integer.toString(i+1);
            }

            // With one root there is nothing to switch to, so the spinner is hidden.
            if (roots.length == 1) {
                rootSpinner.setVisibility(View.GONE);
            }
            if (roots.length > 1) {
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, roots);
                rootSpinner.setAdapter(arrayAdapter);
                rootSpinner.setSelection(0);
                rootSpinner.setVisibility(View.VISIBLE);
            }

            filteredFiles = new ArrayList<>();

            // The first root in sorted order is the one listed at start.
            File root = new File(storageRoots.get(0));

            currentDir = new File(root.getAbsolutePath());
            // rootPath marks the root of the current volume. The up button compares against it.
            rootPath = root.getAbsolutePath();

            final File[] files = root.listFiles();

            ArrayList<String> paths = new ArrayList<String>();
            if (files != null) {
                for (final File file : files) {
                    // Only entries that are a regular file or a directory are kept.
                    if (file.isFile() || file.isDirectory()) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
            Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
            allFiles = new ArrayList<File>();
            for (String s : paths) {
                File f = new File(s);
                allFiles.add(f);
            }

            // The adapter gets a copy of allFiles, the shared otherFiles list, this fragment and
            // the RecyclerView.
            adapter = new FileListAdapter(context, new ArrayList<File>(allFiles), selectedFiles, this, recyclerView);
            recyclerView.setAdapter(adapter);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // screenWidthDp exists from API 13; 800 dp or wider gives two columns, anything
                // narrower one, and older versions always get one.
                int width = getResources().getConfiguration().screenWidthDp;

                if (width >= 800) {
                    GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
                    recyclerView.setLayoutManager(layoutManager);
                }
                else {
                    GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
                    recyclerView.setLayoutManager(layoutManager);
                }
            }
            else {
                GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
                recyclerView.setLayoutManager(layoutManager);
            }

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    filteredFiles.clear();
                    // Matching is a case-insensitive substring test on names using Locale.ROOT,
                    // e.g. "rep" keeps Report.pdf and Prepare.doc; empty text restores the whole
                    // allFiles listing without scrolling.
                    String newText = s.toString().toLowerCase(Locale.ROOT);
                    if (newText.length() > 0) {
                        for (File file : allFiles) {
                            if (file.getName().toLowerCase(Locale.ROOT).contains(newText)) {
                                filteredFiles.add(file);
                            }
                        }
                        adapter.clearFiles();
                        adapter.addFiles(filteredFiles);
                        adapter.notifyDataSetChanged();
                        try {
                            recyclerView.smoothScrollToPosition(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        adapter.clearFiles();
                        adapter.addFiles(allFiles);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Switching volume resets the search, makes the chosen root both currentDir
                    // and rootPath, lists it like the first root and hides the up button, since
                    // the listing is now at the root.
                    String root = storageRoots.get(position);

                    filteredFiles.clear();
                    searchBox.setText("");
                    File rootDir = new File(root);

                    currentDir = new File(rootDir.getAbsolutePath());
                    rootPath = rootDir.getAbsolutePath();

                    final File[] files = rootDir.listFiles();

                    ArrayList<String> paths = new ArrayList<String>();
                    if (files != null) {
                        for (final File file : files) {
                            if (file.isDirectory() || file.isFile()) {
                                paths.add(file.getAbsolutePath());
                            }
                        }
                    }
                    Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
                    // allFiles is cleared in place rather than replaced, so the search watcher,
                    // which reads the field, sees the new listing.
                    allFiles.clear();
                    for (String s : paths) {
                        File f = new File(s);
                        allFiles.add(f);
                    }

                    adapter.clearFiles();
                    adapter.addFiles(allFiles);
                    adapter.notifyDataSetChanged();
                    try {
                        recyclerView.smoothScrollToPosition(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    upButton.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        this.activity = (Wifi_select_file_to_send_Activity) context;
        this.selectedFiles = activity.otherFiles;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter stays null until onActivityCreated sets it, which it skips when no root was
        // found.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
