/*
 * Turns a source bitmap into a styled copy for one of six named looks, and wraps the result with
 * that name in a small name-and-bitmap holder. getFilterOfType picks the pipeline by exact name.
 * Each pipeline converts the bitmap to an ARGB int array and runs a fixed sequence of CurvesFilter
 * passes and local levels or blend passes over that array. Whenever saturation must change, it
 * goes through a Bitmap and back, and it finally builds a mutable bitmap from the array. The
 * levels passes share getLut, which precomputes a 256-entry table so each channel of each pixel is
 * one lookup. Every pass works on the output of the one before, so the order of passes shapes the
 * result.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.jabistudio.androidjhlabs.filter.Curve;
import com.jabistudio.androidjhlabs.filter.CurvesFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

/**
 *	A custom filtering class used to apply individual filters to images.
 */
public class Filter {

	/**  
	 *	A filter consists of a name (i.e. "Dreamland", "Spotlight", etc.) and an image.
	 */
    private String mName;
    /**
     * Holds the result image. It stays null after the name-only constructor until setImage is
     * called, so getImage can return null.
     */
    private Bitmap mImage;

    /**  
	 *	Constructors for the Filter object.
	 */
    public Filter (String name) {
        mName = name;
        mImage = null;
    }

    /**
     * Stores the given bitmap reference as is, with no copy. The fallback in getFilterOfType
     * therefore hands back the caller's own bitmap object.
     */
    public Filter (String name, Bitmap image) {
        mName = name;
        mImage = image;
    }

    /**  
	 *	@return the name of the filter
	 */
    public String getName () {
        return mName;
    }

    /**  
	 *	@return the bitmap of the filter
	 */
    public Bitmap getImage () {
        return mImage;
    }

    /**  
	 *	Sets the bitmap of the filter
	 *	@param bitmap the new bitmap of the filter
	 */
    public void setImage (Bitmap bitmap) {
        // Replaces the stored reference; the previous bitmap is left untouched.
        mImage = bitmap;
    }

    /**
     * Convertion function between integer indices (0 - 255) and their float value equivalents (0.0 - 1.0).
     * @param oldValue The original interger value that needs to be converted to a float.
     * @return float If the value is within 0 - 255, result = 0.0 - 1.0
     */
    private static float convertFloat(int oldValue) {
      // Divides by 255 with no clamping, so 255 gives 1.0, 128 gives about 0.502 and 0 gives 0.0.
      // Every knot coordinate in the pipelines goes through here so that it lands in the curves' 0
      // to 1 range.
      float f = (float)oldValue;
      f /= 255;
      return f;
    }

    /**
     * Primary function, finds the correct filter method given a string of the filter name.
     * @param filterType The name of the filter you're trying to apply.
     * @param context The context of the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    public static Filter getFilterOfType (String filterType, Context context, Bitmap initialImage) {
    	
        Filter filter;

        // Names are matched exactly and case-sensitively. A null filterType throws
        // NullPointerException here, because equals is called on it.
        if (filterType.equals("Classic")) {
                filter = returnClassicFilter(context, initialImage);
        } else if (filterType.equals("Spotlight")) {
                filter = returnSpotlightFilter(context, initialImage);
        } else if (filterType.equals("Milkshake")) {
                filter = returnMilkshakeFilter(context, initialImage);
        } else if (filterType.equals("Poppy")) {
                filter = returnPoppyFilter(context, initialImage);
        } else if (filterType.equals("Dreamland")) {
                filter = returnDreamlandFilter(context, initialImage);
        } else if (filterType.equals("Vampire")) {
        		filter = returnVampireFilter(context, initialImage);
        } else {
            // Any other name lands here. The result is named None and holds the very same bitmap
            // that was passed in, not a filtered copy.
            Log.d("Filter", "No filter found");
            filter = new Filter("None", initialImage);
        }

        return filter;
    }

    /**
     * Filter: "Vampire"
     * @param context The context the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnVampireFilter (Context context, Bitmap initialImage) {

        // Width and height are read once and passed to every array pass, which uses them to
        // interpret the flat pixel array.
        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        // Three separate curves, one per colour channel, each pinned at 0 and 1 with one midpoint
        // knot. Each channel is bent slightly while the ends stay put; for example, the first
        // curve sends 122 (0.478) to 132 (0.518).
        CurvesFilter cf1 = new CurvesFilter();
        Curve[] curves = new Curve[3];
        curves[0] = new Curve();
        curves[0].addKnot(0.0f, 0.0f);
        curves[0].addKnot(convertFloat(122), convertFloat(132));
        curves[0].addKnot(1.0f, 1.0f);
        curves[1] = new Curve();
        curves[1].addKnot(0.0f, 0.0f);
        curves[1].addKnot(convertFloat(126), convertFloat(118));
        curves[1].addKnot(1.0f, 1.0f);
        curves[2] = new Curve();
        curves[2].addKnot(0.0f, 0.0f);
        curves[2].addKnot(convertFloat(121), convertFloat(131));
        curves[2].addKnot(1.0f, 1.0f);
        cf1.setCurves(curves);

        // One curve for all channels. It runs after desaturation, so it shapes gray tones, lifting
        // 100 to 136 and reaching full white at 245.
        CurvesFilter curvesFilter2 = new CurvesFilter();
        Curve curve2 = new Curve();
        curve2.addKnot(convertFloat(39), convertFloat(37));
        curve2.addKnot(convertFloat(100), convertFloat(136));
        curve2.addKnot(convertFloat(245), convertFloat(255));
        curvesFilter2.setCurve(curve2);

        // From here on the pixels live in src. The results are read back from this same array, so
        // each filter call must write into the array it is given.
        int[] src = AndroidUtils.bitmapToIntArray(initialImage);

        cf1.filter(src, width, height);

        // Saturation works on a Bitmap, so the array is wrapped into one and desaturated with 0.0,
        // giving a gray image. It is then unpacked into a fresh array that replaces src.
        Bitmap med1 = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        med1 = applyCustomSaturationFilter(med1, 0.0f);

        src = AndroidUtils.bitmapToIntArray(med1);

        curvesFilter2.filter(src, width, height);

        // Three levels passes run in sequence, each on the previous output, so reordering them
        // changes the picture. Because the image is gray by now, one table for all channels keeps
        // it gray, and the last pass narrows output to 13..223.
        applyCustomLevelsFilter(src, width, height, 20, 255, 1.11f, 0, 255);
        applyCustomLevelsFilter(src, width, height, 49, 246, 1.0f, 0, 255);
        applyCustomLevelsFilter(src, width, height, 0, 211, 1.15f, 13, 223);

        // createBitmap from an int array yields an immutable bitmap. Copying with true makes a
        // mutable one that callers can draw on or edit.
        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Vampire", dstBitmap);

    }

    /**
     * Filter: "Spotlight"
     * @param context The context the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnSpotlightFilter (Context context, Bitmap initialImage) {

        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        // Curve for all channels: raises black to 2, lifts 132 to 153 and caps 252 at 207,
        // compressing the highlights.
        CurvesFilter cf = new CurvesFilter();
        Curve curve = new Curve();
        curve.addKnot(0.0f, convertFloat(2));
        curve.addKnot(convertFloat(132), convertFloat(153));
        curve.addKnot(convertFloat(252), convertFloat(207));
        cf.setCurve(curve);

        // Per-channel curves. The second runs straight from 0 to 255, leaving that channel as it
        // is, while the first and third get their own bends; the third lifts 16 to 45.
        CurvesFilter cf2rgb = new CurvesFilter();
        Curve[] curves1 = new Curve[3];
        curves1[0] = new Curve();
        curves1[0].addKnot(0.0f, 0.0f);
        curves1[0].addKnot(convertFloat(115), convertFloat(118));
        curves1[0].addKnot(convertFloat(207), convertFloat(206));
        curves1[0].addKnot(convertFloat(255), convertFloat(255));
        curves1[1] = new Curve();
        curves1[1].addKnot(0.0f, 0.0f);
        curves1[1].addKnot(convertFloat(255), convertFloat(255));
        curves1[2] = new Curve();
        curves1[2].addKnot(convertFloat(16), convertFloat(45));
        curves1[2].addKnot(convertFloat(94), convertFloat(91));
        curves1[2].addKnot(convertFloat(142), convertFloat(137));
        curves1[2].addKnot(convertFloat(255), convertFloat(255));
        cf2rgb.setCurves(curves1);

        CurvesFilter cf2 = new CurvesFilter();
        Curve c2 = new Curve();
        c2.addKnot(convertFloat(12), convertFloat(14));
        c2.addKnot(convertFloat(123), convertFloat(125));
        c2.addKnot(convertFloat(254), convertFloat(251));
        cf2.setCurve(c2);

        // The first knots of the first two curves put output 0 at inputs 7 and 9, darkening the
        // deepest shadows of those two channels.
        CurvesFilter cf3rgb = new CurvesFilter();
        Curve[] curves3 = new Curve[3];
        curves3[0] = new Curve();
        curves3[0].addKnot(convertFloat(7), 0.0f);
        curves3[0].addKnot(convertFloat(255), convertFloat(255));
        curves3[1] = new Curve();
        curves3[1].addKnot(convertFloat(9), 0.0f);
        curves3[1].addKnot(convertFloat(255), convertFloat(255));
        curves3[2] = new Curve();
        curves3[2].addKnot(0.0f, 0.0f);
        curves3[2].addKnot(convertFloat(134), convertFloat(120));
        curves3[2].addKnot(convertFloat(255), convertFloat(255));
        cf3rgb.setCurves(curves3);

        CurvesFilter cf3 = new CurvesFilter();
        Curve c3 = new Curve();
        c3.addKnot(0.0f, 0.0f);
        c3.addKnot(convertFloat(113), convertFloat(121));
        c3.addKnot(1.0f, 1.0f);
        cf3.setCurve(c3);

        // Only the third curve gets a bend, 64 to 53. The first two run straight from 0 to 1 and
        // leave their channels as they are.
        CurvesFilter cfb = new CurvesFilter();
        Curve[] curves = new Curve[3];
        curves[0] = new Curve();
        curves[0].addKnot(0.0f, 0.0f);
        curves[0].addKnot(1.0f, 1.0f);
        curves[1] = new Curve();
        curves[1].addKnot(0.0f, 0.0f);
        curves[1].addKnot(1.0f, 1.0f);
        curves[2] = new Curve();
        curves[2].addKnot(0.0f, 0.0f);
        curves[2].addKnot(convertFloat(64), convertFloat(53));
        curves[2].addKnot(convertFloat(245), convertFloat(244));
        curves[2].addKnot(1.0f, 1.0f);
        cfb.setCurves(curves);

        int[] src = AndroidUtils.bitmapToIntArray(initialImage);

        cf.filter(src, width, height);
        // Each call rewrites only its own channel from a table, raising that channel's black point
        // to 6, 8 or 12. For green, the low output of 3 leaves a floor, so inputs at or below 8
        // become 3.
        applyCustomBlueLevelsFilter(src, width, height, 6, 255, 1.0f, 0, 255);
        applyCustomGreenLevelsFilter(src, width, height, 8, 255, 1.0f, 3, 255);
        applyCustomRedLevelsFilter(src, width, height, 12, 255, 1.0f, 0, 255);
        // Levels on all channels with gamma 1.3 and output capped at 250: 34 and below become 0,
        // and 255 becomes 250.
        applyCustomLevelsFilter(src, width, height, 34, 255, 1.3f, 0, 250);

        cf2rgb.filter(src, width, height);
        cf2.filter(src, width, height);

        Bitmap med1 = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        // 0.91 keeps most of the colour and pulls it slightly toward gray; 1.0 would leave it
        // unchanged.
        med1 = applyCustomSaturationFilter(med1, 0.91f);

        src = AndroidUtils.bitmapToIntArray(med1);

        cf3rgb.filter(src, width, height);
        cf3.filter(src, width, height);

        // This brightening runs before cfb, so cfb's third-channel bend sees values that are
        // already stretched upward.
        applyCustomLevelsFilter(src, width, height, 0, 216, 1.0f, 0, 255);

        cfb.filter(src, width, height);

        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Spotlight", dstBitmap);

    }

    /**
     * Filter: "Poppy"
     * @param context The context the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnPoppyFilter (Context context, Bitmap initialImage) {

        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        // Curve for all channels: its first knot maps 23 to 0, crushing the darkest tones, and the
        // midpoint lifts 122 to 134.
        CurvesFilter cf = new CurvesFilter();
        Curve curve = new Curve();
        curve.addKnot(convertFloat(23), 0.0f);
        curve.addKnot(convertFloat(122), convertFloat(134));
        curve.addKnot(convertFloat(255), convertFloat(255));
        cf.setCurve(curve);

        int[] src = AndroidUtils.bitmapToIntArray(initialImage);

        cf.filter(src, width, height);

        // The first pass stretches 0..242 over the full range with gamma 1.15, which lifts 121 to
        // 140. The second then stretches 18..235 of that output, so the pair darkens shadows and
        // brightens highlights in turn.
        applyCustomLevelsFilter(src, width, height, 0, 242, 1.15f, 0, 255);
        applyCustomLevelsFilter(src, width, height, 18, 235, 1.1f, 0, 255);

        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Poppy", dstBitmap);

    }

    /**
     * Filter: "Milkshake"
     * @param context The context the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnMilkshakeFilter (Context context, Bitmap initialImage) {

        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        // Curve for all channels with a flat start: inputs 0 and 60 both map to 24, raising the
        // shadows to a gray floor, and 255 tops out at 241.
        CurvesFilter cf = new CurvesFilter();
        Curve curve = new Curve();
        curve.addKnot(0.0f, convertFloat(24));
        curve.addKnot(convertFloat(60), convertFloat(24));
        curve.addKnot(convertFloat(121), convertFloat(147));
        curve.addKnot(convertFloat(255), convertFloat(241));
        cf.setCurve(curve);

        CurvesFilter cf2 = new CurvesFilter();
        Curve[] curves = new Curve[3];
        curves[0] = new Curve();
        curves[0].addKnot(0.0f, convertFloat(11));
        curves[0].addKnot(convertFloat(131), convertFloat(124));
        curves[0].addKnot(convertFloat(255), convertFloat(255));
        // curves[1] and curves[2] are the same Curve object. Those two channels get an identical
        // mapping, and any edit to c2 affects both.
        Curve c2 = new Curve();
        c2.addKnot(0.0f, convertFloat(1));
        c2.addKnot(convertFloat(127), convertFloat(124));
        c2.addKnot(convertFloat(255), convertFloat(244));
        curves[1] = c2;
        curves[2] = c2;
        cf2.setCurves(curves);

        int[] src = AndroidUtils.bitmapToIntArray(initialImage);
        cf.filter(src, width, height);
        // Mixes 5% of a constant 160 into each channel, so 0 becomes 8 and 255 becomes 250. Alpha
        // is passed as 256, so fully opaque pixels compute about 255.05 and are capped at 255.
        applyCustomBlendFilter(src, width, height, 160, 160, 160, 256, 0.05f);

        cf2.filter(src, width, height);

        Bitmap med1 = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        // Saturation 0 removes any colour tint that cf2 added; only its effect on brightness
        // remains.
        med1 = applyCustomSaturationFilter(med1, 0.0f);
        src = AndroidUtils.bitmapToIntArray(med1);

        // Final levels with gamma 1.25 and output capped at 233, so white ends at 233 and the
        // whole image stays muted.
        applyCustomLevelsFilter(src, width, height, 0, 245, 1.25f, 0, 233);

        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Milkshake", dstBitmap);

    }

    /**
     * Filter: "Dreamland"
     * @param context The context the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnDreamlandFilter (Context context, Bitmap initialImage) {

        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        CurvesFilter cf1 = new CurvesFilter();
        Curve c1 = new Curve();
        c1.addKnot(0.0f, 0.0f);
        c1.addKnot(convertFloat(122), convertFloat(126));
        c1.addKnot(convertFloat(255), convertFloat(255));
        cf1.setCurve(c1);

        // Only c1b[2] gets knots added (136 to 125). c1b[0] and c1b[1] are fresh Curve objects
        // with nothing added.
        CurvesFilter cf1b = new CurvesFilter();
        Curve[] c1b = new Curve[3];
        c1b[0] = new Curve();
        c1b[1] = new Curve();
        c1b[2] = new Curve();
        c1b[2].addKnot(0.0f, 0.0f);
        c1b[2].addKnot(convertFloat(136), convertFloat(125));
        c1b[2].addKnot(1.0f, 1.0f);
        cf1b.setCurves(c1b);

        CurvesFilter cf2 = new CurvesFilter();
        Curve c2 = new Curve();
        // The first two knots share output 59, so inputs from 0 to 9 map to 59 and the shadows are
        // lifted to a flat floor.
        c2.addKnot(0.0f, convertFloat(59));
        c2.addKnot(convertFloat(9), convertFloat(59));
        c2.addKnot(convertFloat(134), convertFloat(123));
        c2.addKnot(convertFloat(254), convertFloat(255));
        cf2.setCurve(c2);

        // A curve for all channels: input 7 maps to 0, and 215 is raised to 242.
        CurvesFilter brightnessFilter = new CurvesFilter();
        Curve cbCurve = new Curve();
        cbCurve.addKnot(convertFloat(7), 0.0f);
        cbCurve.addKnot(convertFloat(215), convertFloat(242));
        cbCurve.addKnot(1.0f, 1.0f);
        brightnessFilter.setCurve(cbCurve);

        CurvesFilter adjFilter = new CurvesFilter();
        Curve adjCurve = new Curve();
        adjCurve.addKnot(0.0f, 0.0f);
        adjCurve.addKnot(convertFloat(59), convertFloat(57));
        adjCurve.addKnot(convertFloat(174), convertFloat(197));
        adjCurve.addKnot(convertFloat(255), convertFloat(225));
        adjFilter.setCurve(adjCurve);

        // The first curve is a straight 0 to 1 line. The other two carry only mid-range knots: 71
        // to 70 and 214 to 207 for the second, and a single knot from 38 to 41 for the third.
        CurvesFilter adjFilterRGB = new CurvesFilter();
        Curve[] adjCurves = new Curve[3];
        adjCurves[0] = new Curve();
        adjCurves[0].addKnot(0.0f, 0.0f);
        adjCurves[0].addKnot(1.0f, 1.0f);
        adjCurves[1] = new Curve();
        adjCurves[1].addKnot(convertFloat(71), convertFloat(70));
        adjCurves[1].addKnot(convertFloat(214), convertFloat(207));
        adjCurves[2] = new Curve();
        adjCurves[2].addKnot(convertFloat(38), convertFloat(41));
        adjFilterRGB.setCurves(adjCurves);

        int[] src = AndroidUtils.bitmapToIntArray(initialImage);

        // cf1b runs before cf1, so the per-channel bend is applied first and the shared curve acts
        // on its result.
        cf1b.filter(src, width, height);
        cf1.filter(src, width, height);

        brightnessFilter.filter(src, width, height);

        // Levels for all channels use black point 33 and gamma 1.23. The per-channel tweaks then
        // raise the red and green black points to 7 and 10. Blue keeps its input range but lifts
        // its output floor to 11, so blue 0 becomes 11.
        applyCustomLevelsFilter(src, width, height, 33, 255, 1.23f, 0, 255);
        applyCustomRedLevelsFilter(src, width, height, 7, 255, 1.0f, 0, 255);
        applyCustomGreenLevelsFilter(src, width, height, 10, 255, 1.03f, 0, 255);
        applyCustomBlueLevelsFilter(src, width, height, 0, 255, 1.0f, 11, 255);

        cf2.filter(src, width, height);

        // Mixes 13% of a near-gray colour into every channel, softening contrast. For red (124), 0
        // becomes 16 and 255 becomes 237.
        applyCustomBlendFilter(src, width, height, 124, 123, 123, 255, 0.13f);

        adjFilterRGB.filter(src, width, height);
        adjFilter.filter(src, width, height);

        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Dreamland", dstBitmap);
    }


    /**
     * Filter: "Classic"
     * @param context The context of the app.
     * @param initialImage The image you're trying to apply the filter to.
     */
    private static Filter returnClassicFilter (Context context, Bitmap initialImage) {

        int width = initialImage.getWidth();
        int height = initialImage.getHeight();

        // Curve for all channels: black is raised to 17, 99 is lifted to 128, and white ends at
        // 251.
        CurvesFilter cf1 = new CurvesFilter();
        Curve c1 = new Curve();
        c1.addKnot(0.0f, convertFloat(17));
        c1.addKnot(convertFloat(99), convertFloat(128));
        c1.addKnot(convertFloat(255), convertFloat(251));
        cf1.setCurve(c1);

        // Per-channel curves pinned at 0 and 1, each pulling its midpoint down. The second is
        // strongest, sending 146 to 95.
        CurvesFilter cf2 = new CurvesFilter();
        Curve[] c = new Curve[3];
        c[0] = new Curve();
        c[0].addKnot(0.0f, 0.0f);
        c[0].addKnot(convertFloat(128), convertFloat(114));
        c[0].addKnot(1.0f, 1.0f);
        c[1] = new Curve();
        c[1].addKnot(0.0f, 0.0f);
        c[1].addKnot(convertFloat(146), convertFloat(95));
        c[1].addKnot(1.0f, 1.0f);
        c[2] = new Curve();
        c[2].addKnot(0.0f, 0.0f);
        c[2].addKnot(convertFloat(132), convertFloat(116));
        c[2].addKnot(1.0f, 1.0f);
        cf2.setCurves(c);

        // Applied after desaturation. Its two top knots both reach 255, so everything from 245 up
        // is white, and 94 is lifted sharply to 154.
        CurvesFilter cf = new CurvesFilter();
        Curve curve = new Curve();
        curve.addKnot(convertFloat(39), convertFloat(37));
        curve.addKnot(convertFloat(94), convertFloat(154));
        curve.addKnot(convertFloat(245), convertFloat(255));
        curve.addKnot(convertFloat(255), convertFloat(255));
        cf.setCurve(curve);

        int[] src = AndroidUtils.bitmapToIntArray(initialImage);

        // cf2 runs before cf1, so the shared curve acts on the tinted image; curves applied in the
        // other order give a different result.
        cf2.filter(src, width, height);
        cf1.filter(src, width, height);

        Bitmap med1 = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        med1 = applyCustomSaturationFilter(med1, 0.0f);

        src = AndroidUtils.bitmapToIntArray(med1);
        cf.filter(src, width, height);

        // The first pass sets black at 38. The second stretches 16..200 of that output over the
        // full range, so anything the first pass left at 200 or above ends up white.
        applyCustomLevelsFilter(src, width, height, 38, 255, 1.0f, 0, 255);
        applyCustomLevelsFilter(src, width, height, 16, 200, 1.0f, 0, 255);

        Bitmap dstBitmap = Bitmap.createBitmap(src, width, height, Bitmap.Config.ARGB_8888);
        dstBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return new Filter("Classic", dstBitmap);
    }

    /**
     * Helper Method: Custom Saturation filter
     * @param bitmap The filter in progress.
     * @param saturation A float that describes how much saturation (1.0 to take no real saturation out).
     */
    private static Bitmap applyCustomSaturationFilter(Bitmap bitmap, float saturation) {
        // Draws the input onto a new ARGB_8888 bitmap of the same size through a colour-matrix
        // paint, so the input bitmap is left as it was. setSaturation(0) gives gray, and 1 gives
        // the identity matrix.
        Bitmap filteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        Canvas canvas = new Canvas(filteredBitmap);
        Paint p = new Paint();
        p.setColorFilter(cmcf);
        // Drawing at 0,0 onto a canvas of equal size passes every pixel through the filter once.
        canvas.drawBitmap(bitmap, 0, 0, p);
        return filteredBitmap;
    }

    /**
     * Helper Method: Custom blend layer.
     * @param src Image int pixel array.
     * @param width The image width.
     * @param height The image height.
     * @param r The red value.
     * @param g The green value.
     * @param b The blue value.
     * @param a The alpha value.
     * @param blend How much blend to use.
     */
    private static void applyCustomBlendFilter(int[] src, int width, int height, int r, int g, int b, int a, float blend) {

        // Each channel is a linear mix: out = in * (1 - blend) + value * blend. Blend 0 leaves
        // pixels as they are, and blend 1 replaces them with the given colour.
        float input_blend = 1.0f - blend;

        // The colour side of the mix is the same for every pixel, so it is computed once before
        // the loop.
        float blend_r = (r * blend);
        float blend_a = (a * blend);
        float blend_b = (b * blend);
        float blend_g = (g * blend);

        // Walks width*height entries, so src must hold at least that many pixels.
        for (int i = 0; i < (width*height); i++) {

            // With blend between 0 and 1 and a non-negative alpha, the sum cannot drop below 0, so
            // only the upper clamp is needed here. It matters when a is 256.
            int out_a = Math.min((int)(((src[i] & 0xff000000) >>> 24) * input_blend + blend_a), 255);
            // The int cast truncates rather than rounds; 237.97 becomes 237 in the Dreamland
            // blend.
            int out_r = Math.max(0, Math.min((int)(((src[i] & 0x00ff0000) >>> 16) * input_blend + blend_r), 255));
            int out_g = Math.max(0, Math.min((int)(((src[i] & 0x0000ff00) >>> 8) * input_blend + blend_g), 255));
            int out_b = Math.max(0, Math.min((int)((src[i] & 0x000000ff) * input_blend + blend_b), 255));

            // Repacks the clamped channels in ARGB order into the same slot.
            src[i] = (out_a << 24 | out_r << 16 | out_g << 8 | out_b);

        }
    }

    /**
     * Methods: Levels Filter Methods.
     * @param low_in The previous lower input value.
     * @param high_in The previous higher input value.
     * @param gamma New gammma value.
     * @param low_out The new lower output value.
     * @param high_out The new higher output value.
     */
    private static int[] getLut(int low_in, int high_in, float gamma, int low_out, int high_out) {

        // One entry per possible 8-bit channel value, so a pass needs 256 pow calls however many
        // pixels it touches.
        int[] lut = new int[256];

        float low = low_in;
        float high = high_in;

        // Equal bounds would make range_in zero and divide by zero in the loop, so the upper bound
        // is moved up by one.
        if (low == high) {
          high += 1;
        }

        float range_in = high - low;
        // range_out can be narrower than 0..255, as in the passes that cap output at 223, 233 or
        // 250.
        final int range_out = high_out - low_out;

        // Gamma above 1 gives an exponent below 1, which lifts mid tones. With getLut(0, 242,
        // 1.15f, 0, 255), input 121 has base 0.5, 0.5 to the power 0.87 is about 0.547, and the
        // entry becomes 140.
        final float inverse_gamma = 1.0f / gamma;

        // These log lines run every time a table is built, so once per levels pass.
        Log.i("", "low_in = " + low + ", low_out = " + low_out);
        Log.i("", "high_in = " + high + ", high_out = " + high_out);
        Log.i("", "gamma = " + gamma);
        Log.i("", "inverse gamma = " + inverse_gamma);

        for (int j = 0; j < 256; j++) {
            // The curve is scaled by range_out and lifted by low_out, so it spans low_out..high_out.
            // Inputs below low_in give a negative base, and pow turns that into a negative value
            // or NaN. NaN casts to 0, so both cases end up clamped to low_out. For example,
            // getLut(0, 216, 1.0f, 0, 255) maps 108 to 0.5 * 255 + 0.5, giving 128, and every
            // input from 216 up clamps to 255.
            double calculated_value = Math.pow((j - low_in) / range_in, inverse_gamma) * range_out + low_out;
            lut[j] = (int)(0.5 + calculated_value);
            // The clamps keep every entry within low_out..high_out. The shift-and-or packing in
            // the apply methods needs values of at most 255 so that one channel cannot spill into
            // the next.
            if (lut[j] > high_out) {
                lut[j] = high_out;
            }
            if (lut[j] < low_out) {
                lut[j] = low_out;
            }
        }

        return lut;
    }

    /**
     * Runs one table over the red, green and blue of every entry in src and leaves alpha as it
     * was. It walks src.length rather than width*height.
     */
    private static void applyCustomLevelsFilter(int[] src, int width, int height, int low_in, int high_in, float mid_in, int low_out, int high_out) {

        int[] lut = getLut(low_in, high_in, mid_in, low_out, high_out);

        for (int i = 0; i < src.length; i++) {
          // The shift already yields 0..255, so min leaves alpha unchanged.
          int a = Math.min((src[i] & 0xff000000) >>> 24, 255);
          int r = lut[(src[i] >>> 16) & 0xff];
          int g = lut[(src[i] >>> 8) & 0xff];
          int b = lut[src[i] & 0xff];
          src[i] = a << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Rewrites only the red byte. The mask 0xff00ffff keeps alpha, green and blue, and the table
     * value is ORed back into bits 16 to 23.
     */
    private static void applyCustomRedLevelsFilter(int[] src, int width, int height, int low_in, int high_in, float mid_in, int low_out, int high_out) {

        int[] lut = getLut(low_in, high_in, mid_in, low_out, high_out);

        for (int i = 0; i < src.length; i++) {
          int r = lut[(src[i] >>> 16) & 0xff];
          src[i] = (src[i] & 0xff00ffff) | r << 16;
        }
    }

    /**
     * Same scheme for blue, the lowest byte: mask 0xffffff00 keeps alpha, red and green.
     */
    private static void applyCustomBlueLevelsFilter(int[] src, int width, int height, int low_in, int high_in, float mid_in, int low_out, int high_out) {

        int[] lut = getLut(low_in, high_in, mid_in, low_out, high_out);

        for (int i = 0; i < src.length; i++) {
          int b = lut[src[i] & 0xff];
          src[i] = (src[i] & 0xffffff00) | b;
        }
    }

    /**
     * Same scheme for green in bits 8 to 15: mask 0xffff00ff keeps the other three bytes.
     */
    private static void applyCustomGreenLevelsFilter(int[] src, int width, int height, int low_in, int high_in, float mid_in, int low_out, int high_out) {

        int[] lut = getLut(low_in, high_in, mid_in, low_out, high_out);

        for (int i = 0; i < src.length; i++) {
          int g = lut[(src[i] >>> 8) & 0xff];
          src[i] = (src[i] & 0xffff00ff) | g << 8;
        }
    }

}
