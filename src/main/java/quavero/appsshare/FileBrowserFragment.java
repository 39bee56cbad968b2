/*
 * Lets the user browse files on the device's storage volumes, tick files, and send them to another
 * app through a share chooser. onCreateView inflates the layout and wires the share and up
 * buttons, and onActivityCreated must follow it. onActivityCreated finds the storage roots, fills
 * the spinner, loads the first root, and installs the list, search and spinner listeners. allFiles
 * holds the sorted listing of currentDir, and the adapter shows either all of it or the
 * filteredFiles subset that matches the search text. Tapped files collect in the static
 * selectedFiles list, whose size the share button shows, and sharing sends them all and then
 * clears the selection.
 */
package quavero.appsshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dev.funn.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FileBrowserFragment extends Fragment {

    Spinner storageSpinner;
    ListView listView;
    EditText searchBox;
    ImageButton parentButton;
    /**
     * Absolute paths of the storage roots, sorted case-insensitively, so spinner position i always
     * refers to index i of this list.
     */
    ArrayList<String> storagePaths;
    Button shareButton;
    /**
     * Top of the storage root now being browsed; the up button hides itself when navigation
     * arrives back at this path.
     */
    String rootPath;
    /**
     * Used as a stack: entering a directory pushes a list position and the up button pops the last
     * one to scroll back.
     */
    ArrayList<Integer> scrollPositions;


    /**
     * Static, so it is shared by every instance of this fragment. It stays null until
     * onActivityCreated assigns it, which is why updateShareButton and shareSelected test for
     * null.
     */
    volatile static ArrayList<File> selectedFiles;
    /**
     * Full sorted listing of currentDir. Search filters from it, and folder changes clear and
     * refill it in place.
     */
    volatile ArrayList<File> allFiles;
    ArrayList<File> filteredFiles;
    FileItemAdapter fileAdapter;
    File currentDir;

    /**
     * With three files selected the label becomes the share string followed by " (3)". A null or
     * empty selection falls back to the plain share label.
     */
    private void updateShareButton(){

        if (selectedFiles !=null && selectedFiles.size()>0){
            String title = getResources().getString(R.string.share) + " (" + Integer.toString(selectedFiles.size())+ ")";
            shareButton.setText(title);
        } else {
            shareButton.setText(R.string.share);
        }
    }

    /**
     * Turns every selected File into a file Uri and offers them all in a single
     * ACTION_SEND_MULTIPLE chooser. An empty or missing selection shows a toast and sends nothing.
     */
    public void shareSelected(){
        if (selectedFiles ==null || selectedFiles.isEmpty()){
            Toast.makeText(getActivity(), R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : selectedFiles){
            uris.add(Uri.fromFile(f));
        }

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND_MULTIPLE);
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The wildcard type is used because the selection can mix files of any kind.
        i.setType("*/*");

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(i, getResources().getString(R.string.share_with)));

        // The selection is cleared as soon as the chooser is started, not when the receiving app
        // finishes. The intent holds its own Uri list, so clearing does not empty what was sent.
        // Notifying the adapter redraws the rows so their checkboxes can reflect the empty
        // selection.
        selectedFiles.clear();
        updateShareButton();
        fileAdapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        storagePaths = new ArrayList<String>();
        // Candidate volumes are the children of /storage, or of /mnt when /storage does not exist.
        File rootStorage = new File("/storage");
        if (!rootStorage.exists())
            rootStorage = new File("/mnt");
        // Only visible, writable directories count. listFiles returns null when the directory
        // can't be listed, and that case is handled further down.
        File[] internalStorage = rootStorage
                .listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()
                                && pathname.exists()
                                && pathname.canWrite()
                                && !pathname.isHidden())
                            return true;
                        else
                            return false;
                    }
                });
        if (internalStorage != null) {

            // Two or more writable entries are each used as a root. A single entry is replaced by
            // the primary external storage directory. With none, roots are derived from the app's
            // per-volume directories.
            if (internalStorage.length > 1) {
                for (File f : internalStorage) {
                    storagePaths.add(f.getAbsolutePath());
                }
            } else if (internalStorage.length == 1) {
                storagePaths.clear();
                storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            } else if (internalStorage.length == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Each volume yields an app directory such as
                    // /storage/emulated/0/Android/data/<package>/files. Cutting it at
                    // "/Android/data" leaves the volume root /storage/emulated/0. Entries can be
                    // null for volumes that are not available, hence the null check.
                    File[] dirs = getActivity().getExternalFilesDirs(null);
                    ArrayList<String> mounts = new ArrayList<String>();
                    if (dirs != null) {
                        for (File f : dirs) {
                            if (f != null) {
                                String filesPath = f.getAbsolutePath();
                                if (filesPath.contains("/Android/data")) {
                                    String mainPath = filesPath.substring(0, filesPath.indexOf("/Android/data"));
                                    mounts.add(mainPath);
                                }
                            }
                        }
                    }
                    // The derived roots are used only when at least two were found. Otherwise
                    // primary external storage is used if it is mounted; if it isn't, storagePaths
                    // stays empty.
                    if (mounts.size() > 1) {
                        storagePaths.clear();
                        storagePaths.addAll(mounts);
                    } else {
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            storagePaths.clear();
                            storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                        }
                    }
                } else {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        storagePaths.clear();
                        storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            }
        }

        // The same volume derivation runs when listing /storage or /mnt returned null.
        if (internalStorage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = getActivity().getExternalFilesDirs(null);
                ArrayList<String> mounts = new ArrayList<String>();

                if (dirs != null) {
                    for (File f : dirs) {
                        if (f != null) {
                            String filesPath = f.getAbsolutePath();
                            if (filesPath.contains("/Android/data")) {
                                String mainPath = filesPath.substring(0, filesPath.indexOf("/Android/data"));
                                mounts.add(mainPath);
                            }
                        }
                    }
                }
                if (mounts.size() > 1) {
                    storagePaths.clear();
                    storagePaths.addAll(mounts);
                } else {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        storagePaths.clear();
                        storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            } else {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    storagePaths.clear();
                    storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            }
        }

        // With no root found, a notice view in the host activity is shown. The method returns
        // before any list or search listener exists and before selectedFiles is created.
        if (storagePaths.isEmpty()){
            TextView notice = (TextView) getActivity().findViewById(R.id.textView1);
            notice.setVisibility(View.VISIBLE);
            return;
        }

        // Sorting decides which root opens first (index 0) and which number each spinner label
        // gets. The labels are the sdcard string plus 1, 2, … in sorted order.
        Collections.sort(storagePaths, String.CASE_INSENSITIVE_ORDER);
        String[] storageNames = new String[storagePaths.size()];
        for (int i = 0; i<storageNames.length; i++){
            storageNames[i] = getResources().getString(R.string.sdcard)
                    + " " + Integer.toString(i + 1);
        }
        // One root needs no chooser, so the spinner is hidden; with several, each label maps by
        // index to storagePaths.
        if (storageNames.length==1) storageSpinner.setVisibility(View.GONE);
        if (storageNames.length > 1){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, storageNames);
            storageSpinner.setAdapter(adapter);
            storageSpinner.setSelection(0);
            storageSpinner.setVisibility(View.VISIBLE);
        }

        filteredFiles = new ArrayList<File>();
        // A fresh list each time the activity is created, so an earlier selection is discarded.
        selectedFiles = new ArrayList<File>();

        File sdcard = new File(storagePaths.get(0));
        currentDir = new File(sdcard.getAbsolutePath());
        rootPath = sdcard.getAbsolutePath();
        // Directories and files are mixed together and sorted by full path. They share one parent,
        // so this is the same as sorting them by name.
        File[] files = sdcard.listFiles();
        ArrayList<String> temp = new ArrayList<String>();
        if(files!=null){
            for (File f : files){
                if (f.isDirectory()) {
                    temp.add(f.getAbsolutePath());
                } else if (f.isFile()){
                    temp.add(f.getAbsolutePath());
                }
            }
        }

        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        allFiles = new ArrayList<File>();
        for (String s : temp) {
            File f = new File(s);
            allFiles.add(f);
        }
        // The adapter gets its own copy of the listing, so it and allFiles are separate list
        // objects.
        fileAdapter = new FileItemAdapter(getActivity(), R.layout.custum_installed_app_list_layout, new ArrayList<File>(allFiles));

        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id) {

                File f = (File) adapter.getItemAtPosition(position);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

                // The tapped row's checkbox decides the case. An unchecked file is selected, a
                // directory is opened, and anything else (a checked file) is deselected.
                if (f.isFile() && !checkBox.isChecked()){
                    selectedFiles.add(f);
                    updateShareButton();
                    checkBox.setChecked(true);
                } else if (f.isDirectory()){
                    // Clearing the search fires afterTextChanged. With an empty keyword it reloads
                    // the adapter from allFiles, which still holds the old directory; the adapter
                    // is then cleared just below.
                    searchBox.setText("");
                    FileItemAdapter listAdapter = (FileItemAdapter) adapter.getAdapter();
                    currentDir = new File(f.getAbsolutePath());
                    listAdapter.clear();
                    filteredFiles.clear();
                    allFiles.clear();
                    File[] files = f.listFiles();
                    if (files!=null){
                        ArrayList<String> paths = new ArrayList<String>();

                        for (File ff : files){
                            // Keeps only regular files and directories.
                            if (ff.isFile() ||  ff.isDirectory() ){
                                paths.add(ff.getAbsolutePath());
                            }
                        }

                        Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
                        for (String s : paths) {
                            File nf = new File(s);
                            allFiles.add(nf);
                        }

                        listAdapter.addAll(allFiles);
                        listAdapter.notifyDataSetChanged();
                        try{
                            // Scrolls the new listing to the top, then pushes the list's last
                            // visible position for the up button to pop later.
                            listView.smoothScrollToPosition(0);
                            scrollPositions.add(listView.getLastVisiblePosition());

                        }catch (Exception e){
                            e.printStackTrace();

                        }


                    }
                    // The up button is shown in any subdirectory, even when its listing was null
                    // and the list stays empty.
                    parentButton.setVisibility(View.VISIBLE);

                } else{

                    try {
                        // File.equals compares paths, so removal works even if the File object
                        // came from a reload.
                        selectedFiles.remove(f);
                        checkBox.setChecked(false);
                        updateShareButton();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }

        });

        // A long press on a file asks the system for a viewer chosen by the MIME type of its
        // extension. A long press on a directory does nothing.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
					long id) {
                File f = (File) adapter.getItemAtPosition(position);

                if (f.isFile()){
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        String fileName = f.getName();
                        // For "photo.jpg", lastIndexOf gives 5, so this is 6 and the extension is
                        // "jpg". With no dot it is 0, and with a trailing dot ("a.") it equals the
                        // length; both fail the check and show the no-app toast.
                        int lastDotPosition = fileName.lastIndexOf('.') + 1;
                        if (lastDotPosition>0 && lastDotPosition<fileName.length()){
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring( lastDotPosition));

                            if (mime !=null){

                                Uri uri = Uri.fromFile(f);
                                i.setDataAndType(uri, mime);

                                try {
                                    // An ActivityNotFoundException or any other failure to start a
                                    // viewer is turned into the same toast.
                                    startActivity(i);
                                }catch (Exception e){
                                    Toast.makeText(getActivity(), R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                        }

                    }  catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Returning true consumes the long press, so the tap handler does not also toggle
                // or open the item.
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

            // Rebuilds the adapter from allFiles on every edit. For example "rep" matches
            // "Report.PDF", because name and keyword are both lower-cased. An empty box restores
            // the full listing.
            @Override
            public void afterTextChanged(Editable s) {
                filteredFiles.clear();
                // Locale.ROOT keeps case folding independent of the device language.
                String keyword = s.toString().toLowerCase(Locale.ROOT);
                if (keyword.length()>0){
                    for (File f : allFiles){
                        if ( f.getName().toLowerCase(Locale.ROOT).contains(keyword)){
                            filteredFiles.add(f);
                        }
                    }
                    fileAdapter.clear();
                    fileAdapter.addAll(filteredFiles);
                    fileAdapter.notifyDataSetChanged();

                    try{
                        listView.smoothScrollToPosition(0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                } else {
                    fileAdapter.clear();
                    fileAdapter.addAll(allFiles);
                    fileAdapter.notifyDataSetChanged();
                }


            }
        });

        // Choosing another root reloads that root's listing and resets navigation to its top. The
        // scrollPositions stack is left as it was.
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String selectedPath = storagePaths.get(i);
                filteredFiles.clear();
                searchBox.setText("");
                File sdcard = new File(selectedPath);
                currentDir = new File(sdcard.getAbsolutePath());
                rootPath = sdcard.getAbsolutePath();
                File[] files = sdcard.listFiles();
                ArrayList<String> temp = new ArrayList<String>();
                if(files!=null){
                    for (File f : files){
                        if (f.isDirectory()) {
                            temp.add(f.getAbsolutePath());
                        } else if (f.isFile()){
                            temp.add(f.getAbsolutePath());
                        }
                    }
                }

                Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
                allFiles.clear();
                for (String s : temp) {
                    File f = new File(s);
                    allFiles.add(f);
                }
                fileAdapter.clear();
                fileAdapter.addAll(allFiles);
                fileAdapter.notifyDataSetChanged();
                try{
                    listView.smoothScrollToPosition(0);


                }catch (Exception e){
                    e.printStackTrace();
                }
                // Back at a root there is nothing above to go to, so the up button is hidden.
                parentButton.setVisibility(View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.files, container, false);
        // The stack is created here, before any listener can push onto it.
        scrollPositions = new ArrayList<Integer>();
        storageSpinner = (Spinner) v.findViewById(R.id.spinner1);
        listView = (ListView) v.findViewById(R.id.listView1);
        searchBox = (EditText) v.findViewById(R.id.editText2);
        searchBox.clearFocus();
        parentButton = (ImageButton) v.findViewById(R.id.imageButton1);
        shareButton = (Button) v.findViewById(R.id.button1);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });

        // Goes up one level from currentDir and relists it. It depends on currentDir, fileAdapter
        // and allFiles, which onActivityCreated sets.
        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBox.setText("");
                File parentDir = currentDir.getParentFile();
                currentDir = new File(parentDir.getAbsolutePath());
                fileAdapter.clear();
                filteredFiles.clear();
                allFiles.clear();
                File[] files = parentDir.listFiles();
                if (files!=null){
                    ArrayList<String> paths = new ArrayList<String>();
                    // Unlike the other listings, every child is kept here, with no
                    // file-or-directory filter.
                    for (int i=0; i<files.length; i++){
                        paths.add(files[i].getAbsolutePath());
                    }

                    Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
                    for (String s : paths) {
                        File f = new File(s);
                        allFiles.add(f);
                    }


                    fileAdapter.addAll(allFiles);
                    fileAdapter.notifyDataSetChanged();


                    try{
                        // Pops the last saved position and scrolls to it; with an empty stack it
                        // scrolls to the top.
                        if(scrollPositions.size()>0){
                            listView.smoothScrollToPosition(scrollPositions.get(scrollPositions.size()-1));
                            scrollPositions.remove(scrollPositions.size()-1);
                        }else {
                            listView.smoothScrollToPosition(0);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    String absPath = parentDir.getAbsolutePath();
                    // Plain string comparison of absolute paths; reaching the chosen root hides
                    // the up button.
                    if (absPath.equals(rootPath)){
                        parentButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label whenever the fragment comes back to the foreground, so it matches
        // the current size of the shared selection.
        updateShareButton();
    }
}
