/*
 * Reads the path and orientation from the PhotoData passed to execute. It decodes the file at the
 * sample size EditableImageView.calculateInSampleSize picks for the size from setImageSize, and
 * rotates it when the orientation is not 0. On the UI thread it delivers the bitmap to the
 * ImageView if that view still exists.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a device photo off the UI thread, sampled to the cell size and turned by its
 * orientation, and sets it on the view if the view is still around.
 */
public class PhotoLoaderTask extends AsyncTask<PhotoData, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private Context mContext;
    private int mWidth;
    private int mHeight;

    public PhotoLoaderTask(Context context, ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        mContext = context;
    }

    /**
     * Call before execute; both sizes are 0 until then.
     */
    public void setImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(PhotoData... params) {
        String path = params[0].getPhoto();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it fills outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = EditableImageView.calculateInSampleSize(options, mWidth, mHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // An unreadable file gives null, which is passed on and ignored in onPostExecute.
        // Orientation 0 skips the extra rotated copy.
        if (bitmap == null || params[0].getOrientation() == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        // postRotate turns clockwise by the given degrees; at 90, a decoded 400 by 300 bitmap
        // comes out 300 by 400.
        m.postRotate(params[0].getOrientation());
        // Filtering is on, so pixels are smoothed when the angle is not a multiple of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null && result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
