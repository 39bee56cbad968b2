/*
 * Renders MediaEntry rows with a fixed icon, the name and a size line, and is shared by the audio,
 * video and image screens. The icon resource passed in picks the selection list that decides each
 * row's tick: AudioListFragment.selectedAudio, SelectedVideos.selected or
 * ImagesFragment.selectedItems. For images it also posts a ThumbnailLoader through the shared
 * handler for each row drawn.
 */
package quavero.appsshare;

import android.content.Context;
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
import java.util.List;

public class MediaItemAdapter  extends ArrayAdapter<MediaEntry>{
		Context context;
		int layoutResId;
		List<MediaEntry> items;
		int iconResId;
		Handler handler;
		
		public MediaItemAdapter(Context context, int layoutResourceId,
				List<MediaEntry> items,int iconResId,Handler handler) {
			super(context, layoutResourceId ,items);
			this.context = context;
			this.layoutResId=layoutResourceId;
			this.items=items;
			this.iconResId=iconResId;
			this.handler=handler;
			
		}
		/**
		 * Linear scan comparing paths, so each row costs one pass over the selection list.
		 */
		private boolean containsPath(ArrayList<MediaEntry> items,MediaEntry item){
			boolean found=false;
			for(MediaEntry otherItem:items){
				if(otherItem.path.equals(item.path)){
					found=true;
					break;
				}
			}
			return found;
		}
	

		
		
		/**
		 * Appends to the backing list that the superclass also reads; no change notification is
		 * sent here.
		 */
		public void addAll(Collection<? extends MediaEntry> collection) {
			items.addAll(collection);
		}
		
		
		
		@Override
		public View getView(final int position,View convertView, ViewGroup parent) {
			// Zero for a recycled row, 50 ms for a newly inflated one; the thumbnail runnable
			// reads the icon's width and height when it runs, not when it is posted.
			long delay=0;
			View row=convertView;
			
			
		    if (row!= null) {   
		    	CheckBox checkBox= (CheckBox) row.findViewById(R.id.checkBox1);
		    	checkBox.setChecked(false);
		    	TextView textView= (TextView) row.findViewById(R.id.textView1);
		    	textView.setText("");
		    } else {

		         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		         row=inflater.inflate(layoutResId, parent, false);
		         delay=50;
		    }   
		    

			ImageView iconImageView= (ImageView) row.findViewById(R.id.imageView1);
			
			iconImageView.setImageDrawable(context.getResources().getDrawable(iconResId));
		    TextView textView= (TextView) row.findViewById(R.id.textView1);
		     String text="";
		     
			if(items.get(position).size>=1048576){
				// Shown in MB to one decimal, for example 1,572,864 bytes shows 1.5 MB.
				double sizeInMB=Math.round(items.get(position).size*10.0/1048576L)/10.0;
				text= items.get(position).name+"\n"+context.getResources().getString(R.string.size)+":"+Double.toString(sizeInMB)+" MB";
			}
			// Integer division: 700,000 bytes shows 683 KB.
			if(items.get(position).size<1048576){
				long sizeInKB=items.get(position).size/1024L;
				text=items.get(position).name+"\n"+context.getResources().getString(R.string.size)+":" +Long.toString(sizeInKB)+" KB";
			}
		     textView.setText(text);
		     CheckBox checkBox= (CheckBox) row.findViewById(R.id.checkBox1);
		     // The icon resource doubles as the screen type; an icon matching none of the three
		     // branches leaves every row unticked.
		     if(iconResId==R.drawable.audio){				
				if(containsPath(AudioListFragment.selectedAudio,items.get(position))){
					checkBox.setChecked(true);
				}
		     }
			else if(iconResId==R.drawable.video){
				if(containsPath(SelectedVideos.selected,items.get(position))){
					checkBox.setChecked(true);
				}
			}
			else if(iconResId==R.drawable.image_default){
				if(containsPath(ImagesFragment.selectedItems,items.get(position))){
					checkBox.setChecked(true);
				}
				try{
					final String path=items.get(position).path;
					// Tags the icon view with the path of the entry it is showing.
					iconImageView.setTag(path);
					final long tempDelay=delay;
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							ThumbnailLoader loader=new ThumbnailLoader(handler,new ThumbnailHolder(iconImageView, iconImageView.getWidth(),iconImageView.getHeight(),path));
							loader.start();
						}
					}, tempDelay);
				}catch(Exception e){
				}
			}
			
			
			
			
			
			return row;
		}
	}
