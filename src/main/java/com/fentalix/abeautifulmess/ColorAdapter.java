/*
 * Supplies colored square views to an AdapterView from a list of ARGB color ints. getView makes or
 * reuses an ImageView sized by the element width, height and padding, and sets its background to
 * the color at that position. getCount and getItem read the same list, which the constructor
 * stores as given rather than copying. The size and padding setters only affect views created
 * after the call.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {
    private int mElementWidth;
    private int mElementHeight;
    private int mElementPadding;
    private Context mContext;
    private ArrayList<Integer> mListOfElements;

    private static final int STANDARD_ELEMENT_WIDTH  = 128;
    private static final int STANDARD_ELEMENT_HEIGHT = 128;
    private static final int STANDARD_ELEMENT_PADDING = 8;

    public ColorAdapter(Context c, ArrayList<Integer> list_of_elements) {
        mContext = c;
        mListOfElements = list_of_elements;

        mElementWidth  = STANDARD_ELEMENT_WIDTH;
        mElementHeight = STANDARD_ELEMENT_HEIGHT;
        mElementPadding = STANDARD_ELEMENT_PADDING;
    }

    public int getCount() {
        return mListOfElements.size();
    }

    public Object getItem(int position) {
        return mListOfElements.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Sizes are pixels for AbsListView.LayoutParams and are read only when getView creates a view,
     * so set them before the views are first built.
     */
    public void setElementSize (int width, int height) {
        mElementWidth = width;
        mElementHeight = height;
    }

    public void setElementPadding (int padding) {
        mElementPadding = padding;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView element;

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            element = new ImageView(mContext);
            element.setLayoutParams(new AbsListView.LayoutParams(mElementWidth, mElementHeight));
            element.setScaleType(ImageView.ScaleType.CENTER_CROP);
            element.setPadding(mElementPadding, mElementPadding, mElementPadding, mElementPadding);
        } else {
            // A recycled view keeps the size and padding it was built with; only its background
            // color is refreshed below.
            element = (ImageView) convertView;
        }

        element.setBackgroundColor(mListOfElements.get(position));
        return element;
    }
}
