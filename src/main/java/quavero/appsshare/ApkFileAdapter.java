/*
 * Shows the APK files of one folder as list rows, each with a text label and an icon. getView
 * reuses or inflates a row, turns the file name into a display label, tags the row with the file's
 * absolute path and starts a PackageIconLoader for that row on the shared handler. The base
 * adapter is built on the same list that addAll appends to, and addAll does not notify observers
 * itself.
 */
package quavero.appsshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dev.funn.R;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class ApkFileAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResId;
	List<String> files;
	File directory;
	PackageManager packageManager;
	Handler handler;

	public ApkFileAdapter(Context context, int layoutResourceId,
			List<String> files, File directory, Handler handler) {
		super(context, layoutResourceId, files);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.files = files;
		this.directory = directory;
		this.packageManager = context.getPackageManager();
		this.handler = handler;
	}

	@Override
	public void addAll(Collection<? extends String> collection) {
		files.addAll(collection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row still shows the previous file's text, color and icon, so they are reset
		// before this position is filled in.
		if (row != null) {
			TextView textView = (TextView) row.findViewById(R.id.textView1);
			textView.setText("");
			textView.setTextColor(Color.BLACK);
			ImageView imageView = (ImageView) row.findViewById(R.id.imageView1);
			imageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.apk));
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, parent, false);

		}
		try {
			File f = new File(directory, files.get(position));
			String path = f.getAbsolutePath();
			String name = files.get(position);
			// A name without ".apk" makes lastIndexOf return -1, so substring throws; the outer
			// catch logs it and the row is returned without a new label.
			name = name.substring(0, name.lastIndexOf(".apk"));
			// file names are "<label>_<version>.apk"; show the version on its own line
			int underscoreIndex = name.lastIndexOf('_');
			if (underscoreIndex >= 0) {
				try {
					String version = name.substring(underscoreIndex + 1);
					// Only a numeric suffix counts as a version. "Maps_2.1" becomes "Maps" plus a
					// version line with "2.1", while "My_App" and "Maps_1.2.3" fail parseDouble
					// and stay whole.
					Double.parseDouble(version);
					name = name.substring(0, underscoreIndex)
							+ "\n"
							+ context.getResources()
									.getString(R.string.version)
							+ ": "
							+ version;
				} catch (Exception e) {

				}

			}
			((TextView) row.findViewById(R.id.textView1)).setText(name);
			// The row carries the same path as the request, and it is tagged before the loader
			// starts.
			row.setTag(path);
			PackageIconLoader iconLoader = new PackageIconLoader(handler,
					new IconLoadRequest(row, path, packageManager, context));
			iconLoader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

}
