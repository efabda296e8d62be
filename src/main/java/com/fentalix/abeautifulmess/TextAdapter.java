/*
 * Supplies list or grid cells, one TextView per string in the list. Each string is used twice: as
 * the asset path of the typeface for that cell, and as the name of the string resource whose text
 * the cell shows. Cells are 128x128 with padding 8 unless the setters change that before views are
 * created.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TextAdapter extends BaseAdapter {

    private int                 mElementWidth;
    private int             	mElementHeight;
    private int                 mElementPadding;

    private Context             mContext;
    private ArrayList<String>   mListOfElements;

    private static final int STANDARD_ELEMENT_WIDTH = 128;
    private static final int STANDARD_ELEMENT_HEIGHT = 128;
    private static final int STANDARD_ELEMENT_PADDING = 8;

    public TextAdapter(Context context, ArrayList<String> list_of_elements) {
        mContext = context;
        mListOfElements = list_of_elements;

        mElementWidth = STANDARD_ELEMENT_WIDTH;
        mElementHeight = STANDARD_ELEMENT_HEIGHT;
        mElementPadding = STANDARD_ELEMENT_PADDING;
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
        // Every item reports id 0.
        return 0;
    }

    /**
     * Only affects TextViews created after the call; recycled views keep the size they were built
     * with.
     */
    public void setElementSize(int width, int height) {
        mElementWidth = width;
        mElementHeight = height;
    }

    public void setElementPadding(int padding) {
        mElementPadding = padding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;

        // Size, padding and gravity are set only on new views; the font and text below are set on
        // every call, because a recycled view may have shown another entry.
        if (convertView == null) {
            textView = new TextView(mContext);

            // AbsListView.LayoutParams assumes the parent is an AbsListView, such as a GridView.
            textView.setLayoutParams(new AbsListView.LayoutParams(mElementWidth, mElementHeight));
            textView.setPadding(mElementPadding, mElementPadding, mElementPadding, mElementPadding);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView = (TextView) convertView;
        }

        // now set the font
        textView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), mListOfElements.get(position)));

        // Look up the text string by its resource name
        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when no string resource has this name, and getString then throws
        // Resources.NotFoundException.
        int ident = resources.getIdentifier(mListOfElements.get(position), "string", mContext.getPackageName());
        String text = mContext.getString(ident);
        textView.setText(text);
        textView.setTextSize(25.0f);
        textView.setTextColor(Color.WHITE);

        return textView;
    }
}
