/*
 * Keeps a weak reference to the task that last loaded its image, so an adapter recycling the view
 * can cancel that task without the view keeping it alive.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * GridImageView class.  An ImageView that keeps a reference to the task loading its image.
 */
public class GridImageView extends ImageView {

    private WeakReference<AsyncTask> mLoader;

    public GridImageView(Context context) {
        super(context);
    }

    public void setLoader(AsyncTask loader) {
        this.mLoader = new WeakReference<AsyncTask>(loader);
    }

    public boolean cancelLoader() {
        if (this.mLoader != null) {
            final AsyncTask loader = this.mLoader.get();
            if (loader != null) {
                // cancel(false) lets work already running finish, but AsyncTask then skips
                // onPostExecute.
                return loader.cancel(false);
            }
        }

        return false;
    }
}
