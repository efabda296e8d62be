/*
 * A custom ImageView that serves as an editing surface: an ordered list of layers (mIcons) is
 * drawn over a background colour or image, and can be masked to a clip shape. Touches go to scale,
 * rotation and tap detectors, and one-finger drags move the layer at index mSelectedLayer. A
 * background image enters as layer 0 through setBackgroundIcon. placeBackground then renders it
 * into the off-screen mCanvasBitmap, creating mBackgroundCanvas on its first call. drawCanvas,
 * finalizeFilter, saveEditedImage and filterBackgroundImage all rely on that bitmap, so
 * placeBackground must run before any of them.
 */
package com.fentalix.abeautifulmess;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Keeps the layer stack, the selection index and the off-screen render target in its fields, and
 * clears, adds, baks and deletes layers through the public methods below.
 */
public class EditableImageView extends ImageView
{

    /**
     * All four detectors receive every MotionEvent at the start of onTouchEvent, before the view's
     * own drag handling runs.
     */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDoubleTapDetector, mSingleTapDetector;
    private RotationGestureDetector mRotationDetector;
    /**
     * Together with mLastTouchY, this holds the previous touch position, so each ACTION_MOVE turns
     * into a delta rather than an absolute position.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Holds the id of the finger whose movement drives a drag. It is reset to INVALID_POINTER_ID
     * on ACTION_UP and ACTION_CANCEL, and handed to the other finger when this one lifts.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * The ratio of the decoded background bitmap's pixels to view pixels along the fitted axis.
     * For example, a 2000 px high bitmap fitted to a 1000 px high view gives 2.0. placeBackground
     * uses it to turn a layer offset in view pixels into a source offset in bitmap pixels.
     */
    private float mBoundsScale;
    /**
     * mIsImageSet becomes true once a colour or a placed image is shown and false again in
     * clearBackground. mIsImageStarted records that the user has picked a colour or added a
     * background.
     */
    private boolean mIsImageSet, mIsImageStarted;
    private String mAppliedFilterName;
    /**
     * Layers in draw order: index 0 is drawn first and so lies underneath. Index 0 is also the
     * layer placeBackground bakes in.
     */
    private ArrayList<DoodleLayer> mIcons;
    private onTapListener mTapListener;
    private onDoubleTapListener mDoubleTapListener;
    private onFilterListener mFilterListener;
    /**
     * Created once, in the first placeBackground call. Later calls reuse this canvas and its
     * bitmap, mCanvasBitmap, whatever sizes they pass.
     */
    private Canvas mBackgroundCanvas;
    private Bitmap mCanvasBitmap;
    private int mBgColor;
    /**
     * mClipPath stays in the units it was given in, which placeBackground uses for the full-size
     * bitmap. mScaledClipPath is the same shape mapped into view pixels, for drawing and
     * hit-testing on screen.
     */
    private Path mClipPath, mScaledClipPath;
    private Context mContext;
    /**
     * The area inside the scaled clip shape. ACTION_DOWN events outside it are refused in both
     * touch branches.
     */
    private Region mRegion;
    /**
     * mSelectedLayer is -1 when nothing is selected. mBorderTop counts the non-scalable layers
     * kept at the bottom of mIcons, and is the index where the next one is inserted.
     * mAspectRatioId and mAvailableMemory are passed to ABMConstants to pick aspect ratios and
     * bitmap sizes.
     */
    private int mSelectedLayer, mBorderTop, mAspectRatioId, mAvailableMemory;
    /**
     * mDisplayFilter controls whether onDraw shows mFilterLayer. In filter mode, it is cleared
     * while a finger rests on the background.
     */
    private boolean mInFilterMode, mDisplayFilter;
    private DoodleLayer mFilterLayer;
    /**
     * Set only by the three-argument setAspectRatio, and used by setFilter to size the filter
     * layer before layout has finished.
     */
    private int mViewWidth;
    public Vibrator mVibrator;

    public EditableImageView(Context context)
    {
        super(context);
        init(context);
    }

    public EditableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public EditableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors. The tap listeners receive getId() by value here, so a
     * later setId does not change the id they report.
     */
    private void init(Context context)
    {
        mContext = context;
        mIcons = new ArrayList<DoodleLayer>();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotationDetector = new RotationGestureDetector(new RotationListener());
        mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener(this.getId()));
        mSingleTapDetector = new GestureDetector(context, new SingleTapListener(this.getId()));
        mTapListener = null;
        mDoubleTapListener = null;
        mClipPath = null;
        mScaledClipPath = null;
        mRegion = null;
        // The grey resource shows until setBgColor, setClipPath or clearBackground replaces the
        // background, although mBgColor starts as white.
        setBackgroundResource(R.color.color_grey_solid);
        mBgColor = Color.WHITE;
        mSelectedLayer = -1;
        setIsImageSet(false);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setAvailableMemory(int availableMemory)
    {
        mAvailableMemory = availableMemory;
    }

    /**
     * clearBackground runs first, which removes every layer, clears the image and resets mBgColor
     * to white, and only then is the new colour stored. Without a clip shape the colour becomes
     * the view background. With a clip shape, the colour is painted only inside the shape into a
     * bitmap whose height is the measured width divided by the aspect ratio. For example, 1080
     * wide at ratio 1.5 gives 720 high.
     */
    public void setBgColor(int color)
    {
        clearBackground();
        mBgColor = color;
        setIsImageStarted(true);
        if (mScaledClipPath != null) {
            this.setBackgroundColor(Color.TRANSPARENT);
            int height = (int) (this.getMeasuredWidth() / getAspectRatio());
            Bitmap bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Log.i("SetClipPath", "measured dimensions = " + this.getMeasuredWidth() + ", " +
                    height);
            canvas.save();
            canvas.clipPath(mScaledClipPath);
            canvas.drawColor(color);
            canvas.restore();
            this.setImageBitmap(bitmap);
            // EVEN_ODD is the fill type that onDraw's clipPath and the Region hit test expect.
            // setClipPath leaves the path with this fill type as well.
            mScaledClipPath.setFillType(Path.FillType.EVEN_ODD);
        } else
            this.setBackgroundColor(color);
        setIsImageSet(true);
    }

    public void setLayerAlpha(int alpha)
    {
        // Ignored unless a selection exists and is still a valid index into mIcons.
        if (!(mIcons.size() <= 0 || mSelectedLayer >= mIcons.size() || mSelectedLayer == -1)) {
            mIcons.get(mSelectedLayer).setAlpha(alpha);
            this.invalidate();
        }
    }

    public int getLayerAlpha()
    {
        // Returns 256 when there is no valid selected layer. Otherwise it returns the selected
        // layer's own alpha.
        int alpha = 256;
        if (!(mIcons.size() <= 0 || mSelectedLayer >= mIcons.size() || mSelectedLayer == -1)) {
            alpha = mIcons.get(mSelectedLayer).getAlpha();
        }
        return alpha;
    }

    public int getBgColor()
    {
        return this.mBgColor;
    }

    public Path getClipPath()
    {
        return mClipPath;
    }

    /**
     * Stores the path plus a copy scaled to view coordinates. It builds the
     * hit-test region and, when no image is set yet, shows a gray placeholder filled only inside
     * the shape. The view must already be measured, because Bitmap.createBitmap throws on a zero
     * width or height.
     */
    public void setClipPath(Path path, float scale)
    {
        // Scaling about the origin keeps the path's (0,0) at the view's top-left corner. For
        // example, scale 0.5 maps point (800,600) to (400,300).
        Matrix matrix = new Matrix();
        Path scaledPath = new Path();
        matrix.setScale(scale, scale, 0, 0);
        path.transform(matrix, scaledPath);
        // A separate copy, so the view-space shape can change its fill type for drawing without
        // touching mClipPath, which placeBackground clips to at full resolution.
        mScaledClipPath = new Path(scaledPath);
        mClipPath = path;
        int height = (int) (this.getMeasuredWidth() / getAspectRatio());
        // The region is bounded by the view rectangle and then set to the shape, so any point
        // outside the view or outside the shape fails contains().
        mRegion = new Region(0, 0, this.getMeasuredWidth(), height);
        mRegion.setPath(mScaledClipPath, mRegion);
        if (!this.isImageSet()) {
            this.setBackgroundColor(Color.TRANSPARENT);
            Bitmap bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            Log.i("SetClipPath", "measured dimensions = " + this.getMeasuredWidth() + ", " +
                    height);
            canvas.save();
            // Fills the whole bitmap grey. The INVERSE_EVEN_ODD path drawn with DST_OUT then
            // erases every pixel outside the shape, leaving grey only inside it.
            canvas.drawColor(Color.GRAY);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            mScaledClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawPath(mScaledClipPath, paint);
            canvas.restore();
            this.setImageBitmap(bitmap);
            // Switched back because onDraw clips the canvas to this same path object on every
            // frame.
            mScaledClipPath.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    public boolean isImageSet()
    {
        return mIsImageSet;
    }

    public void setIsImageSet(boolean isImageSet)
    {
        mIsImageSet = isImageSet;
    }

    public boolean isImageStarted()
    {
        return mIsImageStarted;
    }

    public void setIsImageStarted(boolean isImageStarted)
    {
        mIsImageStarted = isImageStarted;
    }

    public void setOnTapListener(onTapListener listener)
    {
        mTapListener = listener;
    }

    public void setOnDoubleTapListener(onDoubleTapListener listener)
    {
        mDoubleTapListener = listener;
    }

    public void setOnFilterListener(onFilterListener listener)
    {
        mFilterListener = listener;
    }

    /**
     * Pinch-to-zoom for the selected layer. The new scale is the old scale times the detector's
     * factor, clamped to 0.05 through 5.0. For example, a current scale of 4.0 times a factor of
     * 1.5 gives 6.0, which is clamped to 5.0. Layers marked not scalable are left unchanged. The
     * method always returns true, so the detector keeps consuming the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (!(mIcons.size() <= 0 || mSelectedLayer == -1)) {
                DoodleLayer icon = mIcons.get(mSelectedLayer);
                if (icon.isScalable()) {
                    float scaleFactor = detector.getScaleFactor();
                    float scale = icon.getScale() * scaleFactor;
                    scale = Math.max(0.05f, Math.min(scale, 5.0f));
                    icon.setScale(scale);
                    invalidate();
                }
            }
            return true;
        }
    }


    /**
     * Hands the detector's angle to the selected layer's setAngle as it is, and only if the layer
     * is rotatable. onTouchEvent calls rotationComplete when the finger lifts.
     */
    private class RotationListener implements RotationGestureDetector.OnRotationGestureListener
    {

        @Override
        public void OnRotation(RotationGestureDetector rotationDetector)
        {
            if (!(mIcons.size() <= 0 || mSelectedLayer == -1)) {
                DoodleLayer icon = mIcons.get(mSelectedLayer);
                if (icon.isRotatable()) {
                    icon.setAngle(rotationDetector.getAngle());
                    Log.d("RotationGestureDetector", "Rotation: " + Float.toString(icon.getAngle()));
                    invalidate();
                }
            }
        }

    }

    /**
     * Tells the outer listener about the double tap first, whether or not a layer was hit. It then
     * tests the layers from the top of the stack down, so the topmost layer under the finger wins.
     * That layer becomes selected and is started.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {

        private int mObjectId;

        public DoubleTapListener(int object_id)
        {
            mObjectId = object_id;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            float x = e.getX();
            float y = e.getY();
            if (mDoubleTapListener != null)
                mDoubleTapListener.onDoubleTap(mObjectId);
            for (int i = mIcons.size() - 1; i >= 0; i--) {
                Log.i("onDoubleTap", "checking icon #" + i);
                if (mIcons.get(i).contains((int) x, (int) y)) {
                    Log.i("onTap", "icon I = " + i + " clicked.");
                    mSelectedLayer = i;
                    mIcons.get(i).start();
                    if (mDoubleTapListener != null) {
                        Typeface font = null;
                        String text = "";
                        // An exact class comparison: only a drawable whose class is TextDrawable
                        // itself sends its font and text. Any other drawable sends a null font and
                        // an empty string.
                        if (mIcons.get(i).getDrawable().getClass() == TextDrawable.class) {
                            font = ((TextDrawable) mIcons.get(i).getDrawable()).getFont();
                            text = ((TextDrawable) mIcons.get(i).getDrawable()).getText();
                        }
                        mDoubleTapListener.onLayerDoubleTap(font, i, text);
                    }
                    break;
                }
            }
            return true;
        }
    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout passes without a second tap, so
     * a double tap never also counts as a single tap. It returns true and vibrates only when a tap
     * listener is set.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {

        private int mObjectId;

        public SingleTapListener(int object_id)
        {
            mObjectId = object_id;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Log.i("onSingletapConfirmed", "e.getSource = " + e.getSource());
            boolean retValue = false;
            if (mTapListener != null) {
                mTapListener.onTap(mObjectId);
                mVibrator.vibrate(ABMConstants.VIBRATION_SHORT);
                retValue = true;
            }
            return retValue;
        }
    }

    /**
     * Every event reaches all four detectors before the drag logic, so a two-finger gesture can
     * scale, rotate and drag the same layer in one stream. The first branch handles a valid
     * selected layer. The second, background-only branch handles only ACTION_DOWN and ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int action, pointerIndex;

        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        mRotationDetector.onTouchEvent(ev);
        mDoubleTapDetector.onTouchEvent(ev);
        Log.i("onTouchEvent", "this.id = " + this.getId());
        mSingleTapDetector.onTouchEvent(ev);


        // The same validity test as in setLayerAlpha. A stale index, equal to or past the list
        // size, falls through to the background branch.
        if (mIcons.size() > 0 && mSelectedLayer < mIcons.size() && mSelectedLayer != -1) {
            DoodleLayer icon = mIcons.get(mSelectedLayer);

            action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    if (mRegion != null) {
                        if (!mRegion.contains((int) x, (int) y)) {
                            Log.i("onTouchEvent", "mRegion does not contain point x=" + x + ", y=" + y);
                            // Returning false on ACTION_DOWN tells Android this view does not want
                            // the gesture, so it receives none of its later events.
                            return false;
                        } else
                            Log.i("onTouchEvent", "mRegion contains point x=" + x + ", y=" + y);
                    }
                    // Remember where we started
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // The active finger's index can change between events as fingers go down and
                    // up, so it is looked up again from the stored id on each move.
                    pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!mScaleDetector.isInProgress()) {
                        // For example, a last position of (100,200) and a current one of (110,195)
                        // move a translatable layer by (10,-5).
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;
                        if (icon.isTranslatable()) {
                            icon.setPosition(icon.getX() + dx, icon.getY() + dy);
                        }
                        invalidate();
                    }

                    // Updated even while a scale is in progress, so the first move after the pinch
                    // ends does not jump by the whole distance covered during it.
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    // Tells the layer that the current rotation gesture is over.
                    icon.rotationComplete();
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // The index of the finger that went up, taken from the action bits.
                    pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                        icon.rotationComplete();
                    }
                    break;
                }
            }
        }
        // background only
        else {
            // Reached when no valid layer is selected. Moves are ignored here; only press and
            // release matter, for showing and hiding the filter.
            action = ev.getAction();
            Log.i("onTouchEvent", "action = " + action);
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // While filter mode is on, a press on the background hides the filter layer
                    // until ACTION_UP sets mDisplayFilter again.
                    if(mInFilterMode)
                    {
                        mDisplayFilter = false;
                        invalidate();
                    }

                    if (mRegion != null) {
                        if (!mRegion.contains((int) x, (int) y)) {
                            Log.i("onTouchEvent", "mRegion does not contain point x=" + x + ", y=" + y);
                            // No ACTION_UP follows a refused ACTION_DOWN, so the filter shows again here.
                            mDisplayFilter = true;
                            return false;
                        } else
                            Log.i("onTouchEvent", "mRegion contains point x=" + x + ", y=" + y);
                    }
                    // Remember where we started
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mDisplayFilter = true;
                    invalidate();
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
            }
        }
        // Accepting the event keeps later events of the gesture flowing to this view and its
        // detectors.
        return true;
    }

    /**
     * super.onDraw draws the ImageView's own bitmap before the clip is applied, so it is not
     * clipped here. This is why setClipPath, setBgColor and clearBackground build bitmaps that are
     * already masked. The filter layer is drawn first, and every layer goes on top of it at scale
     * 1.0.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The test uses mClipPath, but the clip uses mScaledClipPath. setClipPath always assigns
        // both together.
        if (mClipPath != null)
            canvas.clipPath(mScaledClipPath);
        canvas.save();
        if (mFilterLayer != null && mDisplayFilter) {
            Log.i("onDraw", "mFilterLayer drawn");
            mFilterLayer.draw(canvas, 1.0f);
        }
        for (int i = 0; i < mIcons.size(); i++)
            mIcons.get(i).draw(canvas, 1.0f);
        canvas.restore();
    }

    /**
     * Composites the filter and every layer into the off-screen bitmap. Layers are scaled by the
     * bitmap width over the view width; for example, 2160/1080 gives 2.0. The filter layer is
     * drawn at 1.0. The returned object is mCanvasBitmap itself, changed in place, and
     * mBackgroundCanvas must already exist from placeBackground.
     */
    public Bitmap drawCanvas()
    {
        int canvasWidth = mBackgroundCanvas.getWidth();
        Log.i("drawCanvas", "canvasWidth = " + canvasWidth + ", width = " + this.getWidth());
        float image_scale = (float) canvasWidth / (float) this.getWidth();
        if (mFilterLayer != null)
            mFilterLayer.draw(mBackgroundCanvas, 1.0f);
        Log.i("drawCanvas", "image_scale = " + image_scale);
        for (int i = 0; i < mIcons.size(); i++)
            mIcons.get(i).drawOnCanvas(mBackgroundCanvas, image_scale);
        return mCanvasBitmap;
    }

    /**
     * The file name uses whole seconds, so two saves in the same second share one file, and the
     * second overwrites the first because FileOutputStream truncates. The layers are first drawn
     * into mCanvasBitmap for good, then written as JPEG at quality 100. Any exception is printed,
     * and the method returns null. On success the Uri holds the bare absolute path, with no
     * scheme.
     */
    public Uri saveEditedImage()
    {
        Uri out_uri = null;
        try {
            String filename = "ABM_" + System.currentTimeMillis() / 1000 +
                    ".jpg";
            File abm_directory = new File(Environment.getExternalStorageDirectory(),
                    "/A Beautiful Mess/");
            abm_directory.mkdirs();
            File file = new File(abm_directory, filename);
            if (!file.exists())
                file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            mCanvasBitmap = this.drawCanvas();
            mCanvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            Log.i("test", file.getAbsolutePath());
            fOut.flush();
            fOut.close();
            out_uri = Uri.parse(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out_uri;
    }

    /**
     * Loads a drawable resource, which must be a BitmapDrawable because of the cast below, as the
     * new bottom layer, and selects it. The image is fitted to cover the view: if it is relatively
     * narrower than the view, its width matches the view and its height overflows; otherwise its
     * height matches. For example, a 1000x1000 view and a 3000x2000 image (ratio 1.5) take the
     * else branch. That gives bounds of 1500x1000 and mBoundsScale 2000/1000 = 2.0 when the bitmap
     * is 2000 px high.
     */
    public void setBackgroundIcon(int resource, boolean rotatable, boolean scalable, boolean snappable)
    {
        clearBackground();
        DoodleLayer icon = new DoodleLayer(mContext, mContext.getResources().getDrawable(resource), 0, this);
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
        BitmapDrawable d = ((BitmapDrawable) icon.getDrawable());
        if (aspectRatio < windowAspectRatio) {
            icon.setBounds(0, 0, this.getWidth(), (int) (getWidth() / aspectRatio));
            mBoundsScale = (float) d.getBitmap().getWidth() / (float) this.getMeasuredWidth();
            Log.i("setIcon", "widthScale");
        } else {
            icon.setBounds(0, 0, (int) (getHeight() * aspectRatio), getHeight());
            mBoundsScale = (float) d.getBitmap().getHeight() / (float) this.getMeasuredHeight();
            Log.i("setIcon", "heightScale");
        }
        icon.setRotatable(rotatable);
        icon.setScalable(scalable);
        icon.setSnappable(snappable);
        mIcons.add(icon);
        mSelectedLayer = mIcons.size() - 1;
        setIsImageStarted(true);
        Log.i("setIcon", "mSelectedLayer = " + mSelectedLayer);
        invalidate();
    }

    /**
     * Returns 1 when the image already fits within the request. Otherwise it rounds each
     * dimension's ratio and returns the smaller one. For example, a 4000x3000 image with a
     * 1000x1000 request gives widthRatio 4 and heightRatio 3, so it returns 3, which decodes to
     * about 1333x1000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            if (heightRatio < widthRatio)
                inSampleSize = heightRatio;
            else
                inSampleSize = widthRatio;
            Log.i("CalculateInSampleSize", "inSampleSize" + inSampleSize);
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills outWidth and outHeight.
     * The second decodes at the sample size derived from them and the requested width and height.
     */
    private BitmapDrawable getBitmapDrawableForBackground(String resource, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resource, options);
        options.inJustDecodeBounds = false;
        // Relies on the first pass having filled outWidth and outHeight; with inJustDecodeBounds
        // set, that pass returns no bitmap.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(resource, options);
        BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bitmap);
        return bd;
    }

    /**
     * Picks the target size from the current aspect ratio id and the available memory, then
     * delegates.
     */
    public void setBackgroundIcon(Uri resourceUri, int imageId, boolean rotatable, boolean scalable, boolean snappable)
    {
        int width = ABMConstants.getAspectRatioWidthFromId(mAspectRatioId, mAvailableMemory);
        int height = ABMConstants.getAspectRatioHeightFromId(mAspectRatioId, mAvailableMemory);
        setBackgroundIcon(resourceUri, imageId, width, height, rotatable, scalable, snappable);
    }

    /**
     * Decodes the stream through the ContentResolver, so content and file URIs both work, using
     * the same cover-fit rule as the resource version. The else branch uses the measured height.
     * If opening or closing the stream throws an IOException, it is printed, and the view stays
     * cleared with no new layer.
     */
    public void setBackgroundIcon(Uri resourceUri, int imageId, int width, int height, boolean rotatable, boolean scalable, boolean snappable)
    {
        clearBackground();
        ContentResolver cr = mContext.getContentResolver();
        try {
            InputStream is = cr.openInputStream(resourceUri);
            BitmapDrawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is));
            is.close();
            DoodleLayer icon = new DoodleLayer(mContext, d, "", imageId, this);

            int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
            float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
            float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
            BitmapDrawable bd = ((BitmapDrawable) icon.getDrawable());
            if (aspectRatio < windowAspectRatio) {
                icon.setBounds(0, 0, this.getWidth(), (int) (getWidth() / aspectRatio));
                mBoundsScale = (float) bd.getBitmap().getWidth() / (float) this.getMeasuredWidth();
                Log.i("setIcon", "widthScale");
            } else {
                icon.setBounds(0, 0, (int) (getMeasuredHeight() * aspectRatio), getMeasuredHeight());
                Log.i("setIcon", "intrinsicHeight = " + intrinsicHeight + ", = getHeight = " + this.getMeasuredHeight() +
                        ", params height = " + this.getLayoutParams().height +
                        ", bitmap height = " + bd.getBitmap().getHeight());
                mBoundsScale = (float) bd.getBitmap().getHeight() / (float) this.getMeasuredHeight();
                Log.i("setIcon", "heightScale, mBoundsScale = " + mBoundsScale);
            }

            icon.setRotatable(rotatable);
            icon.setScalable(scalable);
            icon.setSnappable(snappable);
            mIcons.add(icon);
            mSelectedLayer = mIcons.size() - 1;
            setIsImageStarted(true);
            invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a file path, so decoding can be subsampled toward width x height through the two-pass
     * decode. The result becomes the bottom layer and is selected, with the same cover fit.
     */
    public void setBackgroundIcon(String resource, int imageId, int width, int height, boolean rotatable, boolean scalable, boolean snappable)
    {
        clearBackground();
        DoodleLayer icon = new DoodleLayer(mContext, this.getBitmapDrawableForBackground(resource,
                width, height), resource, imageId, this);
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
        BitmapDrawable bd = ((BitmapDrawable) icon.getDrawable());
        if (aspectRatio < windowAspectRatio) {
            icon.setBounds(0, 0, this.getWidth(), (int) (getWidth() / aspectRatio));
            mBoundsScale = (float) bd.getBitmap().getWidth() / (float) this.getMeasuredWidth();
            Log.i("setIcon", "widthScale");
        } else {
            icon.setBounds(0, 0, (int) (getMeasuredHeight() * aspectRatio), getMeasuredHeight());
            Log.i("setIcon", "intrinsicHeight = " + intrinsicHeight + ", = getHeight = " + this.getMeasuredHeight() +
                    ", params height = " + this.getLayoutParams().height +
                    ", bitmap height = " + bd.getBitmap().getHeight());
            mBoundsScale = (float) bd.getBitmap().getHeight() / (float) this.getMeasuredHeight();
            Log.i("setIcon", "heightScale, mBoundsScale = " + mBoundsScale);
        }
        icon.setRotatable(rotatable);
        icon.setScalable(scalable);
        icon.setSnappable(snappable);
        mIcons.add(icon);
        mSelectedLayer = mIcons.size() - 1;
        setIsImageStarted(true);
        invalidate();
    }

    /**
     * The same as the sized path version, except that the target size comes from the aspect ratio
     * id and the available memory.
     */
    public void setBackgroundIcon(String resource, int imageId, boolean rotatable, boolean scalable, boolean snappable)
    {
        clearBackground();
        int width = ABMConstants.getAspectRatioWidthFromId(mAspectRatioId, mAvailableMemory);
        int height = ABMConstants.getAspectRatioHeightFromId(mAspectRatioId, mAvailableMemory);
        DoodleLayer icon = new DoodleLayer(mContext, this.getBitmapDrawableForBackground(resource,
                width, height), resource, imageId, this);
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
        BitmapDrawable bd = ((BitmapDrawable) icon.getDrawable());
        if (aspectRatio < windowAspectRatio) {
            icon.setBounds(0, 0, this.getWidth(), (int) (getWidth() / aspectRatio));
            mBoundsScale = (float) bd.getBitmap().getWidth() / (float) this.getMeasuredWidth();
            Log.i("setIcon", "widthScale");
        } else {
            icon.setBounds(0, 0, (int) (getMeasuredHeight() * aspectRatio), getMeasuredHeight());
            Log.i("setIcon", "intrinsicHeight = " + intrinsicHeight + ", = getHeight = " + this.getMeasuredHeight() +
                    ", params height = " + this.getLayoutParams().height +
                    ", bitmap height = " + bd.getBitmap().getHeight());
            mBoundsScale = (float) bd.getBitmap().getHeight() / (float) this.getMeasuredHeight();
            Log.i("setIcon", "heightScale, mBoundsScale = " + mBoundsScale);
        }
        icon.setRotatable(rotatable);
        icon.setScalable(scalable);
        icon.setSnappable(snappable);
        mIcons.add(icon);
        mSelectedLayer = mIcons.size() - 1;
        setIsImageStarted(true);
        invalidate();
    }

    /**
     * Removes the filter and every layer but keeps the background image and colour, unlike
     * clearBackground. It does not redraw; the caller must invalidate.
     */
    public void clearChanges()
    {
        mFilterLayer = null;
        mIcons.clear();
        mBorderTop = 0;
    }

    /**
     * Resets the background to white and masks it to the clip shape when one exists, marks no
     * image as set, and empties the layer stack. The filter layer is left in place.
     */
    private void clearBackground()
    {
        this.setImageBitmap(null);
        mBgColor = Color.WHITE;
        if (mScaledClipPath != null) {
            this.setBackgroundColor(Color.TRANSPARENT);
            int height = (int) (this.getMeasuredWidth() / getAspectRatio());
            Bitmap bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Log.i("SetClipPath", "measured dimensions = " + this.getMeasuredWidth() + ", " +
                    height);
            canvas.save();
            canvas.clipPath(mScaledClipPath);
            canvas.drawColor(Color.WHITE);
            canvas.restore();
            this.setImageBitmap(bitmap);
            mScaledClipPath.setFillType(Path.FillType.EVEN_ODD);
        } else {
            this.setBackgroundColor(Color.WHITE);
        }
        setIsImageSet(false);
        mIcons.clear();
        mBorderTop = 0;
    }

    public void clearFilter()
    {
        mFilterLayer = null;
    }

    /**
     * The filter drawable is sized from mViewWidth rather than from the current view size. A
     * portrait filter (ratio below 1) takes the full width and grows in height. Any other filter
     * takes the height derived from the aspect ratio id, with its width following. For example,
     * mViewWidth 1080 and ratio 1.0 give height 1080, so a 1.5 filter becomes 1620x1080. The layer
     * is locked against gestures. The filter listener is notified at the end, so one must be set
     * through setOnFilterListener first.
     */
    public void setFilter(DoodleLayer icon, String filterName)
    {
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        mAppliedFilterName = filterName;
        Log.i("setFilter", "mAppliedFilterName = " + mAppliedFilterName);
        Log.i("setIcon", "intrinsic width = " + intrinsicWidth + ", intrinsicHeight = " + intrinsicHeight +
                ", aspectRatio = " + aspectRatio);
        Log.i("setIcon", "this.width = " + this.getWidth() + ", height = " + this.getHeight());
        if (aspectRatio < 1.0f) {
            icon.setBounds(0, 0, mViewWidth, (int) (mViewWidth / aspectRatio));
        } else {
            int height = (int) (mViewWidth / ABMConstants.getAspectRatioFromId(mAspectRatioId));
            icon.setBounds(0, 0, (int) (height * aspectRatio), height);
        }
        mFilterLayer = icon;
        mFilterLayer.setIsFilter(true);
        mFilterLayer.setRotatable(false);
        mFilterLayer.setScalable(false);
        mFilterLayer.setTranslatable(false);
        mDisplayFilter = true;
        invalidate();
        mFilterListener.onFilterSet();
    }

    public void setFilterOpacity(int alpha)
    {
        if (mFilterLayer != null) {
            mFilterLayer.setAlpha(alpha);
            invalidate();
        }
    }

    public void setFilterContrast(int contrast)
    {
        if (mFilterLayer != null) {
            mFilterLayer.setContrast(contrast);
            invalidate();
        }
    }

    public void setFilterBrightness(int brightness)
    {
        if (mFilterLayer != null) {
            mFilterLayer.setBrightness(brightness);
            invalidate();
        }
    }

    public int getFilterOpacity()
    {
        // These getters return defaults (opacity 255, brightness 0, contrast 0) when no filter
        // layer exists, so a UI can be reset without a null check.
        int opacity = 255;
        if (mFilterLayer != null) {
            opacity = mFilterLayer.getAlpha();
        }
        return opacity;
    }

    public int getFilterBrightness()
    {
        int brightness = 0;
        if (mFilterLayer != null) {
            brightness = mFilterLayer.getBrightness();
        }
        return brightness;
    }

    public int getFilterContrast()
    {
        int contrast = 0;
        if (mFilterLayer != null) {
            contrast = mFilterLayer.getContrast();
        }
        return contrast;
    }

    public void setInFilterMode(boolean inFilterMode)
    {
        mInFilterMode = inFilterMode;
    }

    /**
     * Returns false and changes nothing when no filter is pending. Otherwise it builds the named
     * filter from mCanvasBitmap, replaces the filter layer's bitmap with the result, and draws
     * that bitmap into the off-screen canvas at scale 1. It then shows the bitmap and drops the
     * filter layer. r1 and r2 only feed the log. mBackgroundCanvas must already exist from
     * placeBackground.
     */
    public boolean finalizeFilter()
    {
        boolean status = false;
        // Asks the runtime for a collection before a filter allocates another full-size bitmap.
        System.gc();
        if (mFilterLayer == null) {
            Log.i("finalizeFilter", "no filter to set");
        } else {
            Log.i("finalizeFilter", mAppliedFilterName);
            Filter filter = Filter.getFilterOfType(mAppliedFilterName, mContext, mCanvasBitmap);
            Bitmap filter_bitmap = filter.getImage();
            mFilterLayer.overrideBitmap(mContext.getResources(), filter_bitmap);
            Rect r2 = new Rect(0, 0, filter_bitmap.getWidth(), filter_bitmap.getHeight());
            Log.i("finalizeFilter", "r2 aspect ratio = " + (float) (r2.right - r2.left) / (float) (r2.bottom - r2.top));
            Log.i("finalizeFilter", "r2 = " + r2.toShortString());
            this.setAdjustViewBounds(false);
            Rect r1 = new Rect(0, 0, mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight());
            Log.i("finalizeFilter", "r1 aspect ratio = " + (float) r1.right / (float) r1.bottom);
            Log.i("finalizeFilter", "r1 = " + r1.toShortString());
            mBackgroundCanvas.save();
            mFilterLayer.drawOnCanvas(mBackgroundCanvas, 1.0f);
            mBackgroundCanvas.restore();
            Log.i("finalizeFilter", "imageView dimensions: width = " +
                    this.getWidth() + ", height = " +
                    this.getHeight());
            this.setImageBitmap(mCanvasBitmap);
            mFilterLayer = null;
            status = true;
        }
        return status;
    }

    /**
     * The defaults for a resource icon are rotatable, scalable and not snappable.
     */
    public void setIcon(int resource)
    {
        this.setIcon(resource, true, true, false);
    }

    public void setIcon(DoodleLayer icon)
    {
        this.setIcon(icon, false, true);
    }

    /**
     * Adds a prepared layer at its intrinsic size to the top of the stack and selects it.
     */
    public void setIcon(DoodleLayer icon, boolean rotatable, boolean scalable)
    {
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        Log.i("setIcon", "intrinsic width = " + intrinsicWidth + ", intrinsicHeight = " + intrinsicHeight +
                ", aspectRatio = " + aspectRatio);
        Log.i("setIcon", "this.width = " + this.getWidth() + ", height = " + this.getHeight());
        icon.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        icon.setRotatable(rotatable);
        icon.setScalable(scalable);
        mIcons.add(icon);
        mSelectedLayer = mIcons.size() - 1;
        invalidate();
    }

    /**
     * Replaces the layer at an existing index and selects it. ArrayList.set throws for an index
     * outside the list.
     */
    public void setIconAtLayer(DoodleLayer icon, int layer, boolean rotatable, boolean scalable)
    {
        Log.i("setIconAtLayer", "layer = " + layer);
        int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
        int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
        float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
        Log.i("setIcon", "intrinsic width = " + intrinsicWidth + ", intrinsicHeight = " + intrinsicHeight +
                ", aspectRatio = " + aspectRatio);
        Log.i("setIcon", "this.width = " + this.getWidth() + ", height = " + this.getHeight());
        icon.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        icon.setRotatable(rotatable);
        icon.setScalable(scalable);
        mIcons.set(layer, icon);
        mSelectedLayer = layer;
        invalidate();
    }

    /**
     * Acts only on layers whose drawable is exactly a TextDrawable. A new TextDrawable is built in
     * the given font and sized to the measured view. It takes the old layer's colour, alpha,
     * rotatable and scalable flags, and replaces the old layer at the same index through
     * setIconAtLayer.
     */
    public void editTextOnLayer(String text, int layer, int justification, Typeface font)
    {
        if (mIcons.get(layer).getDrawable().getClass() == TextDrawable.class) {
            ((TextDrawable) mIcons.get(layer).getDrawable()).resetText(text, justification);
            int color = mIcons.get(layer).getColor();
            int alpha = mIcons.get(layer).getAlpha();
            TextDrawable td = new TextDrawable(text, font, justification, this.getMeasuredHeight(), this.getMeasuredWidth());
            DoodleLayer d = new DoodleLayer(td, 0, this, mContext);
            d.setColor(color);
            d.setAlpha(alpha);
            invalidate();
            boolean rotatable = mIcons.get(layer).isRotatable();
            boolean scalable = mIcons.get(layer).isScalable();
            setIconAtLayer(d, layer, rotatable, scalable);
        }

    }

    /**
     * Stores the id only. Layout and existing bitmaps are left as they are.
     */
    public void setAspectRatio(int aspectRatioId)
    {
        mAspectRatioId = aspectRatioId;
        Log.i("setAspectRatio", "width = " + this.getMeasuredWidth() + ", height = " + this.getMeasuredHeight());
    }

    /**
     * Fits the ratio inside a max_width x max_height box. It first tries the full width; if the
     * height that needs is too great, it uses the full height instead. For example, a 1080x1200
     * box at ratio 0.75 needs 1440 high, so the view becomes 900x1200. The layout params must be
     * RelativeLayout.LayoutParams because of the cast.
     */
    public void setAspectRatio(int aspectRatioId, int max_width, int max_height)
    {

        mAspectRatioId = aspectRatioId;
        int height = (int) (max_width / ABMConstants.getAspectRatioFromId(aspectRatioId));
        Log.i("setAspectRatio", "dimensions: width = " + max_width + ", max_height = " + max_height +
                " height = " + height);
        int width = max_width;
        if (height > max_height) {
            height = max_height;
            width = (int) (max_height * ABMConstants.getAspectRatioFromId(aspectRatioId));
        }
        mViewWidth = width;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.height = height;
        params.width = width;
        Log.i("setAspectRatio", "dimensions: width = " + params.width + ", height = " + params.height);
        Log.i("setAspectRatio", "getWidth = " + this.getWidth() + ", height = " + this.getHeight());
        this.setLayoutParams(params);
        requestLayout();

    }

    /**
     * Refits the selected layer to the new layout params, so it can run before layout catches up.
     * It uses the same cover rule, but mBoundsScale comes from the intrinsic size rather than the
     * bitmap size. reset is then called on the layer. The view redraws even when nothing is
     * selected.
     */
    public void rescaleIcon()
    {
        if (mIcons.size() > 0 && mSelectedLayer < mIcons.size() && mSelectedLayer != -1) {
            DoodleLayer icon = mIcons.get(mSelectedLayer);
            int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
            float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
            float windowAspectRatio = (float) params.width / (float) params.height;
            Log.i("rescaleIcon", "mViewWidth = " + mViewWidth);
            Log.i("rescaleIcon", "intrinsic width = " + intrinsicWidth + ", intrinsicHeight = " + intrinsicHeight +
                    ", aspectRatio = " + aspectRatio + ", windowAspectRatio = " + windowAspectRatio);
            Log.i("rescaleIcon", "this.width = " + this.getWidth() + ", height = " + this.getHeight());
            if (aspectRatio < windowAspectRatio) {
                icon.setBounds(0, 0, params.width, (int) (params.width / aspectRatio));
                mBoundsScale = (float) intrinsicWidth / (float) params.width;
                Log.i("setIcon", "widthScale");
            } else {
                icon.setBounds(0, 0, (int) (params.height * aspectRatio), params.height);
                mBoundsScale = (float) intrinsicHeight / (float) params.height;
                Log.i("setIcon", "heightScale");
            }
            icon.reset();
        }
        invalidate();
    }

    /**
     * Parses an SVG resource, keeps its bounds at the intrinsic size, and sets a scale so one axis
     * matches the view. A drawable wider than the view in ratio matches the width. For example, a
     * 500x250 icon in a 1000x1000 view takes scale 2.0 and mBoundsScale 0.5. A non-scalable icon
     * goes in at mBorderTop, above earlier non-scalable ones but below every scalable layer. A
     * parse failure is printed, and nothing is added.
     */
    public void setIcon(int resource, boolean rotatable, boolean scalable, boolean overSpread)
    {
        try {
            SVG icon = new SVGBuilder().readFromResource(this.getResources(), resource).build();
            DoodleLayer d = new DoodleLayer(icon.getDrawable(), resource, this, mContext);
            int intrinsicWidth = d.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = d.getDrawable().getIntrinsicHeight();
            float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
            float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
            if (aspectRatio > windowAspectRatio) {
                d.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                mBoundsScale = (float) this.getWidth() / (float) (this.getHeight() * aspectRatio);
                d.setScale((float) this.getWidth() / (float) intrinsicWidth);
                Log.i("setIcon", "widthScale");
            } else {
                d.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                mBoundsScale = (float) this.getHeight() / (float) (this.getWidth() / aspectRatio);
                d.setScale((float) this.getHeight() / (float) intrinsicHeight);
                Log.i("setIcon", "heightScale");
            }
            d.setRotatable(rotatable);
            d.setScalable(scalable);
            d.setSnappable(overSpread);
            if (!scalable) {
                mIcons.add(mBorderTop, d);
                mSelectedLayer = mBorderTop;
                mBorderTop++;
            } else {
                mIcons.add(d);
                mSelectedLayer = mIcons.size() - 1;
            }
            Log.i("setIcon", "mSelectedLayer = " + mSelectedLayer);
            invalidate();
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
    }

    public void setIcon(String resource, boolean rotatable, boolean scalable)
    {
        ContentResolver cr = mContext.getContentResolver();

        Uri resourceUri = Uri.parse("file://" + resource);
        try {
            InputStream is = cr.openInputStream(resourceUri);
            BitmapDrawable d = new BitmapDrawable(getResources(), is);
            is.close();
            DoodleLayer icon = new DoodleLayer(mContext, d, 0, this);

            int intrinsicWidth = icon.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = icon.getDrawable().getIntrinsicHeight();
            float aspectRatio = (float) intrinsicWidth / (float) intrinsicHeight;
            float windowAspectRatio = (float) this.getWidth() / (float) this.getHeight();
            if (aspectRatio > windowAspectRatio) {
                icon.setBounds(0, 0, this.getWidth(), (int) (getWidth() / aspectRatio));
                mBoundsScale = (float) this.getWidth() / (float) (this.getHeight() * aspectRatio);
                Log.i("setIcon", "widthScale");
            } else {
                icon.setBounds(0, 0, (int) (getHeight() * aspectRatio), getHeight());
                mBoundsScale = (float) this.getHeight() / (float) (this.getWidth() / aspectRatio);
                Log.i("setIcon", "heightScale");
            }
            icon.setRotatable(rotatable);
            icon.setScalable(scalable);
            mIcons.add(icon);
            mSelectedLayer = mIcons.size() - 1;
            invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setColor(int color)
    {
        if (mSelectedLayer != -1) {
            mIcons.get(mSelectedLayer).setColor(color);
            invalidate();
        }
    }

    /**
     * Deselects every layer, so later drags and gestures fall to the background branch. It always
     * returns true.
     */
    public boolean placeArt()
    {
        Log.i("EDITABLEIMAGE", "place art");
        mSelectedLayer = -1;
        return true;
    }

    private float getAspectRatio()
    {
        return ABMConstants.getAspectRatioFromId(mAspectRatioId);
    }

    /**
     * Uses the bitmap size chosen for the current aspect ratio id and the available memory.
     */
    public boolean placeBackground()
    {
        int bitmapWidth = ABMConstants.getAspectRatioWidthFromId(mAspectRatioId, mAvailableMemory);
        int bitmapHeight = ABMConstants.getAspectRatioHeightFromId(mAspectRatioId, mAvailableMemory);
        return placeBackground(bitmapWidth, bitmapHeight);
    }

    /**
     * Fills the off-screen bitmap with mBgColor inside mClipPath, then, if any layer exists,
     * renders layer 0 into it. The layer's offset and scale pick a source rectangle of its bitmap
     * that is stretched onto the whole output. For example, a 2000x1000 bitmap at ratio 1.0, scale
     * 1 and no offset gives r2 = (500,0,1500,1000), a centred square. An offset of 50 view px with
     * mBoundsScale 2 shifts that to (400,0,1400,1000). It returns true when a layer was baked.
     */
    public boolean placeBackground(int bitmapWidth, int bitmapHeight)
    {
        System.gc();
        Log.i("placeBackground", "placeBackground called");
        boolean deleteLayers = false;
        // The requested size matters only on the first call. After that, the existing bitmap is
        // reused.
        if (mBackgroundCanvas == null) {
            Log.i("placeBackground", "mCanvasBitmap dimensios: width = " + bitmapWidth
                    + ", height = " + bitmapHeight);
            mCanvasBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                    Bitmap.Config.ARGB_8888);
            mBackgroundCanvas = new Canvas(mCanvasBitmap);
        }
        if (mClipPath != null)
            mBackgroundCanvas.clipPath(mClipPath);
        mBackgroundCanvas.drawColor(mBgColor);
        if (mIcons.isEmpty()) {
            Log.i("placeBackground", "no layer to set");
        } else {
            DoodleLayer d = mIcons.get(0);
            int left = (int) d.getX();
            int top = (int) d.getY();
            Log.i("placeBackground", "d.x = " + d.getX() + ", y = " + d.getY());
            Log.i("placeBackground", "d.x with offset = " + d.getXwithOffset() + ", y = " + d.getYwithOffset());
            Log.i("placeBackground", "scale = " + d.getScale());
            Log.i("placeBackground", "boundsScale = " + mBoundsScale);
            Log.i("placeBackground", "getAspectRatio = " + this.getAspectRatio());
            float imageAspectRatio = (float) d.getDrawable().getIntrinsicWidth() / (float) d.getDrawable().getIntrinsicHeight();
            Log.i("placeBackground", "bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight);
            Log.i("placeBackground", "imageAspectRatio = " + imageAspectRatio);
            Rect r2;
		/*
		 * To the left of top-left corner is a positive left and top
		 * To the right of the top-left corner is a negative left and top
		 */
            left = (int) ((float) left * mBoundsScale / d.getScale());
            top = (int) ((float) top * mBoundsScale / d.getScale());
            int width, height;
            int wscale, hscale;
            // When the output is wider in ratio than the image, the crop spans the image width and
            // its height follows. Otherwise the crop spans the image height. In both cases wscale
            // and hscale centre the crop before the offset is applied.
            if (this.getAspectRatio() > imageAspectRatio) {
                Log.i("placeBackground", "greater");
                width = (int) ((float) d.getBitmapWidth() / d.getScale());
                height = (int) ((float) d.getBitmapWidth() / this.getAspectRatio() / d.getScale());
                wscale = (int) ((float) (width - d.getBitmapWidth()) / 2.0f);
                hscale = (int) ((float) (height - d.getBitmapHeight()) / 2.0f);
                r2 = new Rect(-left - wscale, -top - hscale,
                        width - left - wscale, height - top - hscale);
            } else {
                Log.i("placeBackground", "less");
                width = (int) ((float) d.getBitmapHeight() * this.getAspectRatio() / d.getScale());
                height = (int) ((float) d.getBitmapHeight() / d.getScale());
                wscale = (int) ((float) (width - d.getBitmapWidth()) / 2.0f);
                hscale = (int) ((float) (height - d.getBitmapHeight()) / 2.0f);
                r2 = new Rect(-left - wscale, -top - hscale,
                        width - left - wscale, height - top - hscale);
            }
            Log.i("placeBackground", "left = " + left + ", top = " + top + ", width = " + width +
                    ", height = " + height);
            Log.i("placeBackground", "scaled image aspect ratio: " + (float) width / (float) height);
            Log.i("placeBackground", "wscale = " + wscale + ", hscale = " + hscale);
            Log.i("placeBackground", "left = " + left + ", top = " + top + ", width = " + width +
                    ", height = " + height);
            Log.i("placeBackground", "r2 aspect ratio = " + (float) (r2.right - r2.left) /
                    (float) (r2.bottom - r2.top));
            Log.i("placeBackground", "r2 = " + r2.toShortString());
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            this.setAdjustViewBounds(false);
            Rect r1 = new Rect(0, 0, bitmapWidth, bitmapHeight);
            Log.i("placeBackground", "r1 aspect ratio = " + (float) r1.right / (float) r1.bottom);
            Log.i("placeBackground", "r1 = " + r1.toShortString());
            mBackgroundCanvas.save();
            mBackgroundCanvas.drawBitmap(d.getBitmap(), r2, r1, paint);
            if (mClipPath != null) {
                // DST_OUT with the inverse fill erases everything outside the shape, so the pixels
                // outside it end up transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                mBackgroundCanvas.drawPath(mClipPath, paint);
                // Restored, as in setClipPath, because the next call clips to this same Path.
                mClipPath.setFillType(Path.FillType.EVEN_ODD);
            }
            mBackgroundCanvas.restore();
            Log.i("placeBackground", "imageView dimensions: width = " + this.getWidth() + ", height = " + this.getHeight());
            this.setImageBitmap(mCanvasBitmap);
            setIsImageSet(true);
            // Layer 0 is now part of mCanvasBitmap, so it is removed, and the remaining layers'
            // indexes shift down by one, the selection with them.
            mIcons.remove(0);
            if (mSelectedLayer != -1)
                mSelectedLayer--;
            deleteLayers = true;
        }
        return deleteLayers;
    }

    /**
     * Returns a mutable ARGB_8888 copy of the bitmap being shown. The drawable must be a
     * BitmapDrawable because of the cast. With no drawable, the method renders the background
     * colour and layer 0 at view size instead, where image_scale is always 1.0, so at least one
     * layer must exist.
     */
    public Bitmap getBaseBitmap()
    {
        Bitmap bitmap = null;
        BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
        if (bd != null) {
            Log.i("getCompressedBitmap", "drawable not null");
            bitmap = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        }
        if (bitmap == null) {
            Log.i("getBaseBitmap", "bitmap was null");
            bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
                    Bitmap.Config.ARGB_8888);
            float image_scale = (float) bitmap.getWidth() / (float) this.getWidth();
            Log.i("getBaseBitmap", "width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
            Log.i("getBaseBitmap", "image_scale = " + image_scale);
            Canvas tempCanvas = new Canvas(bitmap);
            tempCanvas.drawColor(mBgColor);
            mIcons.get(0).draw(tempCanvas, image_scale);
        }
        return bitmap;
    }

    /**
     * Rescales the shown bitmap to width x height without bitmap filtering. With no drawable, it
     * renders the background colour and layer 0 at image_scale = width / view width. For example,
     * 540 over 1080 gives 0.5. At least one layer must exist.
     */
    public Bitmap getScaledBaseBitmap(int width, int height)
    {
        Bitmap bitmap = null;
        BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
        if (bd != null) {
            Log.i("getCompressedBitmap", "drawable not null");
            bitmap = Bitmap.createScaledBitmap(bd.getBitmap(), width,
                    height, false);
        }
        if (bitmap == null) {
            Log.i("bitmap", "bitmap was null");
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            float image_scale = (float) bitmap.getWidth() / (float) this.getWidth();
            Canvas tempCanvas = new Canvas(bitmap);
            tempCanvas.drawColor(mBgColor);
            mIcons.get(0).draw(tempCanvas, image_scale);
        }
        return bitmap;
    }

    /**
     * Receives the view id captured when the view was built, after a confirmed single tap.
     */
    public interface onTapListener
    {
        public void onTap(int objectId);
    }

    /**
     * onDoubleTap fires on every double tap. onLayerDoubleTap fires as well when a layer is hit,
     * with a null font and empty text for layers that are not text.
     */
    public interface onDoubleTapListener
    {
        public void onDoubleTap(int objectId);

        public void onLayerDoubleTap(Typeface font, int layerId, String text);
    }

    public interface onFilterListener
    {
        public void onFilterSet();
    }

    /**
     * Hands mCanvasBitmap and the filter name to a BitmapFilterTask, so placeBackground must
     * already have created the bitmap.
     */
    public void filterBackgroundImage(String filterName)
    {
        BitmapFilterTask filter_task = new BitmapFilterTask(mContext, mCanvasBitmap);
        filter_task.execute(filterName);
    }

    /**
     * When the removed layer was one of the bottom non-scalable ones, mBorderTop drops by one so
     * the next border is still inserted just above the rest. For example, with borders at 0 and 1
     * and a sticker at 2, deleting index 1 leaves mBorderTop at 1. Selection is cleared
     * afterwards.
     */
    public void deleteLayer()
    {
        if (!(mIcons.isEmpty() || mSelectedLayer >= mIcons.size() || mSelectedLayer == -1)) {
            if (mSelectedLayer < mBorderTop)
                mBorderTop--;
            mIcons.remove(mSelectedLayer);
            mSelectedLayer = -1;
            invalidate();
        }
    }

    /**
     * A recycled bitmap can no longer be drawn or written, so drawCanvas, saveEditedImage,
     * finalizeFilter and filterBackgroundImage must not run after this.
     */
    public void cleanUp()
    {
        mCanvasBitmap.recycle();
    }
}
