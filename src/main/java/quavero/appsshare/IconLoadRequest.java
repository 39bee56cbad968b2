/*
 * Holds one icon load: the row view, the APK path, and the package manager and context to read it
 * with, plus an icon that starts null and a label that starts empty.
 */
package quavero.appsshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

public class IconLoadRequest {
	View view;
	String path;
	Drawable icon;
	Context context;
	PackageManager packageManager;
	String label;

	public IconLoadRequest(View view, String path,
			PackageManager packageManager, Context context) {
		super();

		this.view = view;
		this.path = path;
		this.icon = null;
		this.packageManager = packageManager;
		this.context = context;
		this.label="";

	}
}
