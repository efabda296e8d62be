/*
 * Decodes the drawable resource whose id is the first execute argument in two passes. The first
 * pass reads only its bounds, and the second decodes at the sample size
 * EditableImageView.calculateInSampleSize picks for the size given to setImageSize. The result
 * reaches the ImageView only if that view has not been collected and decoding returned a bitmap.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the UI thread, sampled down to about the requested size, and
 * sets it on the view if the view is still around.
 */
public class BitmapLoaderTask extends AsyncTask<Integer, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep the view, and through it the screen, alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private Context mContext;
    private int mWidth;
    private int mHeight;

    public BitmapLoaderTask(Context context, ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        mContext = context;
    }

    /**
     * Must be called before execute, otherwise both sizes are still 0 when the sample size is
     * computed.
     */
    public void setImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and the
        // call returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), params[0], options);
        options.inSampleSize = EditableImageView.calculateInSampleSize(options, mWidth, mHeight);
        // Must be cleared before the second decode, or that decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(mContext.getResources(), params[0], options);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null && result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
