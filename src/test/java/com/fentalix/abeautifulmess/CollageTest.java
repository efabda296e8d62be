/*
 * Robolectric tests of the collage flow. They cover CollageBuilderActivity's choice of layout per
 * aspect, how CollageSelectorActivity lays out spots, border and edge, and which spot receives
 * photos, art, colours and gallery picks. They also cover the JPEG that done saves and hands to
 * EditorActivity, rebaking a clipped spot, and the back button. Each test calls TestSupport.settle
 * after each step whose result it checks, then reads views back by id and checks their sizes and
 * pixels.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    @Before
    public void setUp() throws Exception {
        // The done test expects this 400 by 300 green photo from the first cell of the pictures
        // grid.
        TestSupport.host();
        TestSupport.photo("green.jpg", 400, 300, Color.GREEN, 1000000000L);
    }

    /**
     * Starts CollageSelectorActivity with the given aspect and collage id as intent extras and
     * runs it through setup. It calls TestSupport.settle before returning, and the tests read spot
     * sizes right after.
     */
    private static CollageSelectorActivity selector(int aspect, int collage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageSelectorActivity.class);
        intent.putExtra(ABMConstants.ASPECT_RATIO_ID, aspect);
        intent.putExtra(ABMConstants.COLLAGE_ID, collage);
        CollageSelectorActivity activity = Robolectric.buildActivity(CollageSelectorActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static int centre(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw. The pixel comes from the view's own drawing, not from the screen.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static void chooseColour(Activity activity, int index) {
        // Opens the colours panel, whose current flipper child is a scroll view with one row of
        // swatches. The index counts from 0, so index 2 is the swatch the tests compare with
        // R.color.color_3.
        activity.findViewById(R.id.colorsButton).performClick();
        ViewFlipper panels = (ViewFlipper) activity.findViewById(R.id.inputViewContainer);
        ((LinearLayout) ((HorizontalScrollView) panels.getCurrentView()).getChildAt(0)).getChildAt(index).performClick();
    }

    @Test
    public void builderSwitchesAspectsAndOpensTheChosenCollage() {
        Activity builder = Robolectric.buildActivity(CollageBuilderActivity.class).setup().get();
        TestSupport.settle();
        GridView grid = (GridView) builder.findViewById(R.id.selectionGrid);
        // Square is the aspect selected on open and offers two collages, whose grid thumbnails
        // must already be decoded bitmaps.
        assertTrue(builder.findViewById(R.id.squareAspectButton).isSelected());
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        builder.findViewById(R.id.tallAspectButton).performClick();
        TestSupport.settle();
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(builder.findViewById(R.id.tallAspectButton).isSelected());
        assertTrue(!builder.findViewById(R.id.squareAspectButton).isSelected());
        builder.findViewById(R.id.wideAspectButton).performClick();
        TestSupport.settle();
        // Grid items are drawable ids, so the wide list's first entry is looked up by the resource
        // name collage_wide_1.
        assertEquals(drawable(builder, "collage_wide_1"), grid.getAdapter().getItem(0));
        builder.findViewById(R.id.squareAspectButton).performClick();
        TestSupport.settle();
        // Clicking position 1 in the square grid must open the selector with collage id 2, one
        // more than the position.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent open = shadowOf(builder).getNextStartedActivity();
        assertEquals(CollageSelectorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ABMConstants.ASPECT_RATIO_SQUARE_ID, open.getIntExtra(ABMConstants.ASPECT_RATIO_ID, 0));
        assertEquals(2, open.getIntExtra(ABMConstants.COLLAGE_ID, 0));
    }

    private static int drawable(Activity a, String name) {
        return a.getResources().getIdentifier(name, "drawable", a.getPackageName());
    }

    @Test
    public void collagesLayOutForTheirAspectWithBorderAndEdge() {
        CollageSelectorActivity tall = selector(ABMConstants.ASPECT_RATIO_TALL_ID, 1);
        View main = tall.findViewById(R.id.collageLayoutMain);
        // The tall collage's main layout keeps the tall aspect within 0.02, and its first spot is
        // half as high within a pixel. The border and edge overlays line up with the main layout
        // horizontally.
        assertEquals(ABMConstants.ASPECT_RATIO_TALL, (float) main.getWidth() / main.getHeight(), 0.02f);
        assertEquals(main.getHeight() / 2, tall.findViewById(R.id.collageSpot1).getHeight(), 1);
        for (int id : new int[] {R.id.borderView, R.id.edgeView}) {
            assertEquals(main.getLeft(), tall.findViewById(id).getLeft());
            assertEquals(main.getWidth(), tall.findViewById(id).getWidth());
        }

        CollageSelectorActivity triangles = selector(ABMConstants.ASPECT_RATIO_SQUARE_ID, 2);
        EditableImageView spot1 = (EditableImageView) triangles.findViewById(R.id.collageSpot1);
        // Collage 2 has clipped spots, so its first spot carries a clip path.
        assertTrue(spot1.getClipPath() != null);
        ImageView border = (ImageView) triangles.findViewById(R.id.borderView);
        ImageView edge = (ImageView) triangles.findViewById(R.id.edgeView);
        // The edge stroke is always twice the border stroke: 30 and 60 at the default, 10 and 20
        // once the size bar moves to 10. The border view's centre is white.
        assertEquals(30, ((PathDrawable) border.getDrawable()).getStrokeWidth());
        assertEquals(60, ((PathDrawable) edge.getDrawable()).getStrokeWidth());
        assertEquals(Color.WHITE, centre(border));
        ((SeekBar) triangles.findViewById(R.id.frameSizeBar)).setProgress(10);
        assertEquals(10, ((PathDrawable) border.getDrawable()).getStrokeWidth());
        assertEquals(20, ((PathDrawable) edge.getDrawable()).getStrokeWidth());
    }

    @Test
    public void tappedSpotTakesEachKindOfInputAndDoneBuildsTheCollage() throws Exception {
        CollageSelectorActivity activity = selector(ABMConstants.ASPECT_RATIO_WIDE_ID, 1);
        View collage = activity.findViewById(R.id.collageView);
        EditableImageView spot1 = (EditableImageView) activity.findViewById(R.id.collageSpot1);
        EditableImageView spot2 = (EditableImageView) activity.findViewById(R.id.collageSpot2);
        View done = TestSupport.bar(activity, R.id.actionBarDoneButton);
        View main = activity.findViewById(R.id.collageLayoutMain);
        // y is the vertical middle of the collage; taps at a quarter and three quarters of its
        // width land in the left and right spots of wide collage 1.
        float y = main.getTop() + main.getHeight() / 2f;

        // A device photo into the first spot.
        activity.findViewById(R.id.picturesButton).performClick();
        GridView photos = (GridView) ((ViewFlipper) activity.findViewById(R.id.inputViewContainer)).getCurrentView();
        // With no spot tapped yet, the first photo goes into the first spot.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        TestSupport.settle();
        assertTrue(TestSupport.near(Color.GREEN, centre(spot1)));
        done.performClick();
        // One filled spot is not enough, so done must not start the editor.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Background art into the second spot, then a colour over it.
        TestSupport.tap(collage, main.getLeft() + main.getWidth() * 0.75f, y);
        activity.findViewById(R.id.backgroundsButton).performClick();
        TestSupport.settle();
        GridView art = (GridView) activity.findViewById(R.id.itemCollectionGrid);
        art.performItemClick(art.getChildAt(0), 0, 0);
        TestSupport.settle();
        assertTrue(TestSupport.near(0xFFF5E6C8, centre(spot2)));
        // spot1 must keep its photo when art goes into spot2.
        assertTrue(TestSupport.near(Color.GREEN, centre(spot1)));
        // The colour replaces the art as spot2's background, and with both spots filled the done
        // button becomes visible.
        chooseColour(activity, 2);
        int red = activity.getResources().getColor(R.color.color_3);
        assertEquals(red, spot2.getBgColor());
        assertEquals(View.VISIBLE, done.getVisibility());

        // A gallery pick replaces the first spot's photo.
        TestSupport.tap(collage, main.getLeft() + main.getWidth() * 0.25f, y);
        TestSupport.photo("blue.jpg", 300, 400, Color.BLUE, 2000000000L);
        activity.findViewById(R.id.picturesButton).performClick();
        activity.findViewById(R.id.galleryButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a request started through a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(ABMConstants.RESULT_LOAD_IMAGE, pick.requestCode & 0xffff);
        Uri blue = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Delivering the result runs onActivityResult, which looks up the orientation for this Uri
        // and replaces spot1's photo.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(blue));
        TestSupport.settle();
        assertTrue(TestSupport.near(Color.BLUE, centre(spot1)));
        assertEquals(red, spot2.getBgColor());

        done.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(ABMConstants.ASPECT_RATIO_WIDE_ID, editor.getIntExtra(ABMConstants.ASPECT_RATIO_ID, 0));
        Bitmap saved = BitmapFactory.decodeFile(editor.getData().getPath());
        int memory = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        // The saved JPEG has the full output size ABMConstants gives for this memory class, not
        // the on-screen size. Its left quarter is blue, its right quarter the chosen red, and its
        // middle falls on the white border.
        assertEquals(ABMConstants.getAspectRatioWidthFromId(3, memory), saved.getWidth());
        assertEquals(ABMConstants.getAspectRatioHeightFromId(3, memory), saved.getHeight());
        int h = saved.getHeight() / 2;
        assertTrue(TestSupport.near(Color.BLUE, saved.getPixel(saved.getWidth() / 4, h)));
        assertTrue(TestSupport.near(red, saved.getPixel(saved.getWidth() * 3 / 4, h)));
        assertTrue(TestSupport.near(Color.WHITE, saved.getPixel(saved.getWidth() / 2, h)));
    }

    @Test
    public void clickedSpotTakesTheInput() {
        CollageSelectorActivity activity = selector(ABMConstants.ASPECT_RATIO_SQUARE_ID, 1);
        EditableImageView spot1 = (EditableImageView) activity.findViewById(R.id.collageSpot1);
        EditableImageView spot2 = (EditableImageView) activity.findViewById(R.id.collageSpot2);
        // A click, not only a tap gesture, must also select the spot that receives the next input.
        spot2.performClick();
        chooseColour(activity, 2);
        assertEquals(activity.getResources().getColor(R.color.color_3), spot2.getBgColor());
        assertEquals(Color.WHITE, spot1.getBgColor());
    }

    @Test
    public void clippedSpotPlacedAgainShowsItsNewPhoto() throws Exception {
        CollageSelectorActivity activity = selector(ABMConstants.ASPECT_RATIO_SQUARE_ID, 2);
        CollageView collage = (CollageView) activity.findViewById(R.id.collageView);
        EditableImageView spot1 = (EditableImageView) activity.findViewById(R.id.collageSpot1);
        // Placing the same clipped spot twice must bake the second photo, so the pixel a fifth of
        // the way in reads blue, not red.
        collage.setImage(TestSupport.photo("red.jpg", 400, 400, Color.RED, 1000000000L).getAbsolutePath(), 0);
        spot1.placeBackground();
        collage.setImage(TestSupport.photo("blue.jpg", 400, 400, Color.BLUE, 1000000000L).getAbsolutePath(), 0);
        spot1.placeBackground();
        Bitmap baked = ((BitmapDrawable) spot1.getDrawable()).getBitmap();
        assertTrue(TestSupport.near(Color.BLUE, baked.getPixel(baked.getWidth() / 5, baked.getHeight() / 5)));
    }

    @Test
    public void backLeaves() {
        CollageSelectorActivity activity = selector(ABMConstants.ASPECT_RATIO_SQUARE_ID, 1);
        // The custom bar's back button goes through onBackPressed and finishes the selector.
        TestSupport.bar(activity, R.id.actionBarBackButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
