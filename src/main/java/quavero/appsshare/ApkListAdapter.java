/*
 * Fills a list of installed packages, one row per package name, with the app's icon, its label and
 * version, and a checkbox. The constructor scans a folder named after this app in external storage
 * once, through loadApkFiles, and keeps its .apk names in apkFiles. getView then builds
 * label_version.apk for each row and turns the text green when that name is among them. Checkbox
 * state comes from InstalledAppsFragment.selectedPackages, matched by package name.
 */
package quavero.appsshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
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
import java.util.List;

public class ApkListAdapter extends ArrayAdapter<String> {

    /**
     * Package names, the same list handed to the superclass, so adding to it through addAll
     * changes the rows the superclass reports.
     */
    List<String> items;
    Context context;
    int layoutResId;
    PackageManager packageManager;
    /**
     * Backup names in name_version.apk form where the version could be read; getView matches rows
     * against them by exact string.
     */
    ArrayList<String> apkFiles;

    public ApkListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        this.items = objects;
        this.context = context;
        layoutResId = resource;
        packageManager = context.getPackageManager();
        apkFiles = new ArrayList<>();
        loadApkFiles();


    }


    /**
     * Rebuilds apkFiles from the backup folder. A name without "_" is parsed as an archive and
     * gets its version appended, so Foo.apk at version 1.2 is listed as Foo_1.2.apk; only the list
     * entry changes, and the file keeps its name. Names already holding "_", archives that fail to
     * parse, and any exception keep the name as found. A missing or unreadable folder makes list()
     * return null and leaves apkFiles empty.
     */
    protected void loadApkFiles(){
        apkFiles.clear();
        File backupDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name));
        String[] apks = backupDir.list();
        String apkPath = null;
        PackageInfo packageInfo;
        if(apks!=null){
            for(int i=0; i<apks.length; i++){
                if(apks[i].endsWith(".apk")){
                    // check if its of the version and add _version if not
                    if(!apks[i].contains("_")){
                        try {
                            apkPath = new File(backupDir, apks[i]).getAbsolutePath();
                            packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
                            if(packageInfo!=null) { // otherwise just left name as is
                                packageInfo.applicationInfo.sourceDir = apkPath;
                                packageInfo.applicationInfo.publicSourceDir = apkPath;
                                String version = packageInfo.versionName;
                                apks[i] = apks[i].substring(0, apks[i].lastIndexOf(".apk")) + "_" + version + ".apk";
                            }

                        }
                        catch (Exception e) {


                        }
                    }
                    apkFiles.add(apks[i]);
                }
            }
        }

    }

    @Override
    public void addAll(Collection<? extends String> collection) {
        items.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reset first, because the steps below set the check and the green
        // colour only when they apply, and the row would otherwise keep the previous row's state.
        if(convertView != null){
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
            checkBox.setChecked(false);
            TextView textView = (TextView)convertView.findViewById(R.id.textView1);
            textView.setText("");
            textView.setTextColor(Color.BLACK);

        }
        else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        try {
            // Both lookups throw for a package that is not installed; the catch then leaves the
            // row in its reset or freshly inflated state.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    items.get(position), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(items.get(position), 0);
            Drawable icon = applicationInfo.loadIcon(packageManager);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            imageView.setImageDrawable(icon);

            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            String versionName = packageInfo.versionName;
            String label = applicationInfo.loadLabel(packageManager).toString();
            textView.setText(label + "\n" + context.getResources().getString(R.string.version) + ": " + versionName);
            // For label Notes at version 2.0 this gives Notes_2.0.apk, which must equal an
            // apkFiles entry exactly.
            String apkNameVer = label + "_" + versionName + ".apk";
            if (apkFiles.contains(apkNameVer)) {
                textView.setTextColor(Color.rgb(15,130,15));
            }
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

            // Selection is read from the static list in InstalledAppsFragment, which holds package
            // names.
            if(InstalledAppsFragment.selectedPackages.contains(items.get(position))){
                checkBox.setChecked(true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }


        return convertView;
    }
}
