/*
 * Decodes one image file into a reduced bitmap on its own thread, turns it upright from its EXIF
 * orientation and posts it to an ImageView through the given handler. The request holds the path,
 * the target size and the view, and receives the bitmap. The view's tag is read as the path the
 * view currently wants, and a mismatch stops the work before each decode and before the image is
 * set.
 */
package quavero.appsshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import java.io.File;

public class ThumbnailLoader  extends Thread{

    Handler handler;
    ThumbnailHolder request;

    public ThumbnailLoader(Handler handler, ThumbnailHolder request) {
        super();
        this.handler = handler;
        this.request = request;

    }

    /**
     * Picks the largest power of two that keeps both halved dimensions above the request. For
     * 4000x3000 with a 200x200 request, the halves 2000 and 1500 allow 2, 4 and 8; then 250 and
     * 187 stop it at 8, decoding to 500x375, still no smaller than asked. An image already within
     * the request gives 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {


        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    @Override
    public void run() {

        try {
            if (request.imageView != null) {
                // A row reused for another path has changed its tag, so the stale request ends
                // here; a null tag does not stop it.
                String tag = (String) request.imageView.getTag();
                if (tag != null) {
                    if (!request.path.equals(tag)) {
                        return;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options and returns no pixels, so
        // calculateInSampleSize has sizes to work from.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(request.path, options);


        options.inSampleSize = calculateInSampleSize(
                options, request.width,request.height);


        options.inJustDecodeBounds = false;
        try {
            if (request.imageView != null) {
                String tag = (String) request.imageView.getTag();
                if (tag != null) {
                    if (!request.path.equals(tag)) {
                        return;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bitmap = BitmapFactory.decodeFile(request.path, options);



        // get orientation
        try{
            File file = new File(request.path);
            ExifInterface exif = new ExifInterface(file.getCanonicalPath());

            // Only the 90, 180 and 270 degree rotations are applied; other values leave the bitmap
            // as decoded. A failed EXIF read, or a null bitmap under a rotation tag, ends in the
            // catch with the bitmap unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                Matrix matrix = new Matrix();
                matrix.postRotate(180);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                Matrix matrix = new Matrix();
                matrix.postRotate(270);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        request.bitmap = bitmap;

        try{
        // Setting the image has to happen on the handler's thread, so the result is posted there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tagString = request.imageView == null ? null :
                        (String) request.imageView.getTag();
                // The tag is checked a last time on the handler thread, so a recycled row never
                // shows another file's image; as above, a null tag lets it through.
                if(request.bitmap != null &&
                        request.imageView != null &&
                        (tagString == null || request.path.equals(tagString))) {

                    request.imageView.setImageBitmap(request.bitmap);
                }
            }
        });
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
