/*
 * Builds an ItemMenuData from an XML pull parser, with one ItemCategoryData per category element
 * taken from its name, adapter_type, data_array and purchasable attributes. parse positions the
 * parser, readMenu walks the children of the menu element, readCategory reads each category, and
 * skip discards any other element with its whole subtree.
 */
package com.fentalix.abeautifulmess;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ItemMenuXMLParser {
	// We don't use namespaces
	private static final String ns = null;
	
	public static class ItemMenuData {
		public ArrayList<ItemCategoryData> categories;
		public ItemMenuData(ArrayList<ItemCategoryData> data) {
			categories = data;
		}
	}
	
	public static class ItemCategoryData {
		public String name;
		public boolean isPurchasable;
		public String adapter_type;
		public String data_array;
		public ItemCategoryData(String name, boolean is_purchasable, 
				String adapter_type, String data_array) {
			this.name = name;
			this.isPurchasable = is_purchasable;
			this.adapter_type = adapter_type;
			this.data_array = data_array;
		}
	}

    public ItemMenuData parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();
        Log.i("parse", "next 1 = " + parser.getEventType());
        parser.next();
        Log.i("parse", "next 2 = " + parser.getEventType());
        return readMenu(parser);
    }
    
    // Parses the category entries of the menu.
    private ItemMenuData readMenu(XmlPullParser parser) throws XmlPullParserException, IOException {
    	ArrayList<ItemCategoryData> categories = new ArrayList<ItemCategoryData>();
        // The loop ends at the first END_TAG it meets directly; category end tags are consumed in
        // readCategory and other subtrees by skip, so that END_TAG closes the enclosing menu
        // element. Text events are passed over by continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the category tag
            if (name.equals("category")) {
            	categories.add(readCategory(parser));
            } else {
                skip(parser);
            }
        }
        ItemMenuData data = new ItemMenuData(categories);
        return data;
    }  

    // Parses the attributes of a category entry.
    private ItemCategoryData readCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "category");
        String category_name = parser.getAttributeValue(ns, "name");
        String adapter_type = parser.getAttributeValue(ns, "adapter_type");
        String data_array = parser.getAttributeValue(ns, "data_array");
        // The purchasable attribute must be present, or getAttributeValue returns null and equals
        // throws NullPointerException. The match is case-sensitive, so "True" gives false. The
        // other three attributes may be null.
        boolean is_purchasable = parser.getAttributeValue(ns, "purchasable").equals("true");
        // nextTag lands on the category's end tag, so a category with child elements or
        // non-whitespace text makes it throw XmlPullParserException.
        parser.nextTag();
        return new ItemCategoryData(category_name, is_purchasable, adapter_type, data_array);
    }
    
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For <a><b/></a> starting on <a>: <b> raises depth to 2, </b> lowers it to 1, </a> to 0,
        // leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

}
