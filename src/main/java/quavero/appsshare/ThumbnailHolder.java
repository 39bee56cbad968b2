package quavero.appsshare;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Groups an image view with a target width, height and file path, and a bitmap that starts null.
 */
public class ThumbnailHolder {
	int width;
	int height;
	String path;
	Bitmap bitmap;
	ImageView imageView;

	public ThumbnailHolder(ImageView imageView, int width, int height,
			String path) {
		super();
		this.width = width;
		this.height = height;
		this.path = path;
		this.bitmap = null;
		this.imageView = imageView;
	}
}
