/*
 * Checks the locked and unlocked paths of the purchasable category in the single-image selector,
 * the editor's doodles and the collage selector. Each test first walks the locked path on one
 * activity through checkLocked. It then grants the SKU and builds a new activity, so the unlocked
 * path is checked on a screen created after the grant. Grants are kept in IabHelper's static test
 * state, and tearDown revokes them so that no later test starts out granted.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fentalix.abeautifulmess.util.IabHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The purchasable categories in the three screens that sell art: locked while the billing stand-in
 * answers unpaid, usable once a test grants the SKU.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        TestSupport.host();
    }

    @After
    public void tearDown() {
        IabHelper.revokeAllForTesting();
    }

    private static SingleImageSelectorActivity single() {
        // setup runs the activity through creation to resume; the settle lets any work it posted
        // finish before a test clicks.
        SingleImageSelectorActivity activity = Robolectric.buildActivity(SingleImageSelectorActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static CollageSelectorActivity collage() {
        // The collage selector is started with an aspect and a collage id as extras; these choose
        // the layout whose collageSpot1 the test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageSelectorActivity.class);
        intent.putExtra(ABMConstants.ASPECT_RATIO_ID, ABMConstants.ASPECT_RATIO_SQUARE_ID);
        intent.putExtra(ABMConstants.COLLAGE_ID, 1);
        CollageSelectorActivity activity = Robolectric.buildActivity(CollageSelectorActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** Opens the panel and returns its menu fragment's view. */
    private static View panel(ActionBarActivity activity, int button, int fragment) {
        // The fragment is looked up only after settling, once the click has shown the panel.
        activity.findViewById(button).performClick();
        TestSupport.settle();
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(fragment);
        return menu.getView();
    }

    /**
     * The purchasable category has a heart and is left out of "All"; its item opens the purchase
     * dialog; the done button is the buy button and the unpaid purchase leaves it locked.
     */
    private static void checkLocked(ActionBarActivity activity, View menu, String extraItem) {
        LinearLayout bar = (LinearLayout) menu.findViewById(R.id.itemCategoriesBar);
        GridView grid = (GridView) menu.findViewById(R.id.itemCollectionGrid);
        // Child 2 of the category bar is the purchasable category; index 0 of the compound
        // drawables is the left one.
        Button extra = (Button) bar.getChildAt(2);
        assertNotNull(extra.getCompoundDrawables()[0]);
        // The extra item may be a drawable or a raw resource, so both ids are looked up; the loop
        // fails if either is among the items shown before the category is picked.
        int extraId = activity.getResources().getIdentifier(extraItem, "drawable", activity.getPackageName());
        int extraRaw = activity.getResources().getIdentifier(extraItem, "raw", activity.getPackageName());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            assertTrue(!item.equals(extraId) && !item.equals(extraRaw));
        }

        // Picking the category swaps the grid's contents and turns the done button into the buy
        // button, which is checked by the resource its drawable was created from.
        extra.performClick();
        TestSupport.settle();
        ImageButton done = (ImageButton) TestSupport.bar(activity, R.id.actionBarDoneButton);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(R.drawable.purchase_button_selector, shadowOf(done.getDrawable()).getCreatedFromResId());
        // Picking a locked item shows the purchase dialog instead of using the item.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Pressing buy runs the purchase flow, and its finish callback is seen through its log
        // tag; the item stays locked, so the next pick opens a new dialog.
        done.performClick();
        List<ShadowLog.LogItem> finished = ShadowLog.getLogsForTag("onIabPurchaseFinished");
        assertFalse(finished.isEmpty());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Once granted, "All" holds the category's item too, and the category's item can be used. */
    private static void useGrantedItem(View menu) {
        // Three items in All against two before the grant: the category's item has joined them.
        assertEquals(3, allCount(menu));
        ((Button) ((LinearLayout) menu.findViewById(R.id.itemCategoriesBar)).getChildAt(2)).performClick();
        GridView grid = (GridView) menu.findViewById(R.id.itemCollectionGrid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.settle();
    }

    private static int allCount(View menu) {
        return ((GridView) menu.findViewById(R.id.itemCollectionGrid)).getAdapter().getCount();
    }

    @Test
    public void singleImageSelectorBackgroundsStayLockedUntilGranted() {
        SingleImageSelectorActivity activity = single();
        View menu = panel(activity, R.id.backgroundsButton, R.id.fragmentBackgrounds);
        assertEquals(2, allCount(menu));
        checkLocked(activity, menu, "bg_stripes");
        EditableImageView image = (EditableImageView) activity.findViewById(R.id.editableImage);
        // The locked pick set nothing on the image.
        assertFalse(image.isImageStarted());

        IabHelper.grantForTesting("backgrounds_extra");
        activity = single();
        menu = panel(activity, R.id.backgroundsButton, R.id.fragmentBackgrounds);
        useGrantedItem(menu);
        image = (EditableImageView) activity.findViewById(R.id.editableImage);
        // The granted item now reaches the image.
        assertTrue(image.isImageStarted());
    }

    @Test
    public void editorDoodlesStayLockedUntilGranted() throws Exception {
        EditorActivity activity = TestSupport.editor(ABMConstants.ASPECT_RATIO_SQUARE_ID, Color.BLUE);
        View menu = panel(activity, R.id.doodlesButton, R.id.fragmentDoodle);
        assertEquals(2, allCount(menu));
        checkLocked(activity, menu, "doodle_arrow");
        List<DoodleLayer> layers = TestSupport.layers((EditableImageView) activity.findViewById(R.id.editableImage));
        assertTrue(layers.isEmpty());

        IabHelper.grantForTesting("doodles_extra");
        activity = TestSupport.editor(ABMConstants.ASPECT_RATIO_SQUARE_ID, Color.BLUE);
        menu = panel(activity, R.id.doodlesButton, R.id.fragmentDoodle);
        useGrantedItem(menu);
        layers = TestSupport.layers((EditableImageView) activity.findViewById(R.id.editableImage));
        // Only the granted pick adds a doodle layer.
        assertEquals(1, layers.size());
    }

    @Test
    public void collageBackgroundsStayLockedUntilGranted() {
        CollageSelectorActivity activity = collage();
        View menu = panel(activity, R.id.backgroundsButton, R.id.fragmentBackgrounds);
        assertEquals(2, allCount(menu));
        checkLocked(activity, menu, "bg_stripes");
        EditableImageView spot = (EditableImageView) activity.findViewById(R.id.collageSpot1);
        assertFalse(spot.isImageStarted());

        IabHelper.grantForTesting("backgrounds_extra");
        activity = collage();
        menu = panel(activity, R.id.backgroundsButton, R.id.fragmentBackgrounds);
        useGrantedItem(menu);
        spot = (EditableImageView) activity.findViewById(R.id.collageSpot1);
        assertTrue(spot.isImageStarted());
    }
}
