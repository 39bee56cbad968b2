/*
 * Array adapter for media rows, shared by audio, video and image lists. Each row shows a default
 * icon, the name over a size line, and a checkbox ticked when the entry's path is in the selected
 * list. The icon resource the caller passes also picks the row kind. For image rows, getView
 * schedules a ThumbnailLoader on handler.
 */
package quavero.appsshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dev.funn.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MediaListAdapter extends ArrayAdapter<MediaEntry> {
	
	Context context;
	int layoutResId;
	List<MediaEntry>items;
	int iconResId;
	Handler handler;
	volatile ArrayList<MediaEntry>selectedItems;
	
	public MediaListAdapter(Context context, int resource,List<MediaEntry> objects,int iconId,
			Handler handler,ArrayList<MediaEntry>selected) {
		super(context, resource, objects);
		this.context=context;
		this.layoutResId=resource;
		// items is the same list the base class was given, so the inherited clear() empties it as
		// well.
		items=objects;
		iconResId=iconId;
		this.handler=handler;
		selectedItems=selected;
	}
	
	/**
	 * Matches by path, so an entry from a different query for the same file still counts as
	 * selected.
	 */
	private boolean containsItem(ArrayList<MediaEntry>list,MediaEntry entry)
	{
		Iterator<MediaEntry>iterator=list.iterator();
		while(iterator.hasNext())
		{
			MediaEntry file=iterator.next();
			if(file.path.equals(entry.path))
			return true;
		}
		return false;
	}

	@Override
	public void addAll(Collection<? extends MediaEntry> collection) {
		items.addAll(collection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		long delay=0;
		// Recycled rows are reset first so the previous row's tick and text do not show through.
		if(convertView!=null)
		{
			CheckBox checkBox=(CheckBox) convertView.findViewById(R.id.checkBox1);
			checkBox.setChecked(false);
			TextView textView=(TextView) convertView.findViewById(R.id.textView1);
			textView.setText("");
			view=convertView;
		}
		else
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(layoutResId,parent,false);
			// Fresh rows wait 50 ms before their thumbnail load, while recycled rows start it at
			// once.
			delay=50;
		}
		ImageView imageView=(ImageView) view.findViewById(R.id.imageView1);
		Drawable defaultDrawable=context.getResources().getDrawable(iconResId);
		imageView.setImageDrawable(defaultDrawable);
		TextView textView=(TextView) view.findViewById(R.id.textView1);
		
		String nameSize="";
		if(items.get(position).size>=1048576)
		{
			// Shown in MB to one decimal, so 1,572,864 bytes shows as "1.5 MB".
			double size=Math.round(items.get(position).size*10.0/1048576)/10.0;
			nameSize=items.get(position).name+"\n"+context.getResources().getString(R.string.size)+":"+Double.toString(size)+" MB";	
		}
		if(items.get(position).size<1048576)
		{
			// Below 1 MiB the size is whole KB by integer division, so 5,000 bytes shows as 4 KB.
			long size=items.get(position).size/1024;
			nameSize=items.get(position).name+"\n"+context.getResources().getString(R.string.size)+":"+Long.toString(size)+" KB";	
		}
		textView.setText(nameSize);
		
		CheckBox checkBox=(CheckBox) view.findViewById(R.id.checkBox1);
		if(iconResId==R.drawable.audio)
		{
			if(containsItem(selectedItems,items.get(position)))
			{
				checkBox.setChecked(true);
			}
		}
		
		if(iconResId==R.drawable.video)
		{
			if(containsItem(selectedItems,items.get(position)))
			{
				checkBox.setChecked(true);
			}
		}
		
		if(iconResId==R.drawable.image_default){
			if(containsItem(selectedItems,items.get(position)))
			{
				checkBox.setChecked(true);
			}
			
			try
			{
			String path=items.get(position).path;
			// The tag records the path this view was last bound to. Width and height are read when
			// the delayed runnable runs, not when getView returns.
			imageView.setTag(path);
			Runnable runnable=new Runnable(){
				@Override
				public void run() {
					ThumbnailLoader loader=new ThumbnailLoader(handler,new ThumbnailHolder(imageView,
							imageView.getWidth(),imageView.getHeight(),path));
					loader.start();
				}};
			handler.postDelayed(runnable, delay);
			}
			catch(Exception e)
			{
				
			}
		}
		return view;
	}
	
	

}
