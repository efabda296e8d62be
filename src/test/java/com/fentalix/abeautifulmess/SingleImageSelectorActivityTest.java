/*
 * Tests the background picker screen. setUp puts two one-colour photos in DCIM/Camera, the newer
 * one tagged by EXIF as turned 90 degrees, then opens the activity after TestSupport.host has
 * registered the media provider and the inline AsyncTask runner. Each test taps a panel button,
 * the grid, a colour swatch, a crop button, the expand tab or an action bar button, and lets
 * TestSupport.settle run layout and background loading. It then reads back the EditableImageView,
 * the ViewFlipper of input panels and the custom action bar. pixel renders the image view to a
 * bitmap, so the tests check what is actually drawn.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SingleImageSelectorActivityTest {
    /**
     * setUp sets these afresh for each test. mPanels is the ViewFlipper whose current child is the
     * open input panel.
     */
    private SingleImageSelectorActivity mActivity;
    private EditableImageView mImage;
    private ViewFlipper mPanels;

    @Before
    public void setUp() throws Exception {
        // host must come before the photos and the activity, so that the activity's first image
        // query and its thumbnail tasks find the provider and run inline.
        TestSupport.host();
        TestSupport.photo("old.jpg", 400, 200, Color.GREEN, 1000000000L);
        // Modified times of 1e9 and 2e9 ms make new.jpg the newer file, so a newest-first list
        // holds it at index 0 and old.jpg at index 1.
        File newest = TestSupport.photo("new.jpg", 400, 200, Color.RED, 2000000000L);
        // The EXIF tag is written after photo() has written the JPEG. The provider turns
        // ORIENTATION_ROTATE_90 into an orientation of 90.
        ExifInterface exif = new ExifInterface(newest.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        mActivity = Robolectric.buildActivity(SingleImageSelectorActivity.class).setup().get();
        TestSupport.settle();
        mImage = (EditableImageView) mActivity.findViewById(R.id.editableImage);
        mPanels = (ViewFlipper) mActivity.findViewById(R.id.inputViewContainer);
    }

    /**
     * The done button is in the action bar's custom view, not in the activity layout, so it is
     * looked up there.
     */
    private View done() {
        return mActivity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarDoneButton);
    }

    /**
     * Draws mImage into a bitmap of its own size and samples it at fractions of width and height:
     * on a 400 by 400 view, (0.5, 0.3) reads pixel (200, 120).
     */
    private int pixel(float fx, float fy) {
        Bitmap b = Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
        mImage.draw(new Canvas(b));
        return b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
    }

    @Test
    public void picturesPanelShowsPhotosNewestFirstAndTapSetsBackground() {
        assertEquals(View.VISIBLE, mPanels.getVisibility());
        GridView grid = (GridView) mPanels.getCurrentView();
        // Only the two setUp photos exist, and item 0 is new.jpg with the 90 that its EXIF tag
        // maps to.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((PhotoData) grid.getAdapter().getItem(0)).getPhoto().endsWith("new.jpg"));
        assertEquals(90, ((PhotoData) grid.getAdapter().getItem(0)).getOrientation());
        TestSupport.settle();
        // Child 1 is old.jpg's cell, so its thumbnail must be green. near allows for JPEG colour
        // loss.
        ImageView thumb = (ImageView) grid.getChildAt(1);
        assertTrue(TestSupport.near(Color.GREEN, ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(2, 2)));
        // Nothing has been picked yet, so done stays invisible. Picking a picture shows it and
        // sets the panel container to GONE.
        assertEquals(View.INVISIBLE, done().getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        TestSupport.settle();
        assertTrue(TestSupport.near(Color.GREEN, pixel(0.5f, 0.5f)));
        assertEquals(View.VISIBLE, done().getVisibility());
        assertEquals(View.GONE, mPanels.getVisibility());
    }

    @Test
    public void galleryPickSetsBackgroundTurnedByItsOrientation() throws Exception {
        // photo() only creates the file and gives it the newest time. Its content is then
        // overwritten with a red left half and a blue right half.
        File file = TestSupport.photo("halves.jpg", 400, 200, Color.BLUE, 3000000000L);
        Bitmap halves = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLUE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        new Canvas(halves).drawRect(0, 0, 200, 200, red);
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        halves.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The gallery button starts an ACTION_PICK for a result with request code 5. The test then
        // hands back a provider row uri, as though a row had been chosen.
        mActivity.findViewById(R.id.galleryButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(5, pick.requestCode);
        // Rows are numbered by path: halves.jpg is the first.
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // receiveResult delivers the chosen row through onActivityResult, and settle lets the load
        // finish before any pixels are read.
        shadowOf(mActivity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(row));
        TestSupport.settle();
        // Turned a quarter clockwise, the red left half lies on top.
        assertTrue(TestSupport.near(Color.RED, pixel(0.5f, 0.3f)));
        // Sampling at 0.3 and 0.7 of the height stays clear of the seam between the halves, where
        // JPEG blurring mixes the colours.
        assertTrue(TestSupport.near(Color.BLUE, pixel(0.5f, 0.7f)));
        assertEquals(View.VISIBLE, done().getVisibility());
    }

    @Test
    public void backgroundsPanelListsCategoriesAndSetsArt() {
        mActivity.findViewById(R.id.backgroundsButton).performClick();
        TestSupport.settle();
        LinearLayout bar = (LinearLayout) mActivity.findViewById(R.id.itemCategoriesBar);
        // getCompoundDrawables()[0] is the left drawable. The third category button carries one
        // and Papers does not.
        assertEquals("All", ((Button) bar.getChildAt(0)).getText().toString());
        assertEquals("Papers", ((Button) bar.getChildAt(1)).getText().toString());
        assertNull(((Button) bar.getChildAt(1)).getCompoundDrawables()[0]);
        assertNotNull(((Button) bar.getChildAt(2)).getCompoundDrawables()[0]);
        GridView grid = (GridView) mActivity.findViewById(R.id.itemCollectionGrid);
        // "All" leaves out the unbought purchasable category.
        assertEquals(2, grid.getAdapter().getCount());
        // The first cell must show a bitmap whose corner is near 0xFFF5E6C8, and tapping it must
        // paint that colour at the centre of the image.
        ImageView cell = (ImageView) grid.getChildAt(0);
        assertTrue(cell.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(TestSupport.near(0xFFF5E6C8, ((android.graphics.drawable.BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(1, 1)));

        grid.performItemClick(cell, 0, 0);
        TestSupport.settle();
        assertTrue(TestSupport.near(0xFFF5E6C8, pixel(0.5f, 0.5f)));
        assertEquals(View.VISIBLE, done().getVisibility());
    }

    @Test
    public void colourMakesPlainBackground() {
        mActivity.findViewById(R.id.colorsButton).performClick();
        HorizontalScrollView scroller = (HorizontalScrollView) mPanels.getCurrentView();
        ((LinearLayout) scroller.getChildAt(0)).getChildAt(2).performClick();
        // Swatch index 2 is checked against R.color.color_3, read from resources rather than
        // written out. The view must keep it as bgColor and also show it as a ColorDrawable
        // background.
        int red = mActivity.getResources().getColor(R.color.color_3);
        assertEquals(red, mImage.getBgColor());
        assertEquals(red, ((ColorDrawable) mImage.getBackground()).getColor());
        assertEquals(View.VISIBLE, done().getVisibility());
    }

    @Test
    public void cropButtonsResizeFrameWithOneSelected() {
        mActivity.findViewById(R.id.cropButton).performClick();
        View wide = mActivity.findViewById(R.id.wideAspectButton);
        View tall = mActivity.findViewById(R.id.tallAspectButton);
        View square = mActivity.findViewById(R.id.squareAspectButton);
        // Square is selected when the crop panel opens.
        assertTrue(square.isSelected());
        wide.performClick();
        TestSupport.settle();
        // The ratio checks allow 0.02 for pixel rounding: wide is 1.5, tall 0.667 and square
        // exact. Only the clicked button stays selected.
        assertEquals(1.5f, (float) mImage.getWidth() / mImage.getHeight(), 0.02f);
        assertTrue(wide.isSelected() && !tall.isSelected() && !square.isSelected());
        tall.performClick();
        TestSupport.settle();
        assertEquals(0.667f, (float) mImage.getWidth() / mImage.getHeight(), 0.02f);
        assertTrue(!wide.isSelected() && tall.isSelected() && !square.isSelected());
        square.performClick();
        TestSupport.settle();
        assertEquals(mImage.getWidth(), mImage.getHeight());
    }

    /**
     * Sends down, a move through the midpoint and up, 10 ms apart at x = 10, so a 300 px travel
     * takes 20 ms. settle then runs the layout that follows.
     */
    private void fling(View tab, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
        TestSupport.settle();
    }

    @Test
    public void expandTabFlingsExpandAndCollapse() {
        View tab = mActivity.findViewById(R.id.expandTab);
        // Collapsed, the panels are one row a quarter of their width tall. An upward fling from
        // 300 to 0 grows them to fill the parent minus the tab and the selector bar, and a
        // downward fling brings back the row height.
        int row = mPanels.getHeight();
        assertEquals(mPanels.getWidth() / 4, row);
        fling(tab, 300, 0);
        View parent = (View) mPanels.getParent();
        View bar = mActivity.findViewById(R.id.selectorBar);
        assertEquals(parent.getHeight() - tab.getHeight() - bar.getHeight(), mPanels.getHeight());
        fling(tab, 0, 300);
        assertEquals(row, mPanels.getHeight());
    }

    @Test
    public void backClosesBackgroundsPanelElseLeaves() {
        // The first back press closes the open backgrounds panel (GONE) without finishing. With no
        // panel open, the second press finishes the activity.
        View back = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarBackButton);
        mActivity.findViewById(R.id.backgroundsButton).performClick();
        back.performClick();
        assertEquals(View.GONE, mPanels.getVisibility());
        assertFalse(mActivity.isFinishing());
        back.performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void doneSavesFramedImageAndOpensEditor() {
        // Done before any background is picked starts nothing.
        done().performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        GridView grid = (GridView) mPanels.getCurrentView();
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        TestSupport.settle();
        done().performClick();
        Intent editor = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // With the default frame untouched the id must be 2. The saved file is read from the path
        // in the intent data, and it must be square with the green of old.jpg at its centre.
        assertEquals(2, editor.getIntExtra("aspect_ratio_id", 0));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(editor.getData().getPath());
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(TestSupport.near(Color.GREEN, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
    }
}
