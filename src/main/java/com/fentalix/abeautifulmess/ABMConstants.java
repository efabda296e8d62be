/*
 * Holds the app's shared constants and turns the integer aspect-ratio ids into either a float
 * ratio or an output size in pixels. Activities pass these ids to each other under
 * ASPECT_RATIO_ID. Each id constant pairs with the float constant of the same name, and
 * getAspectRatioFromId maps one to the other. The width and height methods compare heapSize with
 * 256 to choose between a large and a small size table. In both methods only the plain tall and
 * wide ids move away from the square default.
 */
package com.fentalix.abeautifulmess;

public class ABMConstants {

	// App constants

	// strings for passing data from one activity to another
	public static final String COLLAGE_ID = "collage_id";
	public static final String ASPECT_RATIO_ID = "aspect_ratio_id";

	// This is the number of colors that we want ABM to display on screen at once.
	public static final float COLORS_ON_SCREEN = 5.5f;

	// some aspect ratios for the square/tall/wide selection buttons:
	public static final float ASPECT_RATIO_TALL = 0.667f;
	public static final float ASPECT_RATIO_SQUARE = 1.0f;
	public static final float ASPECT_RATIO_WIDE = 1.5f;
	
	/**
	 * DUPER and SUPER carry the same ratios, 0.5 and 2.0, though their ids below differ.
	 */
	public static final float ASPECT_RATIO_DUPER_TALL = 0.5f;
	public static final float ASPECT_RATIO_DUPER_WIDE = 2.0f;
	
	public static final float ASPECT_RATIO_EXTRA_TALL = 0.75f;
	public static final float ASPECT_RATIO_EXTRA_WIDE = 1.33f;
	
	public static final float ASPECT_RATIO_SUPER_TALL = 0.5f;
	public static final float ASPECT_RATIO_SUPER_WIDE = 2.0f;
	
	public static final float ASPECT_RATIO_ULTRA_TALL = 0.375f;
	public static final float ASPECT_RATIO_ULTRA_WIDE = 2.67f;
	
	public static final float ASPECT_RATIO_OMEGA_TALL = 0.25f;
	public static final float ASPECT_RATIO_OMEGA_WIDE = 4.0f;
	
	public static final float ASPECT_RATIO_ERIC_WIDE = 3.0f;
	
	
	
	/**
	 * These ids are the values actually passed around; they are not ordered by shape (extra wide
	 * is 4, extra tall is 5), so compare them by name rather than by range.
	 */
	public static final int ASPECT_RATIO_TALL_ID = 1;
	public static final int ASPECT_RATIO_SQUARE_ID = 2;
	public static final int ASPECT_RATIO_WIDE_ID = 3;
	
	public static final int ASPECT_RATIO_DUPER_TALL_ID = 13;
	public static final int ASPECT_RATIO_DUPER_WIDE_ID = 14;
	
	public static final int ASPECT_RATIO_EXTRA_TALL_ID = 5;
	public static final int ASPECT_RATIO_EXTRA_WIDE_ID = 4;
	
	public static final int ASPECT_RATIO_SUPER_TALL_ID = 6;
	public static final int ASPECT_RATIO_SUPER_WIDE_ID = 7;
	
	public static final int ASPECT_RATIO_ULTRA_TALL_ID = 8;
	public static final int ASPECT_RATIO_ULTRA_WIDE_ID = 9;
	
	public static final int ASPECT_RATIO_OMEGA_TALL_ID = 10;
	public static final int ASPECT_RATIO_OMEGA_WIDE_ID = 11;
	
	public static final int ASPECT_RATIO_ERIC_WIDE_ID = 12;
	
	/**
	 * Large table sizes; 2048 by 1365 keeps the 1.5 wide ratio, and the tall pair swaps the two
	 * numbers.
	 */
	public static final int SQUARE_ASPECT_RATIO_SIZE = 2048;

	/**
	 * Small table used when heapSize is below 256; 1224 by 816 is the same 1.5 ratio at a lower
	 * pixel count.
	 */
	public static final int SMALL_SQUARE_ASPECT_RATIO_SIZE = 1224;
	public static final int SMALL_WIDE_ASPECT_RATIO_WIDTH = 1224;
	public static final int SMALL_WIDE_ASPECT_RATIO_HEIGHT = 816;
	public static final int SMALL_TALL_ASPECT_RATIO_WIDTH = 816;
	public static final int SMALL_TALL_ASPECT_RATIO_HEIGHT = 1224;	

	public static final int WIDE_ASPECT_RATIO_WIDTH = 2048;
	public static final int WIDE_ASPECT_RATIO_HEIGHT = 1365;
	public static final int TALL_ASPECT_RATIO_WIDTH = 1365;
	public static final int TALL_ASPECT_RATIO_HEIGHT = 2048;
	
	public static final int JUSTIFICATION_CENTER = 0x01;
	public static final int JUSTIFICATION_RIGHT = 0x02;
	
	public static final long POP_HALF_TIME = 100L;
	
	public static final int SVG_BASE_COLOR = 0xFFFFFFFF;
	
	public static final int EDGE_SNAP_DISTANCE = 20;

	public static final int RESULT_LOAD_IMAGE = 5;
	
	public static final int VIBRATION_SHORT = 50;
	public static final int VIBRATION_LONG = 100;
	public static final int REQUEST_CODE_PURCHASE_REQUEST = 15;
	
	// ABM Tips
	public static final int NUM_TIPS_SCREENS = 6;
	
	// result code returned from the ABM Tips
	public static final int FINISH_RESULT = 2;
	
	/**
	 * Returns the ratio for an id, starting from 1.0; the square id has no branch of its own and
	 * gets 1.0 only through that default, as does any unknown id such as 0.
	 */
	public static final float getAspectRatioFromId(int aspectRatioId)
	{
		float aspectRatio = 1.0f;
		
		if(aspectRatioId == ASPECT_RATIO_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_TALL;
		}
		else if(aspectRatioId == ASPECT_RATIO_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_WIDE;
		}
		else if(aspectRatioId == ASPECT_RATIO_EXTRA_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_EXTRA_TALL;
		}	
		else if(aspectRatioId == ASPECT_RATIO_EXTRA_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_EXTRA_WIDE;
		}	
		else if(aspectRatioId == ASPECT_RATIO_SUPER_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_SUPER_TALL;
		}	
		else if(aspectRatioId == ASPECT_RATIO_SUPER_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_SUPER_WIDE;
		}	
		else if(aspectRatioId == ASPECT_RATIO_ULTRA_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_ULTRA_TALL;
		}
		else if(aspectRatioId == ASPECT_RATIO_ULTRA_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_ULTRA_WIDE;
		}
		else if(aspectRatioId == ASPECT_RATIO_OMEGA_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_OMEGA_TALL;
		}
		else if(aspectRatioId == ASPECT_RATIO_OMEGA_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_OMEGA_WIDE;
		}
		else if(aspectRatioId == ASPECT_RATIO_ERIC_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_ERIC_WIDE;
		}
		else if(aspectRatioId == ASPECT_RATIO_DUPER_TALL_ID)
		{
			aspectRatio = ASPECT_RATIO_DUPER_TALL;
		}
		else if(aspectRatioId == ASPECT_RATIO_DUPER_WIDE_ID)
		{
			aspectRatio = ASPECT_RATIO_DUPER_WIDE;
		}
		
		return aspectRatio;
	}
	
	/**
	 * With heapSize 256 or more, a tall id gives width 1365 and a wide id gives 2048; below 256
	 * they give 816 and 1224. Every other id, including the extra, super and omega ids, gets the
	 * square size 2048 or 1224.
	 */
	public static final int getAspectRatioWidthFromId(int aspectRatioId, int heapSize)
	{
		int width = SQUARE_ASPECT_RATIO_SIZE;
		
		if(heapSize >= 256)
		{
			if(aspectRatioId == ASPECT_RATIO_TALL_ID)
			{
				width = TALL_ASPECT_RATIO_WIDTH;
			}
			else if(aspectRatioId == ASPECT_RATIO_WIDE_ID)
			{
				width = WIDE_ASPECT_RATIO_WIDTH;
			}
		}
		else
		{
			width = SMALL_SQUARE_ASPECT_RATIO_SIZE;
			
			if(aspectRatioId == ASPECT_RATIO_TALL_ID)
			{
				width = SMALL_TALL_ASPECT_RATIO_WIDTH;
			}
			else if(aspectRatioId == ASPECT_RATIO_WIDE_ID)
			{
				width = SMALL_WIDE_ASPECT_RATIO_WIDTH;			
			}
		}
		
		return width;
	}
	
	/**
	 * Mirrors the width method, so both calls with the same arguments describe one consistent
	 * size: a tall id with heapSize 128 gives 816 by 1224, and with 256 gives 1365 by 2048.
	 */
	public static final int getAspectRatioHeightFromId(int aspectRatioId, int heapSize)
	{
		int height = SQUARE_ASPECT_RATIO_SIZE;
		
		if(heapSize >= 256)
		{
			if(aspectRatioId == ASPECT_RATIO_TALL_ID)
			{
				height = TALL_ASPECT_RATIO_HEIGHT;
			}
			else if(aspectRatioId == ASPECT_RATIO_WIDE_ID)
			{
				height = WIDE_ASPECT_RATIO_HEIGHT;
			}
		}
		else
		{
			height = SMALL_SQUARE_ASPECT_RATIO_SIZE;
			
			if(aspectRatioId == ASPECT_RATIO_TALL_ID)
			{
				height = SMALL_TALL_ASPECT_RATIO_HEIGHT;
			}
			else if(aspectRatioId == ASPECT_RATIO_WIDE_ID)
			{
				height = SMALL_WIDE_ASPECT_RATIO_HEIGHT;			
			}
		}
		
		return height;
	}
}
