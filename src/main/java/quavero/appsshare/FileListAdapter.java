/*
 * Shows a list of File entries as cards, each with a type icon, the name (plus a size line for
 * files) and a selection check box. The files list and the selection list come from the caller and
 * are changed in place, so both are shared with it and with the browser fragment. Tapping a file
 * asks another app to open it through an ACTION_VIEW intent whose MIME type comes from the
 * extension. Tapping a directory replaces the shared lists with that directory's sorted contents.
 * Check box changes are reported to the browser's addSelected and removeSelected.
 */
package quavero.appsshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.funn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileListAdapter extends RecyclerView.Adapter {
    Context context;

    ArrayList<File> files;
    volatile ArrayList<File> selectedFiles;

    DocumentsTabFragment browser;

    RecyclerView recyclerView;

    /**
     * Zero means "not captured yet": the first ACTION_DOWN stores the card's elevation here, and
     * up or cancel restores it. One field serves every card, so all cards are assumed to share the
     * same resting elevation.
     */
    float defaultElevation = 0;

    public FileListAdapter(Context context, ArrayList<File> files, ArrayList<File> selectedFiles, DocumentsTabFragment browser, RecyclerView recyclerView) {
        this.context = context;
        this.files = files;
        this.selectedFiles = selectedFiles;
        this.recyclerView = recyclerView;
        this.browser = browser;

    }


    /**
     * Every row uses the same card layout; viewType is not used.
     */
    public FileViewHolder createCardHolder(ViewGroup parent, final int viewType) {
        final CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_custum_card_view, parent, false);
        return new FileViewHolder(cardView);
    }

    /**
     * Only empties the backing list; the caller must notify the adapter afterwards so the view
     * matches getItemCount.
     */
    public void clearFiles() {
        files.clear();
    }

    public void bindFileView(final FileViewHolder holder, final int position) {

        final CardView cardView = holder.cardView;

        // The listeners below capture this file and position, so each rebind of a recycled holder
        // replaces them.
        final File file = files.get(position);

        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (defaultElevation == 0)
                            defaultElevation = cardView.getCardElevation();
                        cardView.setCardElevation(0);

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        cardView.setCardElevation(defaultElevation);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        cardView.setCardElevation(defaultElevation);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener on the same
                // layout still fires.
                return false;
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (file.isFile()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        String fileName = file.getName();
                        String extension = "";

                        // Takes the text after the last dot: "report.tar.gz" gives i = 10 and
                        // extension "gz"; "README" gives i = -1, and "name." puts i + 1 at the
                        // length, so both keep an empty extension.
                        int i = fileName.lastIndexOf('.');
                        if (i + 1 > 0 && i + 1 < fileName.length())
                            extension = fileName.substring(i + 1);

                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        // With no known MIME type, or no app that accepts the intent
                        // (startActivity throws), the user gets the same toast.
                        if (mimeType != null) {
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (file.isDirectory()) {
                    // The search box is reset, and the browser's current directory moved, before
                    // the lists are rebuilt so they describe the new directory.
                    browser.searchBox.setText("");
                    browser.currentDir = new File(file.getAbsolutePath());
                    files.clear();
                    browser.filteredFiles.clear();
                    browser.allFiles.clear();

                    // listFiles returns null when the directory cannot be read; the lists then
                    // stay empty and the view is refreshed to show nothing.
                    final File[] listOfFile = file.listFiles();

                    if (listOfFile != null) {
                        ArrayList<String> listOfName = new ArrayList<>();

                        for (File file : listOfFile)
                            listOfName.add(file.getAbsolutePath());

                        // Sorting the absolute paths case-insensitively orders entries by name,
                        // since all share one parent: "b.txt" and "A.txt" become "A.txt", "b.txt".
                        Collections.sort(listOfName, String.CASE_INSENSITIVE_ORDER);

                        for (String s : listOfName) {
                            File f = new File(s);
                            browser.allFiles.add(f);
                        }

                        // filteredFiles stays empty here; only allFiles and the adapter's list
                        // receive the new entries.
                        files.addAll(browser.allFiles);

                        notifyDataSetChanged();

                        try {
                            // The tapped entry's position is pushed onto the browser's stack
                            // before the view jumps to the top of the new listing.
                            browser.scrollPositions.add(position);
                            recyclerView.scrollToPosition(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        notifyDataSetChanged();
                    }

                    browser.upButton.setVisibility(View.VISIBLE);

                }
            }
        });

        //Detach the listener so that setting the initial state does not trigger it
        holder.checkBox.setOnCheckedChangeListener(null);

        // contains compares with File.equals, so a selected file is recognised by its path even if
        // it is a different File object.
        if (selectedFiles.contains(file)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        //Keep the selection list and the browser in sync with the check box's state
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // The duplicate check keeps selectedFiles free of repeats and calls
                    // browser.addSelected only for a newly added file.
                    if (!selectedFiles.contains(file)) {
                        selectedFiles.add(file);
                        try {
                            browser.addSelected(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // remove returns true only when the file was in the list, so the browser
                        // is told only about files that were actually selected.
                        if (selectedFiles.remove(file)) {
                            browser.removeSelected(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        String name = file.getName();

        // A transparent drawable is set first so a recycled row never keeps an old icon; an entry
        // that is neither a file nor a directory stays blank.
        holder.photoView.setImageDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

        if (file.isFile()) {

            // The suffix checks are case-sensitive: "PHOTO.JPG" gets the generic file icon. Names
            // matching none of them also get that icon.
            if (name.endsWith(".pdf")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_file));
            } else if (name.endsWith(".xml") || name.endsWith(".rtf") ||
                    name.endsWith(".xls")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.doc2_file));
            } else if (name.endsWith(".txt")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
            } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.docw_file));
            } else if (name.endsWith(".apk")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.apk));
            } else if (name.endsWith(".html")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.html_file));
            } else if (name.endsWith(".jpg") || name.endsWith(".png")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.image_default));
            } else if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".avi")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.video));
            } else if (name.endsWith(".mp3") || name.endsWith(".amr") || name.endsWith(".wav") || name.endsWith(".ogg")) {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.audio));
            } else {
                holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.file_image));
            }

            // Sizes of 1 MiB or more show one decimal: 1572864 bytes gives 15.0 tenths, rounded to
            // 15, then 1.5 MB.
            if (files.get(position).length() >= 1024 * 1024)
                name += "\n" + Double.toString(Math.round(files.get(position).length() * 10.0 / (1024 * 1024)) / 10.0) + " MB";

            // Smaller sizes show whole KB, truncated: 1500 bytes shows "1 KB" and 500 bytes "0
            // KB". The two conditions are complementary, so exactly one size line is added.
            if (files.get(position).length() < 1024 * 1024)
                name += "\n" + Long.toString(files.get(position).length() / 1024) + " KB";
        }

        // Directories get the folder icon and no size line.
        if (file.isDirectory()) {
            holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
        }

        holder.detailsText.setText(name);


    }

    /**
     * Holds the views looked up once by id in the inflated card, so binding does not search the
     * layout again.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView detailsText;
        ImageView photoView;
        CheckBox checkBox;
        LinearLayout layout;

        public FileViewHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;
            this.layout = (LinearLayout) cardView.findViewById(R.id.lay_out);
            this.checkBox = (CheckBox) cardView.findViewById(R.id.checkBox);
            this.detailsText = (TextView) cardView.findViewById(R.id.details_textview);
            // Starts blank; bindFileView always sets the real text.
            detailsText.setText("");
            photoView = (ImageView) cardView.findViewById(R.id.photo_imageView);

        }
    }

    /**
     * Like clearFiles, it does not notify the adapter; the caller must do so.
     */
    public void addFiles(Collection<? extends File> collection) {
        files.addAll(collection);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FileViewHolder instances.
        this.bindFileView((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }
}
