/*
 * Registers the media provider, takes IntroActivity through setup() to resumed, runs the main
 * looper's queued work, then draws and saves the decor view with TestSupport.shot.
 */
package com.fentalix.abeautifulmess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;

import com.fentalix.abeautifulmess.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches IntroActivity under Robolectric with the stand-ins registered and writes a
 * picture of the screen to target/screenshots/intro.png. Run with -Dtest=StartApp (surefire's
 * default names leave it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Only one idle pass runs here, against settle's five, and no inline AsyncTask executor is
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.shot(activity, "intro");
        System.out.println("Screenshot written to target/screenshots/intro.png");
    }
}
