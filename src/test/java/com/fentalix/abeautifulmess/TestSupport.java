/*
 * Holds the static helpers the tests share. photo writes dated JPEGs under DCIM/Camera, which the
 * provider registered by host then lists. settle and the idle calls drain the paused main looper,
 * so layout, posted work and AsyncTask results land before assertions. editor opens EditorActivity
 * with the same intent data and extra that ShareActivityTest sends to ShareActivity. The touch
 * helpers build MotionEvents with explicit times, and near and shot compare and save rendered
 * pixels. host must run before any activity queries images, and settle should follow any action
 * whose effect is loaded or drawn later.
 */
package com.fentalix.abeautifulmess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.fentalix.abeautifulmess.host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers the tests share: photos under DCIM for the media stand-in, running background tasks and
 * layout to the end, taps and screenshots.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Registers the media stand-in and runs every AsyncTask inline, its result on the main looper. */
    static void host() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // InlineExecutorService runs each task's background work at once on the calling thread, so
        // only the posted result needs a looper idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Writes a JPEG of one colour into DCIM/Camera and dates it. */
    static File photo(String name, int width, int height, int color, long modified) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Writing to a name already used overwrites the earlier file, because FileOutputStream
        // truncates it.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 95 is lossy, which is why pixel checks go through near rather than
        // equality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The time is in milliseconds. The provider sorts date_added by lastModified and reports
        // it divided by 1000 as seconds.
        file.setLastModified(modified);
        return file;
    }

    /** Runs layout passes and posted work, and the tasks they start, until the main looper is quiet. */
    static void settle() {
        // Five idle rounds, since work run in one round can post more, such as a layout that
        // starts a load whose result needs another layout.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes edit.jpg as a 600 by 400 photo of one colour and opens the editor on it. Each call
     * overwrites the same file.
     */
    static EditorActivity editor(int aspect, int color) throws IOException {
        return editor(photo("edit.jpg", 600, 400, color, 1000000000L), aspect);
    }

    /** EditorActivity opened as the selectors open it: a saved photo's path and the aspect id. */
    static EditorActivity editor(File photo, int aspect) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.setData(Uri.parse(photo.getAbsolutePath()));
        intent.putExtra(ABMConstants.ASPECT_RATIO_ID, aspect);
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The layers over an image's background, bottom first. */
    static List<DoodleLayer> layers(EditableImageView image) {
        // Reads EditableImageView's private mIcons field by reflection, so renaming that field
        // breaks every test that uses this.
        return ReflectionHelpers.getField(image, "mIcons");
    }

    static View bar(Activity activity, int id) {
        // Casts to ActionBarActivity and searches the action bar's custom view, where ids such as
        // actionBarDoneButton live.
        return ((android.support.v7.app.ActionBarActivity) activity).getSupportActionBar().getCustomView().findViewById(id);
    }

    static MotionEvent event(long down, int action, float x, float y) {
        // The event time is taken as now while the down time comes from the caller, so all events
        // of one gesture share a down time.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A tap at (x, y) in the view, followed by the wait that confirms it as a single tap. */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
        // Advancing the clock 400 ms passes Android's default 300 ms double-tap timeout, so a
        // detector waiting for a second tap gives up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** A two-finger event; the second finger is index 1. */
    static MotionEvent two(long down, long time, int action, float x0, float y0, float x1, float y1) {
        // Pointer ids 0 and 1 equal their indexes. Pressure and size of 1 give real contact.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = { { x0, y0 }, { x1, y1 } };
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coords come metaState, buttonState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source and flags: all zero except the precisions of 1.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers go down about (cx, cy), on a line at startDegrees and startSpan apart, and move in
     * steps until the line is at endDegrees and endSpan apart, then lift.
     */
    static void twoFingers(View view, float cx, float cy, float startSpan, float endSpan,
            float startDegrees, float endDegrees) {
        long down = SystemClock.uptimeMillis();
        float[] p = ends(cx, cy, startSpan, startDegrees);
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, p[0], p[1]));
        // POINTER_DOWN is or-ed with index 1 shifted into the pointer-index bits, telling the view
        // that the second pointer went down.
        view.dispatchTouchEvent(two(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0], p[1], p[2], p[3]));
        // Ten moves, 20 ms apart, change span and angle linearly: going from span 100 at 0 degrees
        // to span 300 at 90, step 5 puts the fingers 200 apart on a 45-degree line.
        for (int step = 1; step <= 10; step++) {
            float f = step / 10f;
            p = ends(cx, cy, startSpan + (endSpan - startSpan) * f, startDegrees + (endDegrees - startDegrees) * f);
            view.dispatchTouchEvent(two(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, p[0], p[1], p[2], p[3]));
        }
        // Lifts pointer 1 at down+240, 30 ms after the last move at down+210, then lifts the
        // remaining finger with ACTION_UP.
        view.dispatchTouchEvent(two(down, down + 240, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0], p[1], p[2], p[3]));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, p[0], p[1]));
    }

    /**
     * Gives two points placed evenly about the centre: cx 100, cy 100, span 100 and 0 degrees give
     * (50, 100) and (150, 100). Because screen y points down, larger angles turn clockwise.
     */
    private static float[] ends(float cx, float cy, float span, float degrees) {
        double r = Math.toRadians(degrees);
        float dx = (float) (Math.cos(r) * span / 2);
        float dy = (float) (Math.sin(r) * span / 2);
        return new float[] { cx - dx, cy - dy, cx + dx, cy + dy };
    }

    /** A drag of one finger from (x, y) by (dx, dy). */
    static void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 5; step++) {
            // Five even moves in float arithmetic: a 12 px drag moves 2.4 px per step.
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5));
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    /** Two quick taps at (x, y). */
    static void doubleTap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The second down comes 50 ms after the first up, inside Android's 300 ms default
        // double-tap timeout, so it counts as the second tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down + 100, down + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down + 100, down + 150, MotionEvent.ACTION_UP, x, y, 0));
        // A plain idle, which does not move the clock, unlike tap's idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares red, green and blue to within 39 each and ignores alpha: 0xFFF5E6C8 against
     * 0xFFE0D0B0 differs by 21, 22 and 24, so it passes.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static Bitmap shot(Activity activity, String name) throws IOException {
        // Draws the whole decor view, action bar included. The PNG goes under target/screenshots
        // relative to the working directory, and the bitmap is returned for pixel checks.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return bitmap;
    }
}
