/*
 * Backs a checkable list of installed apps: each row shows the icon, label and version of the
 * package at its position, with the box ticked when that package is selected. Every bind rebuilds
 * the row from packageNames and selectedPackages, so callers change those lists and then ask the
 * list to redraw.
 */
package quavero.appsshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

/**
 * Rows are keyed by package name. Icon, label and version are looked up from PackageManager on
 * every bind. A row is ticked when its name is in selectedPackages, the list handed in and kept
 * by reference.
 */
public class AppListAdapter extends ArrayAdapter<String> {
    Context context;
    int layoutId;
    PackageManager packageManager;
    List<String> packageNames;
    List<String> selectedPackages;

    /**
     * packageNames is the same list handed to ArrayAdapter, so edits to it and the adapter's own
     * items are one and the same.
     */
    public AppListAdapter(Context context, int layoutId, List<String> packageNames, ArrayList<String> selectedPackages) {
        super(context, layoutId, packageNames);
        this.packageNames = packageNames;
        this.context = context;
        this.layoutId = layoutId;
        packageManager = context.getPackageManager();
        this.selectedPackages = selectedPackages;
    }


    /**
     * Appends straight to the shared packageNames list without notifying; callers must call
     * notifyDataSetChanged for the new rows to appear.
     */
    @Override
    public void addAll(Collection<? extends String> collection) {
        packageNames.addAll(collection);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, parent, false);
        } else {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
            checkBox.setChecked(false);

            TextView textView = (TextView) view.findViewById(R.id.textView1);
            textView.setText("");
            textView.setTextColor(Color.BLACK);
        }

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageNames.get(position), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(packageNames.get(position), 0);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            imageView.setImageDrawable(info.loadIcon(packageManager));

            TextView textView1 = (TextView) view.findViewById(R.id.textView1);
            // The label goes on the first line, then the localized version word, a colon and
            // versionName, e.g. label, newline, word + ": 2.1".
            String s = info.loadLabel(packageManager).toString() + "\n"
                    + context.getResources().getString(R.string.version) + ": "
                    + packageInfo.versionName;
            textView1.setText(s);


            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

            if (selectedPackages.contains(packageNames.get(position))) {
                checkBox.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }


}
