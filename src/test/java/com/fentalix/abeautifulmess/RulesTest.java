/*
 * Checks the lower-level rules the screens depend on, each with small hand-built input. Every
 * named filter gives its own pixels, and the collage parser scales frames and paths alike. The
 * rotation detector reports signed, short-way angles. Text and path drawables draw where their
 * bounds and stroke width say, and an image view keeps its layers centred when drawn larger.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: filters, collage descriptions, the rotation gesture and drawing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void eachFilterChangesPixelsItsOwnWayAndUnknownIsNone() {
        // A 16-pixel row in which red climbs by 16, green falls by 16 and blue climbs by 8, so
        // every pixel differs; at x = 1 the colour is 0xFF10EF08.
        Bitmap photo = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            photo.setPixel(x, 0, 0xFF000000 | (x * 16) << 16 | (255 - x * 16) << 8 | (x * 8));
        }
        List<String> seen = new ArrayList<String>();
        for (String name : new String[] { "Classic", "Spotlight", "Milkshake", "Poppy", "Dreamland", "Vampire" }) {
            Filter filter = Filter.getFilterOfType(name, RuntimeEnvironment.getApplication(), photo);
            assertEquals(name, filter.getName());
            // Each filter's row is kept as a hex string; it must match no earlier filter's row and
            // must differ from the photo.
            StringBuilder pixels = new StringBuilder();
            for (int x = 0; x < 16; x++) {
                pixels.append(Integer.toHexString(filter.getImage().getPixel(x, 0))).append(' ');
            }
            assertFalse(name, seen.contains(pixels.toString()));
            seen.add(pixels.toString());
            assertFalse(filter.getImage().sameAs(photo));
        }
        // An unknown name yields a filter named None whose image is the very same bitmap, not a
        // copy.
        Filter none = Filter.getFilterOfType("Sepia", RuntimeEnvironment.getApplication(), photo);
        assertEquals("None", none.getName());
        assertSame(photo, none.getImage());
    }

    @Test
    public void spotlightAndMilkshakeUseTheirOwnChannelCurves() {
        // One dark grey and one brown pixel, so each filter's curve can be checked on a single
        // channel within a small tolerance.
        Bitmap photo = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        photo.setPixel(0, 0, 0xFF222222);
        photo.setPixel(1, 0, 0xFF996600);
        // Spotlight's last channel curves take a dark grey's red to black and keep its blue low.
        int shadow = Filter.getFilterOfType("Spotlight", RuntimeEnvironment.getApplication(), photo).getImage().getPixel(0, 0);
        assertEquals(0x00, Color.red(shadow), 4);
        assertEquals(0x29, Color.blue(shadow), 4);
        // Milkshake's channel curves darken a brown before it turns grey.
        int brown = Filter.getFilterOfType("Milkshake", RuntimeEnvironment.getApplication(), photo).getImage().getPixel(1, 0);
        assertEquals(0x85, Color.red(brown), 1);
    }

    @Test
    public void collageDescriptionIsScaledForLowMemory() throws Exception {
        // Frame width, clip bounds and border bounds are all expected at 1224, so the scale must
        // reach the paths as well as the plain sizes.
        float scale = 0.59765625f;
        CollageXMLParser.CollageData data = new CollageXMLParser().parse(
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.collage_square_2), scale);
        assertEquals(2, data.collageFrames.size());
        CollageXMLParser.CollageFrame frame = data.collageFrames.get(1);
        assertEquals(1224, frame.width);
        assertEquals(ABMConstants.ASPECT_RATIO_SQUARE_ID, frame.aspect_ratio_id);
        RectF clip = new RectF();
        frame.clip_path.computeBounds(clip, true);
        assertEquals(new RectF(0, 0, 1224, 1224), clip);
        RectF border = new RectF();
        data.borderPath.computeBounds(border, true);
        assertEquals(new RectF(0, 0, 1224, 1224), border);

        CollageXMLParser.CollageData wide = new CollageXMLParser().parse(
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.collage_wide_1), 1.0f);
        assertEquals(1024, wide.collageFrames.get(1).x);
        // At scale 1.0 the wide layout's second frame sits at x 1024 and has no clip path, which
        // stays null.
        assertEquals(null, wide.collageFrames.get(1).clip_path);
    }

    /**
     * Puts pointer 0 at (100, 100) and pointer 1 50 px away at fromDegrees, then moves pointer 1
     * to toDegrees and returns the angle last reported; NaN remains if the listener never fires.
     */
    private static float turn(float fromDegrees, float toDegrees) {
        final float[] reported = { Float.NaN };
        RotationGestureDetector detector = new RotationGestureDetector(
                new RotationGestureDetector.OnRotationGestureListener() {
                    @Override
                    public void OnRotation(RotationGestureDetector d) {
                        reported[0] = d.getAngle();
                    }
                });
        long down = SystemClock.uptimeMillis();
        // Screen y grows downward, so a positive angle here moves the pointer clockwise on screen.
        double a = Math.toRadians(fromDegrees);
        double b = Math.toRadians(toDegrees);
        detector.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits marks the second pointer as
        // the one going down.
        detector.onTouchEvent(TestSupport.two(down, down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100,
                100 + 50 * (float) Math.cos(a), 100 + 50 * (float) Math.sin(a)));
        detector.onTouchEvent(TestSupport.two(down, down + 20, MotionEvent.ACTION_MOVE, 100, 100,
                100 + 50 * (float) Math.cos(b), 100 + 50 * (float) Math.sin(b)));
        return reported[0];
    }

    @Test
    public void rotationIsClockwisePositiveAndTakesTheShortWay() {
        assertEquals(30, turn(0, 30), 0.5f);
        assertEquals(-30, turn(0, -30), 0.5f);
        // 170 to 190 crosses 180, and the detector must report +20, the short way, not -340.
        assertEquals(20, turn(170, 190), 0.5f);
    }

    @Test
    public void centredAndRightTextMoveWithTheirBounds() {
        for (int gravity : new int[] { Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT }) {
            // For centred and right gravity alike, the text is drawn, its bounds are moved 100 px
            // right, and it is drawn again; the second picture from x = 100 must equal the first
            // from x = 0.
            TextDrawable text = new TextDrawable("A wide line\nab", Typeface.DEFAULT, gravity, 200, 400);
            Bitmap first = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            text.draw(new Canvas(first));
            Rect r = text.getBounds();
            text.setBounds(r.left + 100, r.top, r.right + 100, r.bottom);
            Bitmap moved = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            text.draw(new Canvas(moved));
            assertTrue(Bitmap.createBitmap(first, 0, 0, 500, 300).sameAs(Bitmap.createBitmap(moved, 100, 0, 500, 300)));
        }
    }

    @Test
    public void pathDrawableWithoutScaleStrokesAtItsWidth() {
        Path line = new Path();
        line.moveTo(0, 50);
        line.lineTo(100, 50);
        PathDrawable drawable = new PathDrawable(line);
        drawable.setStrokeWidth(10);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // The stroke is centred on y = 50, so a 10 px width covers 45 to 55; the pixel at y = 53
        // is white only if that width is used unscaled.
        assertEquals(Color.WHITE, bitmap.getPixel(50, 53));
    }

    @Test
    public void layerDrawnLargerIsCentredAsOnScreen() {
        EditableImageView view = new EditableImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 300);
        Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setIcon(new DoodleLayer(new BitmapDrawable(view.getResources(), red), 0, view, RuntimeEnvironment.getApplication()));
        // Drawn at twice the view's 400 by 300, the layer must still cover the centre pixel (400,
        // 300), keeping the same centred place it has in the view.
        Bitmap twice = view.getScaledBaseBitmap(800, 600);
        assertEquals(Color.RED, twice.getPixel(400, 300));
    }
}
