/*
 * Serves the given fragments to a pager in list order and names the tabs from string resources.
 */
package quavero.appsshare;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dev.funn.R;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held as given; getCount and getItem read it directly.
     */
    List<Fragment> fragments;
    Context context;


    public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }



    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public CharSequence getPageTitle(int position) {


        CharSequence s;
        // Titles go by position alone: 0 apps, 1 music, 2 videos, 3 images, and any other
        // position, 4 or beyond, files. They do not look at which fragment sits at that position.
        if(position==0){
            s = context.getResources().getString(R.string.apps);
        }
        else if(position==1){
            s = context.getResources().getString(R.string.music);
        }

        else if(position==2){
            s = context.getResources().getString(R.string.videos);
        }

        else if(position==3) {
            s = context.getResources().getString(R.string.images);
        }
        else{
            s = context.getResources().getString(R.string.files);
        }
        return s;
    }
}
