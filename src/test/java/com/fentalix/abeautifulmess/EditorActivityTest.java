/*
 * Robolectric tests of EditorActivity, opened by TestSupport.editor at the wide aspect with a blue
 * photo. They add doodles, borders and phrases through their fragments' grids. They then check the
 * layer list, and the selected layer's colour, alpha, position, scale and angle after gestures.
 * They also check the editing mode after done and back, and when the tutorial bubble shows. The
 * mode is read straight from the private mEditingState field: the tests expect 1 while a layer is
 * being edited and 2 once it is placed or closed.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Editor: opening, borders, doodles and phrases, gestures, tutorials. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private EditorActivity mActivity;
    private EditableImageView mImage;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        mActivity = TestSupport.editor(ABMConstants.ASPECT_RATIO_WIDE_ID, Color.BLUE);
        mImage = (EditableImageView) mActivity.findViewById(R.id.editableImage);
    }

    private List<DoodleLayer> layers() {
        return TestSupport.layers(mImage);
    }

    private int mode() {
        return ReflectionHelpers.getField(mActivity, "mEditingState");
    }

    private GridView open(int button, int fragment) {
        // Clicks the panel button and settles before the grid is read from the fragment's view.
        mActivity.findViewById(button).performClick();
        TestSupport.settle();
        return (GridView) mActivity.getSupportFragmentManager().findFragmentById(fragment).getView()
                .findViewById(R.id.itemCollectionGrid);
    }

    private DoodleLayer addDoodle(int position) {
        GridView grid = open(R.id.doodlesButton, R.id.fragmentDoodle);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        TestSupport.settle();
        // The last entry of the layer list is taken as the doodle just added.
        return layers().get(layers().size() - 1);
    }

    @Test
    public void openingBakesThePhotoIntoTheFrame() {
        // The view keeps the wide 1.5 ratio within 0.02, and the photo is baked into its drawable
        // at the same ratio. The drawable is blue in the middle, and no layers exist yet.
        assertEquals(1.5f, (float) mImage.getWidth() / mImage.getHeight(), 0.02f);
        Bitmap baked = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
        assertEquals(1.5f, (float) baked.getWidth() / baked.getHeight(), 0.01f);
        assertTrue(TestSupport.near(Color.BLUE, baked.getPixel(baked.getWidth() / 2, baked.getHeight() / 2)));
        assertTrue(layers().isEmpty());
        ImageView title = (ImageView) TestSupport.bar(mActivity, R.id.actionBarTitle);
        assertEquals(R.drawable.edit_header, org.robolectric.Shadows.shadowOf(title.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bordersForTheAspectAddAnUnscalableLayerBelowArt() {
        DoodleLayer doodle = addDoodle(0);
        // The doodle is placed with done before the borders panel is opened.
        TestSupport.bar(mActivity, R.id.actionBarDoneButton).performClick();
        GridView grid = open(R.id.bordersButton, R.id.fragmentBorders);
        // The wide aspect has two borders, and item 0 is the raw resource border_wide_thin, shown
        // as a PictureDrawable thumbnail.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(mActivity.getResources().getIdentifier("border_wide_thin", "raw", mActivity.getPackageName()),
                grid.getAdapter().getItem(0));
        assertTrue(((ImageView) grid.getChildAt(0)).getDrawable() instanceof PictureDrawable);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.settle();
        assertEquals(2, layers().size());
        // The border goes in at index 0, under the doodle, and cannot be scaled.
        assertFalse(layers().get(0).isScalable());
        assertEquals(doodle, layers().get(1));
    }

    @Test
    public void placingABackgroundKeepsTheLayerAboveItSelected() {
        mImage.setBackgroundIcon(R.drawable.bg_paper, false, true, false);
        DoodleLayer doodle = addDoodle(1);
        // placeBackground must leave the doodle at index 0 and still selected, so setColor still
        // colours it.
        mImage.placeBackground();
        assertEquals(doodle, layers().get(0));
        int red = mActivity.getResources().getColor(R.color.color_3);
        mImage.setColor(red);
        assertEquals(red, doodle.getColor());
    }

    @Test
    public void doodleIsColouredFadedMovedScaledTurnedThenPlaced() {
        DoodleLayer doodle = addDoodle(1);
        assertEquals(1, mode());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.colorBarView).getVisibility());
        LinearLayout colours = (LinearLayout) mActivity.findViewById(R.id.colorBarView);
        // Swatch index 2 is color_3. Opacity 128 must reach both the doodle's alpha and its drawn
        // centre, within 2, while the drawn colour stays mostly red.
        colours.getChildAt(2).performClick();
        assertEquals(mActivity.getResources().getColor(R.color.color_3), doodle.getColor());
        ((SeekBar) mActivity.findViewById(R.id.opacityBar)).setProgress(128);
        assertEquals(128, doodle.getAlpha());
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        doodle.getDrawable().draw(new android.graphics.Canvas(drawn));
        int star = drawn.getPixel(100, 100);
        assertEquals(128, Color.alpha(star), 2);
        assertTrue(Color.red(star) > 200 && Color.green(star) < 120);

        float cx = doodle.getXwithOffset() + doodle.getDrawable().getBounds().exactCenterX();
        float cy = doodle.getYwithOffset() + doodle.getDrawable().getBounds().exactCenterY();
        // The doodle starts at 0,0, so dragging from its centre by 30,20 must leave it at 30,20,
        // within a pixel.
        TestSupport.drag(mImage, cx, cy, 30, 20);
        assertEquals(30, doodle.getX(), 1);
        assertEquals(20, doodle.getY(), 1);
        float scale = doodle.getScale();
        // The first two-finger gesture must raise the scale by more than half. The second must
        // turn the doodle by about 45 degrees, within 2.
        TestSupport.twoFingers(mImage, cx + 30, cy + 20, 200, 400, 0, 0);
        assertTrue(doodle.getScale() > 1.5f * scale);
        TestSupport.twoFingers(mImage, cx + 30, cy + 20, 150, 150, 0, 45);
        assertEquals(45, doodle.getAngle(), 2);

        TestSupport.bar(mActivity, R.id.actionBarDoneButton).performClick();
        // After done the doodle is placed, and the same drag must not move it at all.
        assertEquals(2, mode());
        float placedX = doodle.getX();
        TestSupport.drag(mImage, cx, cy, 30, 20);
        assertEquals(placedX, doodle.getX(), 0);
    }

    @Test
    public void closeDeletesThePhraseBeingPlaced() {
        GridView grid = open(R.id.phrasesButton, R.id.fragmentPhrases);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.settle();
        assertEquals(1, layers().size());
        // Back while a phrase is being placed deletes that phrase instead of keeping it, and the
        // mode returns to 2.
        TestSupport.bar(mActivity, R.id.actionBarBackButton).performClick();
        assertTrue(layers().isEmpty());
        assertEquals(2, mode());
    }

    @Test
    public void doubleTapSelectsAPlacedLayerAgain() {
        DoodleLayer doodle = addDoodle(0);
        TestSupport.bar(mActivity, R.id.actionBarDoneButton).performClick();
        float cx = doodle.getXwithOffset() + doodle.getDrawable().getBounds().exactCenterX();
        float cy = doodle.getYwithOffset() + doodle.getDrawable().getBounds().exactCenterY();
        // A double tap on the placed doodle's centre selects it again, so the mode returns to 1
        // and drags move it.
        TestSupport.doubleTap(mImage, cx, cy);
        assertEquals(1, mode());
        TestSupport.drag(mImage, cx, cy, 10, 10);
        assertEquals(10, doodle.getX(), 1);
    }

    @Test
    public void tutorialBubblesShowOnceAndHideWhenTapped() {
        View bubble = mActivity.findViewById(R.id.tutorialTextBubble);
        assertEquals(View.GONE, bubble.getVisibility());
        addDoodle(0);
        // The bubble appears on the first doodle and a tap hides it. A second doodle does not
        // bring it back, but the first done does.
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.performClick();
        assertEquals(View.GONE, bubble.getVisibility());
        TestSupport.bar(mActivity, R.id.actionBarBackButton).performClick();
        addDoodle(0);
        assertEquals(View.GONE, bubble.getVisibility());
        TestSupport.bar(mActivity, R.id.actionBarDoneButton).performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }
}
