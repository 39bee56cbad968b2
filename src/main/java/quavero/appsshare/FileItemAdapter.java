/*
 * Renders rows for a list of File objects: a folder icon with a bare name for directories, and for
 * files an icon chosen by extension, the name with a size line, and a checkbox that is ticked when
 * the file is in FileBrowserFragment.selectedFiles. Rows are reused, so every view is reset before
 * it is filled.
 */
package quavero.appsshare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dev.funn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FileItemAdapter extends ArrayAdapter<File>{
	Context context;
	int layoutResId;
	/**
	 * The same list handed to the superclass, so get(position) here matches the adapter's count.
	 */
	ArrayList<File> files;
	public FileItemAdapter(Context context, int layoutResId,
			ArrayList<File> files) {
		super(context, layoutResId,files);
		this.context=context;
		this.layoutResId=layoutResId;
		this.files=files;
	}
	
	
	@Override
	public void addAll(Collection<? extends File> collection) {
		// Appends straight to the backing list; no change notification is sent here, so the caller
		// triggers the redraw.
		files.addAll(collection);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row=convertView;
		
		
	    // A recycled row keeps the previous file's text until it is reset.
	    if (row!= null) {   
	    	TextView textView= (TextView) row.findViewById(R.id.textView1);
	    	textView.setText("");
	    	
	    } else {

	         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	         row=inflater.inflate(layoutResId, parent, false);
	    }   
	    
	    
		ImageView iconImageView= (ImageView) row.findViewById(R.id.imageView1);
		// Black placeholder, replaced below for files and directories; a path that is neither
		// keeps it.
		iconImageView.setImageDrawable(new ColorDrawable(Color.BLACK));
		CheckBox checkBox= (CheckBox) row.findViewById(R.id.checkBox1);
		// Unticked first, because a recycled row may carry the previous file's tick.
		checkBox.setChecked(false);
		String text = files.get(position).getName();
		if(files.get(position).isFile()){
			checkBox.setVisibility(View.VISIBLE);
			// Suffix tests are case-sensitive and the first match wins, so "report.PDF" falls
			// through to the generic file icon.
			if(text.endsWith(".pdf")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_file));
			}else if(text.endsWith(".xml")	||	text.endsWith(".rtf")||text.endsWith(".xls")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.doc2_file));
			}else if(text.endsWith(".txt")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.text_file));
			}else if(text.endsWith(".doc")||text.endsWith(".docx")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.docw_file));
			}else if(text.endsWith(".apk")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.apk));
			}else if(text.endsWith(".html")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.html_file));
			}
			else if(text.endsWith(".jpg")||text.endsWith(".png")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.image_default));
			}
			else if(text.endsWith(".mp4")||text.endsWith(".3gp")||text.endsWith(".avi")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.video));
			}
			else if(text.endsWith(".mp3")||text.endsWith(".amr")||text.endsWith(".wav")||text.endsWith(".ogg")){
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.audio));
			}
			else{
				iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.file_image));
			}
			// 1048576 bytes is 1 MB here; at exactly 1048576 bytes the row shows 1.0 MB, and the
			// second test below is then false.
			if(files.get(position).length()>=1048576){
				// Shown in MB to one decimal: 2,621,440 bytes shows 2.5 MB.
				text=text+"\n"+Double.toString(Math.round(files.get(position).length()*10.0/1048576)/10.0)+" MB";
			}
			if(files.get(position).length()<1048576){
				// Integer division: 1,500 bytes shows 1 KB, and anything under 1,024 bytes shows 0
				// KB.
				text=text+"\n"+Long.toString(files.get(position).length()/1024)+" KB";
			}
			// The check uses File equality, which compares paths, not file contents.
			if(FileBrowserFragment.selectedFiles.contains(files.get(position))){
				checkBox.setChecked(true);
			}
			
		}
		// Directories get no size line and no checkbox, so they cannot be ticked.
		if(files.get(position).isDirectory()){
			iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
			checkBox.setVisibility(View.GONE);
		}
		TextView fileNameTextView=(TextView) row.findViewById(R.id.textView1);
		fileNameTextView.setText(text);
		
	    return row;
	}
}
