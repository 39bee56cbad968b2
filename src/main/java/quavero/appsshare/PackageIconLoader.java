/*
 * Reads an archive file's package metadata on a worker thread, loads its icon and a label that
 * joins the app name and its version line, and stores both on the shared IconLoadRequest. It then
 * posts a Runnable to the given handler's thread, which writes them into the request's row view
 * only if that view's tag still equals the archive path. If the archive cannot be parsed, nothing
 * is posted and the row is left as it is.
 */
package quavero.appsshare;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dev.funn.R;

public class PackageIconLoader extends  Thread{
    Handler handler;
    IconLoadRequest item;
    public PackageIconLoader(Handler handler, IconLoadRequest item) {
        this.handler=handler;
        this.item=item;
    }

    @Override
    public void run() {

        String packageFilePath = item.path;
        PackageManager pm = item.packageManager;
        final PackageInfo info = pm.getPackageArchiveInfo(packageFilePath, 0);
        if (info != null) {
            final ApplicationInfo appInfo = info.applicationInfo;
            // loadIcon and loadLabel read resources through these paths, so both must point at the
            // archive file itself rather than at an installed copy.
            appInfo.sourceDir=packageFilePath;
            appInfo.publicSourceDir=packageFilePath;



            item.icon = appInfo.loadIcon(pm);
            String version=info.versionName;
            // Example: label "Notes" with versionName "2.1" gives "Notes", a line break, then the
            // version string resource followed by ": 2.1".
            item.label = appInfo.loadLabel(pm).toString()+"\n"+item.context.getResources().getString(R.string.version) + ": " + version;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // check if the view is still need this image
                    String tag = (String) item.view.getTag();
                    // Calling equals on item.path means a null tag simply fails the check instead
                    // of throwing.
                    if(item.path.equals(tag)) {
                        View view=item.view;
                        try { // a view without the expected children must not crash
                            ImageView appIcon = (ImageView) view.findViewById(R.id.imageView1);
                            if (item.icon != null) appIcon.setImageDrawable(item.icon);
                            TextView appText=(TextView)view.findViewById(R.id.textView1);
                            if(item.label != null && !item.label.isEmpty()) appText.setText(item.label);
                        }catch(Exception e){

                        }


                    }
                }
            });
        }

        }
    }
