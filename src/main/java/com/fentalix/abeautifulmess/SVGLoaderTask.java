/*
 * Parses an SVG on a background thread and then, on the UI thread, puts the resulting drawable
 * into the target ImageView if that view is still alive. The view is held weakly so a pending task
 * does not keep it from being collected.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SVGLoaderTask extends AsyncTask<Integer, Void, Drawable> {
    
    private final WeakReference<ImageView> imageViewReference;
    private Context mContext;
    private Integer mData;
    
    public SVGLoaderTask(Context context, ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        mContext = context;
    }
    
    // Decode image in background.
    @Override
    protected Drawable doInBackground(Integer... params) {
        // Only the first argument is used. A resource id of 0, which getIdentifier returns for an
        // unknown name, selects the fixed asset file instead.
        mData = params[0];
        try {
            SVG svg;
            if (mData != 0) {
                SVGBuilder svgb = new SVGBuilder().readFromResource(mContext.getResources(), mData);
                svg = svgb.build();
            }
            else {
                SVGBuilder svgb = new SVGBuilder().readFromAsset(mContext.getAssets(), "borders_test.svg");
                svg = svgb.build();
            }
            return svg.getDrawable();
        } catch (SVGParseException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    // Once complete, see if ImageView is still around and set the drawable.
    @Override
    protected void onPostExecute(final Drawable result) {
        if (imageViewReference != null && result != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageDrawable(result);
            }
        }
    }

}
