/*
 * Renders one named filter over a bitmap on a background thread and delivers the result on the UI
 * thread to the target the constructor chose. The Filter-and-ImageView constructor serves list
 * previews: the result's image is cached into the Filter, and the ImageView gets it only while it
 * is still tagged with that same Filter. The EditableImageView constructor wraps the result in a
 * DoodleLayer and hands it, with the filter's name, to the editor. Targets are held weakly, so a
 * target already collected when the work finishes is skipped.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class FilterLoaderTask extends AsyncTask<FilterLoaderTask.FilterInput, Void, Filter> {

    private WeakReference<Filter> filterReference = null;
    private WeakReference<ImageView> imageReference = null;
    private WeakReference<EditableImageView> mEditableImageReference = null;
    private Context mContext;
    
    public FilterLoaderTask(Context context, EditableImageView eiv){
    	this.mEditableImageReference = new WeakReference<EditableImageView>(eiv);
    	this.mContext = context;
    }
    
    public FilterLoaderTask(Context context, Filter filter, ImageView imageView) {
        this.filterReference = new WeakReference<Filter>(filter);
        this.imageReference = new WeakReference<ImageView>(imageView);
        this.mContext = context;
    }

    @Override
    protected Filter doInBackground(FilterInput... params) {

        // Only the first input is used; any further FilterInput arguments to execute are ignored.
        FilterInput fi = params[0];
    	
        return Filter.getFilterOfType(fi.getFilterType(), mContext, fi.getBitmap());
    }

    @Override
    protected void onPostExecute(Filter result) {
        if (filterReference != null && result != null) {
            final Filter filter = filterReference.get();
            if (filter != null) {
                filter.setImage(result.getImage());
            }
        }
        
        if (imageReference != null && result != null) {
        	final ImageView imageView = imageReference.get();
        	// This is an identity comparison with the tag. A recycled row re-tagged with another
        	// Filter no longer matches, so this stale result does not overwrite its image.
        	if (imageView != null && imageView.getTag() == filterReference.get()) {
        		imageView.setImageBitmap(result.getImage());
        	}
        }

        
        if (mEditableImageReference != null && result != null) {
        	final EditableImageView eiv = mEditableImageReference.get();
        	if (eiv != null) {
        		
        		DoodleLayer icon = new DoodleLayer(new BitmapDrawable(mContext.getResources(), result.getImage()),
        				0, eiv, mContext);
        		eiv.setFilter(icon, result.getName());
        		
        	}
        }
    }
    
    /**
     * Carries the source bitmap and the name that getFilterOfType uses to pick the filter.
     */
    public static class FilterInput {
    	
        private Bitmap mBitmap;
        private String mFilterType;
    	
        
        public FilterInput(Bitmap bitmap, String filterType){
        	this.mBitmap = bitmap;
        	this.mFilterType = filterType;
        }
        
        public Bitmap getBitmap() {
        	return mBitmap;
        }
        
        public String getFilterType() {
        	return mFilterType;
        }
        
    }
}
