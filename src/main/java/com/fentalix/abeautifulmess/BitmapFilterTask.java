/*
 * Applies the filter named by the first execute argument to mBitmap in doInBackground. Back on the
 * UI thread, it copies the filter's output over mBitmap's pixels from the top-left corner, so
 * callers keep using the Bitmap object they passed in.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

/**
 * Runs a named filter over a bitmap off the UI thread and draws the result back into that same
 * bitmap.
 */
public class BitmapFilterTask extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    private Bitmap mBitmap;

    public BitmapFilterTask(Context context, Bitmap bitmap) {
        mContext = context;
        mBitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return Filter.getFilterOfType(params[0], mContext, mBitmap).getImage();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // When the filter hands back null or mBitmap itself, nothing is drawn. Drawing through a
        // Canvas on mBitmap needs mBitmap to be mutable.
        if (result != null && result != mBitmap) {
            new Canvas(mBitmap).drawBitmap(result, 0, 0, null);
        }
    }
}
