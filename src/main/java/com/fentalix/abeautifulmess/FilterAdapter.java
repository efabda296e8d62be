package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * FilterAdapter class.  Shows a preview image and the name of each Filter.
 */
public class FilterAdapter extends BaseAdapter {

    /**
     * Raw pixel size, not dp, so thumbnails shrink on higher-density screens.
     */
    public static final int ELEMENT_WIDTH = 128;
    public static final int ELEMENT_HEIGHT = 128;
    
    private Context mContext;
    private ArrayList<Filter> mListOfElements;
    private Bitmap mInitialImage;

    public FilterAdapter(Context c, ArrayList<Filter> list_of_elements, Bitmap initialImage) {
        this.mContext = c;
        this.mListOfElements = list_of_elements;
        this.mInitialImage = initialImage;
    }

    @Override
    public int getCount() {
        return mListOfElements.size();
    }

    @Override
    public Object getItem(int position) {
        return mListOfElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LinearLayout ll;
        ImageView imageView;
        TextView textView;
        // A new row is built only when there is no row to recycle. The child order (image, then
        // text) is what the recycle branch reads back.
        if (convertView == null) {
            
            // Defining a LinearLayout in java so I can easily add an
            // ImageView and then a TextView
            ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            
            // Then create an ImageView that can display an Image
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ELEMENT_WIDTH, ELEMENT_HEIGHT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);

            // Add the ImageView to the LinearLayout
            ll.addView(imageView);
            
            // Create the TextView to display the filter name
            textView = new TextView(mContext);
            textView.setPadding(8, 0, 8, 16);
            textView.setTextColor(mContext.getResources().getColor(R.color.color_20));
            ll.addView(textView);
            
        } else {
            // Get the LinearLayout if it's not null, and then get the ImageView and
            // the TextView from it.
            ll = (LinearLayout) convertView;
            // Index 0 is the ImageView and index 1 the TextView, matching the order added above.
            imageView = (ImageView) ll.getChildAt(0);
            textView = (TextView) ll.getChildAt(1);
        }
        // With no cached preview, the filter is rendered in the background. The task stores its
        // result back into the Filter, so later calls for this position take the cached branch.
        // The tag names the filter the row shows now, so a task started for an earlier position
        // of a recycled row leaves its image alone.
        imageView.setTag(mListOfElements.get(position));
        if (mListOfElements.get(position).getImage() == null){
	    	imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading_image));
	    	FilterLoaderTask loader = new FilterLoaderTask(mContext, mListOfElements.get(position), imageView);
	    	// The filter's name serves as the filter type that FilterLoaderTask resolves.
	    	FilterLoaderTask.FilterInput filterInput = new FilterLoaderTask.FilterInput(mInitialImage, mListOfElements.get(position).getName());
	    	loader.execute(filterInput);
        }
        else {
        	imageView.setImageBitmap(mListOfElements.get(position).getImage());
        }
        
        
        // Set the text for the TextView.
        textView.setText(mListOfElements.get(position).getName());
        
        
        return ll;
    }
}
