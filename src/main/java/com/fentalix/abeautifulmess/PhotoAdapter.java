/*
 * Feeds a grid with one image cell per PhotoData, loading each photo through PhotoLoaderTask.
 * Cells are reused. Each getView shows the loading placeholder and calls cancelLoader on the cell.
 * It then attaches a new task given the current element size.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
    
    private Context mContext;
    private ArrayList<PhotoData> mListOfElements;
    
    // set element's size, and it's related
    private int mElementWidth;
    private int mElementHeight;
    private int mElementPadding;
    private static final int STANDARD_ELEMENT_WIDTH = 128;
    private static final int STANDARD_ELEMENT_HEIGHT = 128;
    private static final int STANDARD_ELEMENT_PADDING = 8;
    
    public PhotoAdapter(Context context, ArrayList<PhotoData> list_of_elements) {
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

    /**
     * Every position reports id 0, so ids cannot tell items apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * 
     * @param w The width of List Item
     * @param h The height of List Item
     */
    public void setElementSize(int w, int h) {
        // Only cells created after this call get the new layout size, since layout parameters are
        // set only when no view is recycled. The size given to the loader is read in every
        // getView, so it changes at once.
        this.mElementWidth = w;
        this.mElementHeight = h;
    }
    
    /**
     * 
     * @param padding The padding of image inside List Item
     */
    public void setElementPadding(int padding) {
        // Applied only to newly created cells, like the size.
        this.mElementPadding = padding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridImageView imageView;
        if (convertView == null) {
            imageView = new GridImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mElementWidth, mElementHeight));
            // CENTER_CROP fills the whole cell, cropping the photo's longer side.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(mElementPadding, mElementPadding, mElementPadding, mElementPadding);
        } 
        else {
            imageView = (GridImageView) convertView;
        }
        
        Log.i("PhotoAdapter.getView", "position = " + position);
        // Reset first so a reused cell does not keep showing the photo of the position it held
        // before.
        imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading_image));
        
        // kill old task
        imageView.cancelLoader();
        
        PhotoLoaderTask task = new PhotoLoaderTask(mContext, imageView);
        
        task.setImageSize(mElementWidth, mElementHeight);
        
        // set new task to imageView
        imageView.setLoader(task.execute(mListOfElements.get(position)));
        
        return imageView;
    }
    
}
