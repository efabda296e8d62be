/*
 * Drives the editor screen end to end under Robolectric. Panels are opened by clicking their
 * buttons, items are picked from each fragment's grid, and each step is finished with the action
 * bar's done button. The tests then check the resulting layers, the baked bitmap, dialogs and
 * started intents. setUp opens a square editor on a blue photo before every test, and open swaps
 * in a new activity whose image view and text field the helpers then use. Private state such as
 * the editing mode and the filter overlay is read by reflection. The last two tests build the
 * filter and colour adapters directly and call the image's filter method by hand.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Editor: text, filters, the back dialog, done, and the pieces no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class EditorFinishTest {
    /**
     * Reassigned by open, so a test that reopens with another aspect must use these fields again
     * rather than keep older references.
     */
    private EditorActivity mActivity;
    private EditableImageView mImage;
    private EditText mEntry;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        open(ABMConstants.ASPECT_RATIO_SQUARE_ID);
    }

    private void open(int aspect) throws Exception {
        mActivity = TestSupport.editor(aspect, Color.BLUE);
        mImage = (EditableImageView) mActivity.findViewById(R.id.editableImage);
        mEntry = (EditText) mActivity.findViewById(R.id.textEntry);
    }

    private List<DoodleLayer> layers() {
        return TestSupport.layers(mImage);
    }

    private int mode() {
        // The mode is a private field read by reflection, so renaming it breaks these tests only
        // when they run; the tests compare its raw numbers between steps rather than naming
        // states.
        return ReflectionHelpers.getField(mActivity, "mEditingState");
    }

    private void done() {
        // Done both finishes the current step and, with nothing in progress, saves; two calls in a
        // row after adding an item finish the item and then save.
        TestSupport.bar(mActivity, R.id.actionBarDoneButton).performClick();
    }

    private static boolean monospaced(Paint paint) {
        // In a proportional face four i's are narrower than four M's, so equal widths mean a
        // monospaced face; this tells the two fonts apart without reading the typeface.
        return paint.measureText("iiii") == paint.measureText("MMMM");
    }

    private void chooseFont(int position) {
        add(R.id.textButton, R.id.fragmentText, position);
    }

    /** Opens a panel and picks its item at position. */
    private void add(int button, int fragment, int position) {
        // The fragment is looked up only after settling, once the click has shown the panel.
        mActivity.findViewById(button).performClick();
        TestSupport.settle();
        GridView grid = (GridView) mActivity.getSupportFragmentManager().findFragmentById(fragment)
                .getView().findViewById(R.id.itemCollectionGrid);
        // getChildAt counts from the first visible cell, so this picks the item at position only
        // while the grid is scrolled to its top, as it is right after opening.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        TestSupport.settle();
    }

    private void drawImage() {
        // Drawing into a throwaway bitmap of the view's size runs its draw pass; the tests do this
        // before reading layer bounds, so those bounds reflect a draw.
        mImage.draw(new Canvas(Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private Bitmap baked() {
        // The image view's current bitmap, which the tests treat as the photo with every finished
        // change baked in; reading its pixels shows whether a step changed the photo.
        return ((BitmapDrawable) mImage.getDrawable()).getBitmap();
    }

    private static void userSets(SeekBar bar, int progress) {
        // SeekBar.setProgress reports the change as not from the user; calling ProgressBar's
        // internal setter with the first flag true marks it as user-made, so a listener that
        // checks fromUser treats it as a drag, and the last flag turns off animation.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
    }

    @Test
    public void textPanelShowsFontsAndAddsATextLayer() {
        mActivity.findViewById(R.id.textButton).performClick();
        TestSupport.settle();
        GridView grid = (GridView) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentText)
                .getView().findViewById(R.id.itemCollectionGrid);
        // Each font cell previews its own face: the first is proportional, the second monospaced,
        // and the entry field later takes the face that was picked.
        assertEquals("Hello", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Hi there", ((TextView) grid.getChildAt(1)).getText().toString());
        assertFalse(monospaced(((TextView) grid.getChildAt(0)).getPaint()));
        assertTrue(monospaced(((TextView) grid.getChildAt(1)).getPaint()));

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(View.VISIBLE, mEntry.getVisibility());
        assertTrue(monospaced(mEntry.getPaint()));
        mActivity.findViewById(R.id.rightJustified).performClick();
        // Gravity also holds vertical bits, so only the horizontal part is compared.
        assertEquals(Gravity.RIGHT, mEntry.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mActivity.findViewById(R.id.leftJustified).performClick();
        assertEquals(Gravity.LEFT, mEntry.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mActivity.findViewById(R.id.centerJustified).performClick();
        assertEquals(Gravity.CENTER_HORIZONTAL, mEntry.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mEntry.setText("Hey");
        done();
        assertEquals(1, layers().size());
        assertEquals("Hey", ((TextDrawable) layers().get(0).getDrawable()).getText());
        // A finished text layer leaves the editor in mode 1; emptyTextAddsNothing expects 2 when
        // nothing was added.
        assertEquals(1, mode());
    }

    @Test
    public void emptyTextAddsNothing() {
        chooseFont(0);
        done();
        assertTrue(layers().isEmpty());
        // With nothing to add, the editor ends in a different mode than after adding text and
        // hides the input container entirely.
        assertEquals(2, mode());
        assertEquals(View.GONE, mActivity.findViewById(R.id.inputViewContainer).getVisibility());
    }

    @Test
    public void editingTextKeepsLayerSizeColourAndAlpha() throws Exception {
        open(ABMConstants.ASPECT_RATIO_WIDE_ID);
        chooseFont(1);
        // The four lines are later reversed; the line count stays four, so the layer's height is
        // expected to come back unchanged.
        mEntry.setText("One\nTwo\nThree\nFour");
        done();
        ((LinearLayout) mActivity.findViewById(R.id.colorBarView)).getChildAt(2).performClick();
        ((SeekBar) mActivity.findViewById(R.id.opacityBar)).setProgress(100);
        // Colour and opacity are picked while the new text layer is still the current one; they
        // must survive the edit below.
        done();
        drawImage();
        DoodleLayer text = layers().get(0);
        int height = text.getDrawable().getBounds().height();
        // The double tap lands on the layer's centre in view coordinates: its offset plus the
        // centre of its drawable bounds.
        TestSupport.doubleTap(mImage, text.getXwithOffset() + text.getDrawable().getBounds().exactCenterX(),
                text.getYwithOffset() + text.getDrawable().getBounds().exactCenterY());
        assertEquals(1, mode());
        View edit = mActivity.findViewById(R.id.editTextButton);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        assertEquals("One\nTwo\nThree\nFour", mEntry.getText().toString());
        assertTrue(monospaced(mEntry.getPaint()));
        mEntry.setText("Four\nThree\nTwo\nOne");
        done();
        assertEquals(1, layers().size());
        assertEquals("Four\nThree\nTwo\nOne", ((TextDrawable) layers().get(0).getDrawable()).getText());
        drawImage();
        // Same height as before the edit, and still one layer: the edit rewrote the existing layer
        // rather than adding another at a default size.
        assertEquals(height, layers().get(0).getDrawable().getBounds().height());
        // Colour bar child 2 corresponds to the resource color_3.
        assertEquals(mActivity.getResources().getColor(R.color.color_3), layers().get(0).getColor());
        assertEquals(100, layers().get(0).getAlpha());
    }

    @Test
    public void filtersOverlayAdjustBakeAndDrop() {
        // Read before any filter, so later pixels can be compared with the untouched photo.
        int before = baked().getPixel(10, 10);
        mActivity.findViewById(R.id.filtersButton).performClick();
        LinearLayout filters = (LinearLayout) mActivity.findViewById(R.id.FilterBarView);
        assertEquals(6, filters.getChildCount());
        assertEquals("Classic", ((TextView) filters.getChildAt(0).findViewById(R.id.filterButtonText)).getText().toString());
        assertEquals("Vampire", ((TextView) filters.getChildAt(5).findViewById(R.id.filterButtonText)).getText().toString());

        // The click goes to the image inside the fourth filter cell, not to the cell itself.
        filters.getChildAt(3).findViewById(R.id.filterButtonImage).performClick();
        TestSupport.settle();
        assertEquals(4, mode());
        // The filter first shows as a separate overlay layer on the image; the photo itself stays
        // unchanged until done.
        DoodleLayer overlay = ReflectionHelpers.getField(mImage, "mFilterLayer");
        assertNotNull(overlay);
        SeekBar bar = (SeekBar) mActivity.findViewById(R.id.filter_seek_bar);
        // The one seek bar serves three settings; the button pressed before each value decides
        // which setting it changes.
        mActivity.findViewById(R.id.filter_opacity_button).performClick();
        userSets(bar, 200);
        assertEquals(200, mImage.getFilterOpacity());
        mActivity.findViewById(R.id.filter_brightness_button).performClick();
        userSets(bar, 300);
        // The bar's progress is not the stored value: the editor turns 300 into brightness 44 and
        // 150 into contrast 50, while opacity keeps 200 as is.
        assertEquals(44, mImage.getFilterBrightness());
        mActivity.findViewById(R.id.filter_contrast_button).performClick();
        userSets(bar, 150);
        assertEquals(50, mImage.getFilterContrast());

        long t = android.os.SystemClock.uptimeMillis();
        // Holding a finger on the image hides the overlay so the unfiltered photo shows; lifting
        // it brings the overlay back.
        mImage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse((Boolean) ReflectionHelpers.getField(mImage, "mDisplayFilter"));
        mImage.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue((Boolean) ReflectionHelpers.getField(mImage, "mDisplayFilter"));

        // Back drops the overlay without baking it, so the pixel matches the one read first.
        TestSupport.bar(mActivity, R.id.actionBarBackButton).performClick();
        assertNull(ReflectionHelpers.getField(mImage, "mFilterLayer"));
        assertEquals(before, baked().getPixel(10, 10));

        mActivity.findViewById(R.id.filtersButton).performClick();
        ((LinearLayout) mActivity.findViewById(R.id.FilterBarView)).getChildAt(3)
                .findViewById(R.id.filterButtonImage).performClick();
        TestSupport.settle();
        // Choosing the same filter again and pressing done bakes it into the photo and removes the
        // overlay.
        done();
        assertEquals(2, mode());
        assertNull(ReflectionHelpers.getField(mImage, "mFilterLayer"));
        assertNotEquals(before, baked().getPixel(10, 10));
    }

    private List<View> dialogButtons() {
        // Takes the latest dialog's first content child and returns that child's children from
        // index 1 on, in layout order; the tests press buttons by that index.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        List<View> buttons = new ArrayList<View>();
        for (int i = 1; i < content.getChildCount(); i++) {
            buttons.add(content.getChildAt(i));
        }
        return buttons;
    }

    @Test
    public void backDialogStartsOverClearsOrCloses() {
        chooseFont(0);
        mEntry.setText("Gone");
        done();
        done();
        View back = TestSupport.bar(mActivity, R.id.actionBarBackButton);
        back.performClick();
        // Index 2 closes the dialog and keeps the text layer.
        dialogButtons().get(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, layers().size());

        back.performClick();
        // Index 1 clears every change, leaving the blue photo with no layers.
        dialogButtons().get(1).performClick();
        assertTrue(layers().isEmpty());
        assertTrue(TestSupport.near(Color.BLUE, baked().getPixel(10, 10)));

        back.performClick();
        // Index 0 restarts at the intro screen with CLEAR_TOP and finishes the editor.
        dialogButtons().get(0).performClick();
        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void bordersCanBeAddedAgainAfterClearingChanges() {
        // A border is added and finished, then every change is cleared; picking the same border
        // again must add it, giving exactly one layer.
        add(R.id.bordersButton, R.id.fragmentBorders, 0);
        done();
        TestSupport.bar(mActivity, R.id.actionBarBackButton).performClick();
        dialogButtons().get(1).performClick();
        add(R.id.bordersButton, R.id.fragmentBorders, 0);
        assertEquals(1, layers().size());
    }

    @Test
    public void clearingAfterASaveBringsBackTheUneditedPhoto() throws Exception {
        // The photo is placed as a file in the app's folder on external storage, so the editor
        // opens from a path rather than from a colour.
        File source = new File(Environment.getExternalStorageDirectory(), "A Beautiful Mess/ABM_1.jpg");
        source.getParentFile().mkdirs();
        assertTrue(TestSupport.photo("crop.jpg", 600, 600, Color.BLUE, 1000000000L).renameTo(source));
        mActivity = TestSupport.editor(source, ABMConstants.ASPECT_RATIO_SQUARE_ID);
        mImage = (EditableImageView) mActivity.findViewById(R.id.editableImage);
        add(R.id.doodlesButton, R.id.fragmentDoodle, 1);
        done();
        done();
        // Two dones finish the doodle and save, which opens the share screen; the editor stays
        // behind and its back dialog still works.
        assertEquals(ShareActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        TestSupport.bar(mActivity, R.id.actionBarBackButton).performClick();
        dialogButtons().get(1).performClick();
        // After clearing, the centre, where the doodle was drawn, is blue again: clearing returns
        // to the photo as it was opened, not to the saved result.
        assertTrue(TestSupport.near(Color.BLUE, baked().getPixel(baked().getWidth() / 2, baked().getHeight() / 2)));
    }

    @Test
    public void failedSaveIsToldAndKeepsTheEditorOpen() throws Exception {
        // A plain file is created at the folder path the saves use, so the save cannot write
        // there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "A Beautiful Mess").createNewFile());
        done();
        // No share screen opens; the failure is shown only as a toast.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneSavesTheEditedImageAndOpensShare() {
        add(R.id.doodlesButton, R.id.fragmentDoodle, 1);
        done();
        done();
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share intent carries the aspect the editor was opened with; the saved file is square
        // and as wide as the baked bitmap, with the white doodle at the centre and the blue photo
        // in the corner.
        assertEquals(ABMConstants.ASPECT_RATIO_SQUARE_ID, share.getIntExtra(ABMConstants.ASPECT_RATIO_ID, 0));
        Bitmap saved = BitmapFactory.decodeFile(share.getData().getPath());
        assertEquals(baked().getWidth(), saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(TestSupport.near(Color.WHITE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        assertTrue(TestSupport.near(Color.BLUE, saved.getPixel(10, 10)));
    }

    @Test
    public void recycledFilterRowShowsOnlyItsOwnPreview() {
        final List<Runnable> renders = new ArrayList<Runnable>();
        // AsyncTask work is captured instead of run, so each preview render runs only when the
        // test calls it, and in the order it was started.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable render) {
                renders.add(render);
            }
        });
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF808080);
        ArrayList<Filter> list = new ArrayList<Filter>();
        list.add(new Filter("Classic"));
        list.add(new Filter("Vampire"));
        FilterAdapter filters = new FilterAdapter(mActivity, list, photo);
        LinearLayout row = (LinearLayout) filters.getView(0, null, null);
        ImageView image = (ImageView) row.getChildAt(0);
        // Running a render does its work, and its result is posted back to the main thread, so a
        // settle follows before the row is checked.
        renders.get(0).run();
        TestSupport.settle();
        // The row is rebound to position 1 before that position's preview is ready; it must stop
        // showing position 0's image.
        filters.getView(1, row, null);
        assertNotSame(list.get(0).getImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        filters.getView(0, row, null);
        // The second queued render finishes only after the row was bound back to position 0; the
        // row must keep position 0's image rather than take the late one.
        renders.get(1).run();
        TestSupport.settle();
        assertEquals(list.get(0).getImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void unusedPiecesWorkWhenCalled() {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF808080);
        ArrayList<Filter> list = new ArrayList<Filter>();
        list.add(new Filter("Vampire"));
        FilterAdapter filters = new FilterAdapter(mActivity, list, photo);
        // Without a capturing executor the render runs on its own; after settling, the cell shows
        // the filter's name and its generated preview.
        LinearLayout cell = (LinearLayout) filters.getView(0, null, null);
        TestSupport.settle();
        assertEquals("Vampire", ((TextView) cell.getChildAt(1)).getText().toString());
        assertNotNull(list.get(0).getImage());
        assertEquals(list.get(0).getImage(), ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap());

        ColorAdapter colours = new ColorAdapter(mActivity, MasterCollectionController.getColorArray(mActivity));
        // Eight colours; position 3 shows color_4 as its background, one step behind the resource
        // names.
        assertEquals(8, colours.getCount());
        assertEquals(mActivity.getResources().getColor(R.color.color_4),
                ((ColorDrawable) colours.getView(3, null, null).getBackground()).getColor());

        int before = baked().getPixel(10, 10);
        // Applying a filter by name straight on the image bakes it in, so the pixel read before
        // changes.
        mImage.filterBackgroundImage("Classic");
        TestSupport.settle();
        assertNotEquals(before, baked().getPixel(10, 10));
    }
}
