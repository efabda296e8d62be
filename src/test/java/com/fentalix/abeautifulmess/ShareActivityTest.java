/*
 * Drives ShareActivity through its whole life in one test. It opens the activity on a saved red
 * photo with the tall aspect id, then checks the hidden action bar, the picture's size, and the
 * intents that the share, blog and restart buttons start. getNextStartedActivity hands back
 * started intents in start order, so each click must be followed by its own read before the next
 * click.
 */
package com.fentalix.abeautifulmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void showsPictureAndSharesRestartsOrOpensBlog() throws Exception {
        File saved = TestSupport.photo("done.jpg", 300, 450, Color.RED, 1000000000L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.setData(Uri.parse(saved.getAbsolutePath()));
        intent.putExtra(ABMConstants.ASPECT_RATIO_ID, ABMConstants.ASPECT_RATIO_TALL_ID);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        TestSupport.settle();
        assertFalse(activity.getSupportActionBar().isShowing());
        View picture = activity.findViewById(R.id.finishedPicture);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The picture gets 60% of the screen height, cut to int: a screen 800 px tall gives (int)
        // 480.0 = 480. The width is then that height times the tall ratio.
        assertEquals((int) (screen.y * 0.6f), picture.getHeight());
        assertEquals((int) (picture.getHeight() * ABMConstants.ASPECT_RATIO_TALL), picture.getWidth());

        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Share sends the same file that came in as the intent data, so the stream uri's path must
        // equal the saved file's absolute path.
        assertEquals(saved.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        activity.findViewById(R.id.blogButton).performClick();
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("http", blog.getData().getScheme());

        // Back alone leaves the screen open. Only restart finishes it, after it starts
        // IntroActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops the activities stacked above
        // that one.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.restartButton).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
