/*
 * Feeds a grid with one cell per resource id, rendering each SVG through SVGLoaderTask. Cells are
 * reused. Each getView shows the loading placeholder and calls cancelLoader on the cell. It then
 * attaches a new task for the id at that position.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class SVGAdapter extends BaseAdapter {
    
    private Context mContext;
    private ArrayList<Integer> mListOfElements;
    
    // set element's size, and it's related
    private int mElementWidth;
    private int mElementHeight;
    private int mElementPadding;
    private static final int STANDARD_ELEMENT_WIDTH = 128;
    private static final int STANDARD_ELEMENT_HEIGHT = 128;
    private static final int STANDARD_ELEMENT_PADDING = 8;
    
    public SVGAdapter(Context context, ArrayList<Integer> list_of_elements) {
        this.mContext = context;
        this.mListOfElements = list_of_elements;
        
        this.mElementWidth = STANDARD_ELEMENT_WIDTH;
        this.mElementHeight = STANDARD_ELEMENT_HEIGHT;
        this.mElementPadding = STANDARD_ELEMENT_PADDING;
    }

    @Override
    public int getCount() {
        return this.mListOfElements.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mListOfElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }
    
    /**
     * 
     * @param w The width of List Item
     * @param h The height of List Item
     */
    public void setElementSize(int w, int h) {
        // Only cells created after this call take the new size, because layout parameters are set
        // only when there is no view to reuse. Unlike PhotoAdapter, the size is not passed to the
        // loader.
        this.mElementWidth = w;
        this.mElementHeight = h;
    }
    
    /**
     * 
     * @param padding The padding of image inside List Item
     */
    public void setElementPadding(int padding) {
        // Applied only to newly created cells.
        this.mElementPadding = padding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridImageView imageView;
        if (convertView == null) {
            imageView = new GridImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mElementWidth, mElementHeight));
            // FIT_CENTER keeps the whole drawing visible inside the cell, letterboxing instead of
            // cropping.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(mElementPadding, mElementPadding, mElementPadding, mElementPadding);
        } 
        else {
            imageView = (GridImageView) convertView;
        }
        
        // Reset first so a reused cell does not show the previous position's drawing while the new
        // one loads.
        imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading_image));
        
        // kill old task
        imageView.cancelLoader();
        
        // A fresh task per call, since an AsyncTask can run only once. An id of 0 makes it read a
        // fixed asset instead of a resource.
        SVGLoaderTask task = new SVGLoaderTask(mContext, imageView);
        
        // set new task to imageView
        imageView.setLoader(task.execute(mListOfElements.get(position)));
        
        return imageView;
    }
    
}
