package com.fentalix.abeautifulmess;

/**
 * Holds one image row from getCameraImages: the file path, the MediaStore _ID kept as the
 * thumbnail id, and the orientation value.
 */
public class PhotoData {
    private String mPhoto;
    private long mThumbnail;
    private int mOrientation;
    
    public PhotoData(String image, long thumbnail, int orientation) {
        mPhoto = image;
        mThumbnail = thumbnail;
        mOrientation = orientation;
    }
    
    public String getPhoto() {
        return mPhoto;
    }
    
    public void setPhoto(String image) {
        mPhoto = image;
    }
    
    public long getThumbnail() {
        return mThumbnail;
    }
    
    /**
     * Takes an int, widened to the long field, so only ids in the int range can be passed here.
     */
    public void setThumbnail(int thumbnail) {
        mThumbnail = thumbnail;
    }
    
    public int getOrientation() {
        return mOrientation;
    }
    
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }
}
