/*
 * Checks that each of the intro screen's two buttons starts its own flow.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Builds a fresh intro activity for each button, so the next started intent read here is the
     * one that button sent.
     */
    private String startedBy(int buttonId) {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(buttonId).performClick();
        return shadowOf(intro).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheTwoFlows() {
        assertEquals(SingleImageSelectorActivity.class.getName(), startedBy(R.id.singleImageButton));
        assertEquals(CollageBuilderActivity.class.getName(), startedBy(R.id.collageButton));
    }
}
