/*
 * Supplies a grid with one GridImageView per Integer in the list, each image loaded in the
 * background by a BitmapLoaderTask. getView reuses a recycled view when one is given, shows a
 * placeholder, cancels the task still attached to that view and starts a new one for the current
 * position. Size and padding default to 128 by 128 with 8 padding.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private static final int STANDARD_ELEMENT_WIDTH = 128;
    private static final int STANDARD_ELEMENT_HEIGHT = 128;
    private static final int STANDARD_ELEMENT_PADDING = 8;

    private Context mContext;
    private ArrayList<Integer> mListOfElements;
    private int mElementWidth;
    private int mElementHeight;
    private int mElementPadding;

    public ImageAdapter(Context c, ArrayList<Integer> list_of_elements) {
        this.mContext = c;
        this.mListOfElements = list_of_elements;

        this.mElementWidth = STANDARD_ELEMENT_WIDTH;
        this.mElementHeight = STANDARD_ELEMENT_HEIGHT;
        this.mElementPadding = STANDARD_ELEMENT_PADDING;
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
    
    /**
     * Applies to views created afterwards and to each new loader's image size. Recycled views keep
     * the layout params they were built with, so call this before the grid first asks for views.
     */
    public void setElementSize(int width, int height) {
    	this.mElementWidth = width;
    	this.mElementHeight = height;
    }
    
    public void setElementPadding(int padding) {
    	this.mElementPadding = padding;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GridImageView imageView;

        if (convertView == null) {
            // No view to recycle, so create a new one
            imageView = new GridImageView(this.mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(this.mElementWidth, this.mElementHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(mElementPadding, mElementPadding, mElementPadding, mElementPadding);
        } else {
            // Convert convertView into an ImageView
            imageView = (GridImageView) convertView;
        }

        // Reset the image so we can have a loading placeholder
        imageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.loading_image));
        // Cancelling first stops a slower load begun for this view's previous position from later
        // replacing the new image.
        imageView.cancelLoader();

        // Start loading the images in the background
        final BitmapLoaderTask loader = new BitmapLoaderTask(this.mContext, imageView);
        loader.setImageSize(this.mElementWidth, this.mElementHeight);
        // execute returns the task itself, which the view keeps so the next recycle can cancel it.
        imageView.setLoader(loader.execute(mListOfElements.get(position)));

        return imageView;
    }
}
