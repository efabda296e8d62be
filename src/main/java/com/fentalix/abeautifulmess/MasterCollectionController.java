/*
 * Turns named string-array resources into lists the rest of the app can use, and reads the
 * device's image list from MediaStore. Each getter looks up a string array, then turns every entry
 * into a resource id of a given type or a color value, or keeps it as text. The generic getData,
 * getImageData and getStringData resolve arrays by name on every call. The fixed getters fill a
 * static list once and return that same list on each later call. getCameraImages wraps each
 * MediaStore image row in a PhotoData, newest first.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class MasterCollectionController {
    /**
     * Lazily filled caches: each stays null until its getter first runs. After that the getter
     * returns this same list object, so a caller that changes the list changes it for every later
     * caller.
     */
    private static ArrayList<Integer> mDoodleArray = null;
    private static ArrayList<Integer> mBackgroundArray = null;
    private static ArrayList<Integer> mFilterArray = null;
    private static ArrayList<String> mTextArray = null;
    private static ArrayList<Integer> mBorderArray = null;
    private static ArrayList<Integer> mPhraseArray = null;
    private static ArrayList<Integer> mColorArray = null;
    private static ArrayList<Integer> mWideCollagesArray = null;
    private static ArrayList<Integer> mSquareCollagesArray = null;
    private static ArrayList<Integer> mTallCollagesArray = null;
    
    /**
     * Computed once, at class initialization, from the external storage root plus the camera
     * folder.
     */
    public static final String CAMERA_IMAGE_BUCKET_NAME = 
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * Must stay declared after CAMERA_IMAGE_BUCKET_NAME: static fields initialize in source order,
     * so moving this above it would pass null to getBucketId and fail in toLowerCase.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID = 
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);
    
    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public MasterCollectionController() {
        super();
    }
    
    /**
     * Resolves each name in the array named data_name, after any aspect-ratio suffix is added, to
     * a raw resource id. getIdentifier returns 0 for a name it cannot find, so an unknown entry
     * becomes 0 in the list. An unknown array name instead makes getStringArray throw
     * Resources.NotFoundException. The list holds one element per array entry, in array order.
     */
    public static ArrayList<Integer> getData(Context context, String data_name, int aspect_ratio_id) {
        Log.i("getData", "aspect_ratio_id = " + aspect_ratio_id);
        // The tall id selects the tall variant, the wide id the wide one
        if (aspect_ratio_id == ABMConstants.ASPECT_RATIO_TALL_ID) {
            // Any other aspect_ratio_id keeps the name unchanged. For example, "frames"
            // with the wide id looks up the array "frames_wide".
            data_name = data_name + "_tall";
        }
        else if (aspect_ratio_id == ABMConstants.ASPECT_RATIO_WIDE_ID) {
            data_name = data_name + "_wide";
        }
        
        ArrayList<Integer> data = new ArrayList<Integer>();
        
        Resources resources = context.getResources();
        
        int resourceId = 0;
        String[] types;
        Log.i("getData", "data_name = " + data_name);
        resourceId = resources.getIdentifier(data_name, "array", context.getPackageName());
        types = resources.getStringArray(resourceId);
        for (int i = 0; i < types.length; i++) {
            resourceId = resources.getIdentifier(types[i], "raw", context.getPackageName());
            data.add(resourceId);
        }
        // Logging only; the list is returned unchanged.
        for (int i = 0; i < data.size(); i++) {
            Log.i("getData", "data = " + String.valueOf(data.get(i)));
        }
        
        return data;
    }
    
    /**
     * Like getData, but with no aspect-ratio suffix, and entries are resolved as drawable
     * resources rather than raw ones; unknown entries also become 0.
     */
    public static ArrayList<Integer> getImageData(Context context, String data_name) {
        ArrayList<Integer> data = new ArrayList<Integer>();
        
        Resources resources = context.getResources();
        
        int resourceId = 0;
        String[] types;
        Log.i("getData", "data_name = " + data_name);
        resourceId = resources.getIdentifier(data_name, "array", context.getPackageName());
        types = resources.getStringArray(resourceId);
        for (int i = 0; i < types.length; i++) {
            resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
            data.add(resourceId);
        }
        for (int i = 0; i < data.size(); i++) {
            Log.i("getData", "data = " + String.valueOf(data.get(i)));
        }
        
        return data;
    }
    
    public static ArrayList<Integer> getData(Context context, String data_name) {
        // The square id matches neither, so the base array name is used as is.
        return getData(context, data_name, ABMConstants.ASPECT_RATIO_SQUARE_ID);
    }
    
    /**
     * Copies the named string array as is, with no per-entry lookup. The returned list is new on
     * each call, so changing it affects no other caller.
     */
    public static ArrayList<String> getStringData(Context context, String data_name) {
        ArrayList<String> data = new ArrayList<String>();
        
        Resources resources = context.getResources();
        
        int resourceId = 0;
        String[] types;
        resourceId = resources.getIdentifier(data_name, "array", context.getPackageName());
        types = resources.getStringArray(resourceId);
        for (int i = 0; i < types.length; i++) {
            data.add(types[i]);
        }
        
        return data;
    }
    
    public static ArrayList<Integer> getDoodlesArray(Context context) {
        // Only the first call reads resources, using its context. Later calls ignore context and
        // return the cached list, even when it was built from an empty array.
        if (mDoodleArray == null) {
            mDoodleArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.doodles);
            for (int i = 0; i < types.length; i++) {
                // Entries not found as drawables are stored as 0.
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mDoodleArray.add(resourceId);
            }
        }
        
        return mDoodleArray;
    }
    
    public static ArrayList<Integer> getBackgroundsArray(Context context) {
        if (mBackgroundArray == null) {
            mBackgroundArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.backgrounds);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mBackgroundArray.add(resourceId);
            }
        }
        // Logs the cached size on every call, not only when the list is built.
        Log.i("Array size", "" + mBackgroundArray.size());
        return mBackgroundArray;
    }
    
    /**
     * Cached like the drawable getters, but entries are kept as the strings themselves.
     */
    public static ArrayList<String> getTextsArray(Context context) {
        if (mTextArray == null) {
            mTextArray = new ArrayList<String>();
            
            String[] types = context.getResources().getStringArray(R.array.texts);
            for (int i = 0; i < types.length; i++) {
                mTextArray.add(types[i]);
            }
        }
        
        return mTextArray;
    }
    
    public static ArrayList<Integer> getBordersArray(Context context) {
        if (mBorderArray == null) {
            mBorderArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.borders);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mBorderArray.add(resourceId);
            }
        }
        
        return mBorderArray;
    }
    
    public static ArrayList<Integer> getFiltersArray(Context context) {
        if (mFilterArray == null) {
            mFilterArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.filters);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mFilterArray.add(resourceId);
            }
        }
        
        return mFilterArray;
    }
    
    public static ArrayList<Integer> getPhrasesArray(Context context) {
        if (mPhraseArray == null) {
            mPhraseArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.phrases);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mPhraseArray.add(resourceId);
            }
        }
        
        return mPhraseArray;
    }
    
    /**
     * Unlike the other getters, this list holds resolved ARGB color values, not resource ids.
     */
    public static ArrayList<Integer> getColorArray(Context context) {
        if (mColorArray == null) {
            mColorArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int color = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.colors);
            for (int i = 0; i < types.length; i++) {
                // Resolves each name to a color resource id, then to its color. A name that is not
                // a color resource gives id 0, and getColor then throws
                // Resources.NotFoundException. Because mColorArray was already assigned, it stays
                // non-null but partly filled, and later calls return that partial list.
                color = resources.getColor(resources.getIdentifier(types[i], "color", context.getPackageName()));
                mColorArray.add(color);
            }
        }
        
        return mColorArray;
    }
    
    /**
     * The wide, square and tall collage getters differ only in the array they read and the cache
     * they fill.
     */
    public static ArrayList<Integer> getWideCollagesArray(Context context) {
        if (mWideCollagesArray == null) {
            mWideCollagesArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.wide_collages);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mWideCollagesArray.add(resourceId);
            }
        }
        Log.i("Array size", "" + mWideCollagesArray.size());
        return mWideCollagesArray;
    }
    
    public static ArrayList<Integer> getSquareCollagesArray(Context context) {
        if (mSquareCollagesArray == null) {
            mSquareCollagesArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.square_collages);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mSquareCollagesArray.add(resourceId);
            }
        }
        Log.i("Array size", "" + mSquareCollagesArray.size());
        return mSquareCollagesArray;
    }
    
    public static ArrayList<Integer> getTallCollagesArray(Context context) {
        if (mTallCollagesArray == null) {
            mTallCollagesArray = new ArrayList<Integer>();
            
            Resources resources = context.getResources();
            
            int resourceId = 0;
            String[] types;
            
            types = resources.getStringArray(R.array.tall_collages);
            for (int i = 0; i < types.length; i++) {
                resourceId = resources.getIdentifier(types[i], "drawable", context.getPackageName());
                mTallCollagesArray.add(resourceId);
            }
        }
        Log.i("Array size", "" + mTallCollagesArray.size());
        return mTallCollagesArray;
    }
    
    public static ArrayList<PhotoData> getCameraImages(Context context) {
        String data = MediaStore.Images.Media.DATA;
        String thumbnail_id = MediaStore.Images.Media._ID;
        String orientation = MediaStore.Images.Media.ORIENTATION;
        String date_added = MediaStore.Images.Media.DATE_ADDED;
        
        // DATE_ADDED is fetched but not copied into PhotoData; its role here is the sort order.
        String[] columns = { data, thumbnail_id, orientation, date_added };
        // An empty selection with null arguments applies no filter. Every image row the provider
        // exposes is returned, not only those in the camera folder.
        String where = "";
        String[] selectionArgs = null;
        // Newest first: a larger DATE_ADDED sorts earlier.
        String order = date_added + " DESC";
        
        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                columns, 
                where, 
                selectionArgs, 
                order);
        
        String[] s = imageCursor.getColumnNames();
        for (int i = 0; i < s.length; i++) {
            Log.i("getCameraImages", "i = " + i + ", name = " + s[i]);
        }
        
        // Sized to the row count so the list need not grow while filling.
        ArrayList<PhotoData> result = new ArrayList<PhotoData>(imageCursor.getCount());
        
        // moveToFirst is false on an empty result, which leaves the list empty.
        if (imageCursor.moveToFirst()) {
            // The data column is required and throws IllegalArgumentException if absent; the other
            // two use getColumnIndex, which gives -1 when a column is missing.
            int dataColumn = imageCursor.getColumnIndexOrThrow(data);
            int thumbnailColumn = imageCursor.getColumnIndex(thumbnail_id);
            int orientationColumn = imageCursor.getColumnIndex(orientation);
            do {
                PhotoData photodata = new PhotoData(imageCursor.getString(dataColumn), 
                        imageCursor.getLong(thumbnailColumn), 
                        imageCursor.getInt(orientationColumn));
                result.add(photodata);
            } while (imageCursor.moveToNext());
        }
        // Closed once every row has been copied out, before returning.
        imageCursor.close();
        
        return result;
    }
    
    /**
     * Lowercases the path and returns its String.hashCode as decimal text, so paths differing only
     * in case give the same id. For example, "A" and "a" both give "97".
     */
    public static String getBucketId(String bucket) {
        return String.valueOf(bucket.toLowerCase().hashCode());
    }
}
