/*
 * One movable layer drawn over an EditableImageView: it wraps a Drawable (a recolorable SVG
 * resource, a rotated bitmap or a supplied drawable) and keeps position, scale, angle, alpha,
 * color and brightness/contrast, which the draw methods apply around the center of the drawable's
 * bounds. draw paints it on the parent's canvas, recentering it on every call until setPosition is
 * first called. drawOnCanvas paints the same layer onto another canvas and centers it by that
 * canvas's size. contains hit-tests a point with draw's transform taken at a scaleFactor of 1.
 * start and stop run a pop to 1.1x and back, advanced by the draw calls.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

public class DoodleLayer implements Animatable {
    private Drawable mIcon = null;
    private Context mContext;
    /**
     * ARGB tint; for SVG layers it replaces SVG_BASE_COLOR, otherwise it is applied as a multiply
     * filter.
     */
    private int mColor;
    /**
     * Raw SVG resource id; nonzero makes setColor and setAlpha rebuild the drawable from it, 0
     * means a bitmap or supplied drawable.
     */
    private int mResource;
    private float mScaleFactor = 1.0f;
    private float mAngle;
    /**
     * User displacement, in unscaled parent pixels, added to the centering offset held in mOffsetX
     * and mOffsetY.
     */
    private float mPosX;
    private float mPosY;
    private float mOffsetX;
    private float mOffsetY;
    private boolean mCanScale;
    private boolean mCanRotate;
    private boolean mCanTranslate;
    private int mAlpha;
    private int mBrightness;
    private int mContrast;
    private boolean mIsFilter;
    private EditableImageView mParent;
    private String mResourceName;
    private boolean mDoesSnap;
    /**
     * False until setPosition runs; while false, draw recomputes the centering offset on each
     * call.
     */
    private boolean mInitialPlacementDone;
    private int mSnapToX;
    private int mSnapToY;
    /**
     * Angle at the end of the last rotation gesture, the base that setAngle adds to.
     */
    private float mLastAngle;

    private ScaleAnimation mScaleAnim;
    /**
     * Set by start and cleared by stop; the draw methods only apply mScaleAnim while it is true.
     */
    private boolean  mIsAnimating;
    private Interpolator mInterpolator;

    public DoodleLayer(Drawable icon, int resource, EditableImageView parent, Context context) {
        mIcon = icon.mutate(); // own drawable state, not shared with other layers using the same drawable
        mCanRotate = true;
        mCanScale = true;
        mCanTranslate = true;
        mAlpha=255;
        mContrast =0;
        mBrightness=0;
        mIsFilter=false;
        mParent=parent;
        mResource=resource;
        mContext=context;
        // Starting at the base color makes the first SVG rebuild swap the base color for itself,
        // leaving colors unchanged.
        mColor = ABMConstants.SVG_BASE_COLOR;
        mDoesSnap = false;
        mInitialPlacementDone = false;
        mSnapToX = 0;
        mSnapToY = 0;
        mLastAngle = 0;
    }

    /**
     * Bitmap layer: icon must be a BitmapDrawable, which is copied rotated by orientation degrees.
     * mResource stays 0, so color and alpha go through drawable filters, and mColor stays 0 until
     * setColor.
     */
    public DoodleLayer(Context context, Drawable icon, int orientation, EditableImageView parent) {
        Matrix m = new Matrix();
        m.postRotate(orientation);

        BitmapDrawable bd = (BitmapDrawable)icon;
        // The rotated copy takes the rotated bounding box, so a 400x300 bitmap at 90 degrees
        // becomes 300x400.
        Bitmap b = Bitmap.createBitmap(bd.getBitmap(),0,0,bd.getBitmap().getWidth(),bd.getBitmap().getHeight(),m, true);
        mIcon = new BitmapDrawable(context.getResources(),b);

        mCanRotate = true;
        mContext=context;
        mCanScale = true;
        mCanTranslate = true;
        mAlpha=255;
        mContrast = 0;
        mBrightness = 0;
        mIsFilter=false;
        mParent=parent;
        mResource=0;
        mDoesSnap = false;
        mInitialPlacementDone = false;
        mSnapToX = 0;
        mSnapToY = 0;
        mLastAngle = 0;
    }

    /**
     * Same as the previous constructor, also keeping the given name in mResourceName.
     */
    public DoodleLayer(Context context, Drawable icon, String resource, int orientation, EditableImageView parent) {
        Matrix m = new Matrix();
        m.postRotate(orientation);

        BitmapDrawable bd = (BitmapDrawable)icon;
        Bitmap b = Bitmap.createBitmap(bd.getBitmap(),0,0,bd.getBitmap().getWidth(),bd.getBitmap().getHeight(),m, true);
        mIcon = new BitmapDrawable(context.getResources(),b);

        mCanRotate = true;
        mContext=context;
        mCanScale = true;
        mCanTranslate = true;
        mAlpha=255;
        mContrast = 0;
        mBrightness = 0;
        mIsFilter=false;
        mParent=parent;
        mResource=0;
        mDoesSnap = false;
        mInitialPlacementDone = false;
        mSnapToX = 0;
        mSnapToY = 0;
        mLastAngle = 0;
        mResourceName = resource;
    }

    /**
     * Clears placement so the next draw recenters the layer. Alpha, color and filter values are
     * kept.
     */
    public void reset() {
        Log.i("DoodleLayer.reset", "reset called");
        mScaleFactor = 1.0f;
        mAngle = 0.0f;
        mLastAngle = 0.0f;
        mPosX = 0.0f;
        mPosY = 0.0f;
        mSnapToX = 0;
        mSnapToY = 0;
        mOffsetX = 0.0f;
        mOffsetY = 0.0f;
        mInitialPlacementDone = false;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks the platform dimension up by name and returns 0 when it is not defined.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void draw(Canvas canvas, float scaleFactor) {
        // Until setPosition is called, every draw recenters the layer in the parent. The offset is
        // in parent pixels, and the translate below scales it. For example, with a 1080x1920
        // parent and bounds 0,0,200,100, the offset is (540-100, 960-50) = (440, 910).
        if (!mInitialPlacementDone) {
            Log.i("DoodleLayer.draw", "left = " + mParent.getLeft() + ", top = " + mParent.getTop() + ", scaleFactor = " + scaleFactor);
            Log.i("DoodleLayer.draw", "canvas.getwidth = " + canvas.getWidth() + ", canvas.getheight = " + canvas.getHeight());
            Log.i("DoodleLayer.draw", "mParent.getwidth = " + mParent.getWidth() + ", mParent.getHeight = " + mParent.getHeight());
            Log.i("DoodleLayer.draw", "getStatusBarHeight = " + getStatusBarHeight());

            int width = mParent.getWidth() / 2;
            int height = mParent.getHeight() / 2;

            Log.i("DoodleLayer.draw", "canvas width = " + width + ", canvas height = " + height);

            mSnapToX = (int) (width - mIcon.getBounds().exactCenterX());
            mSnapToY = (int) (height - mIcon.getBounds().exactCenterY());

            Log.i("DoodleLayer.draw", "mSnapToX = " + mSnapToX + ", mSnapToY = " + mSnapToY);
            setPositionOffset(mSnapToX, mSnapToY);
        }

        canvas.save();

        Rect r;
        // The rect's center is the pivot for scale and rotation; TextDrawable supplies its bounds
        // from canvas and parent instead of getBounds.
        if (mIcon.getClass() == TextDrawable.class)
            r = ((TextDrawable)mIcon).getFixedBounds(canvas, mParent);
        else
            r = mIcon.getBounds();

        // Canvas operations apply to the drawing in reverse order, so the drawable is rotated
        // about its center, then scaled about it, then moved. Position and offset are multiplied
        // by scaleFactor, so they are kept in unscaled units.
        canvas.translate((mOffsetX + mPosX)*scaleFactor, (mOffsetY + mPosY)*scaleFactor);
        canvas.scale(mScaleFactor*scaleFactor + 0.001f, mScaleFactor*scaleFactor + 0.001f, r.exactCenterX(), r.exactCenterY());

        canvas.rotate(mAngle, r.exactCenterX(), r.exactCenterY());

        if(mIcon!=null) {
            // Contrast maps to a multiplier on RGB and brightness is added to each channel:
            // contrast 50 and brightness 20 turn a channel value of 100 into 100*1.5+20 = 170,
            // with alpha unchanged. The filter replaces any earlier color filter on the drawable,
            // such as setColor's multiply tint.
            if (mIsFilter) {
                Log.i("doodleLayer.draw", "its a filter");
                float contrast = mContrast / 100f + 1f;
                float brightness = mBrightness;
                ColorMatrix cm = new ColorMatrix();

                cm.set(new float[]
                        {
                                contrast, 0, 0, 0, brightness,
                                0, contrast, 0, 0, brightness,
                                0, 0, contrast, 0, brightness,
                                0, 0, 0, 1, 0
                        });

                ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
                mIcon.setColorFilter(cmcf);
            }

            // The animation frame for the current time is concatenated after the rotation; a
            // ScaleAnimation built without a pivot scales about the drawable's origin (0,0).
            if (mScaleAnim != null && mIsAnimating) {
                // Calculate the needed transformation of the layout
                Transformation transform = new Transformation();
                long currentTime = AnimationUtils.currentAnimationTimeMillis();

                mScaleAnim.getTransformation(currentTime, transform);
                Matrix m = transform.getMatrix();
                canvas.concat(m);

                // Requesting another parent draw keeps frames coming until the animation ends.
                mParent.invalidate();

                // Check for the end of the animation
                if (mScaleAnim.hasEnded()) {
                    // stop only clears the flag, so this last frame still uses the transform.
                    stop();
                }
            }
            mIcon.draw(canvas);
        }

        canvas.restore();
    }

    public void drawOnCanvas(Canvas canvas, float scaleFactor) {
        int width = canvas.getWidth() / 2;
        int height = canvas.getHeight() / 2;

        Log.i("DoodleLayer.draw", "canvas.getwidth = " + canvas.getWidth() + ", canvas.getheight = " + canvas.getHeight());

        Log.i("DoodleLayer.drawOnCanvas", "canvas width = " + width + ", canvas height = " + height + ", scaleFactor = " + scaleFactor);

        // Recomputed on each call from this canvas's size and used for this draw only, so the
        // on-screen offset that draw() and contains() use stays as it was.
        mSnapToX = (int) (width - mIcon.getBounds().exactCenterX());
        mSnapToY = (int) (height - mIcon.getBounds().exactCenterY());

        Log.i("DoodleLayer.drawOnCanvas", "exactCenterX = " + mIcon.getBounds().exactCenterX() + ", exactCenterY = " + mIcon.getBounds().exactCenterY());
        Log.i("DoodleLayer.drawOnCanvas", "mSnapToX = " + mSnapToX + ", mSnapToY = " + mSnapToY);

        canvas.save();

        Log.i("doodleLayer.drawOnCanvas", "X = " + mPosX + ", Y = " + mPosY);

        Rect r = mIcon.getBounds();

        // Unlike draw, the centering offset is not multiplied by scaleFactor; only the position
        // is. With a 2000x1000 canvas, bounds 0,0,200,100, position (30,0) and scaleFactor 2, the
        // translate is (900+60, 450) = (960, 450).
        canvas.translate(mSnapToX + (mPosX*scaleFactor), mSnapToY + (mPosY*scaleFactor));

        canvas.scale(mScaleFactor*scaleFactor + 0.002f, mScaleFactor*scaleFactor + 0.002f, r.exactCenterX(), r.exactCenterY());

        Log.i("doodleLayer.drawOnCanvas", "r = " + r.toString());

        canvas.rotate(mAngle, r.exactCenterX(), r.exactCenterY());

        if(mIcon!=null) {

            if (mIsFilter) {
                Log.i("doodleLayer.drawOnCanvas", "its a filter");
                float contrast = mContrast / 100f + 1f;
                float brightness = mBrightness;
                ColorMatrix cm = new ColorMatrix();

                cm.set(new float[]
                        {
                                contrast, 0, 0, 0, brightness,
                                0, contrast, 0, 0, brightness,
                                0, 0, contrast, 0, brightness,
                                0, 0, 0, 1, 0
                        });

                ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
                mIcon.setColorFilter(cmcf);
            }

            if (mScaleAnim != null && mIsAnimating) {
                Log.i("doodleLayer.drawOnCanvas", "anim playing");

                // Calculate the needed transformation of the layout
                Transformation transform = new Transformation();
                long currentTime = AnimationUtils.currentAnimationTimeMillis();

                mScaleAnim.getTransformation(currentTime, transform);
                Matrix m = transform.getMatrix();
                canvas.concat(m);

                // The on-screen parent is invalidated even when this canvas is not the parent's,
                // so the animation keeps advancing through its draws.
                mParent.invalidate();

                // Check for the end of the animation
                if (mScaleAnim.hasEnded()) {
                    stop();
                }
            }
            mIcon.draw(canvas);
        }

        canvas.restore();
    }

    public boolean contains(int x, int y) {
        Log.i("contains", "x = " + x + ", y = " + y);
        Rect r = new Rect();
        mIcon.copyBounds(r);
        RectF rf = new RectF(r);
        Log.i("contains", "rf post matrix = " + rf.toString());
        // The pre-operations build the same rotate, scale and translate sequence as draw, but
        // without draw's scaleFactor, so x and y must be in unscaled parent pixels.
        Matrix m = new Matrix();
        m.preTranslate(mPosX + mOffsetX, mPosY + mOffsetY);
        Log.i("contains", "mPosX = " + mPosX + ", mPosY = " + mPosY);
        m.preScale(mScaleFactor, mScaleFactor, r.exactCenterX(), r.exactCenterY());
        m.preRotate(mAngle,r.exactCenterX(),r.exactCenterY());
        Log.i("contains", "intrinsicWidth = " +  r.exactCenterX());
        // mapRect yields the axis-aligned box of the transformed rect, so a rotated layer also
        // reports hits in the box's corners. At 90 degrees, a 200x100 drawable tests a 100x200 box
        // about the same center.
        m.mapRect(rf);
        Log.i("contains", "rf post matrix = " + rf.toString());
        return rf.contains(x, y);
    }

    /**
     * Bounds are reset to the bitmap size and the current alpha is carried over. mResource is
     * kept, so on an SVG layer a later setColor or setAlpha rebuilds from the resource and
     * replaces this bitmap.
     */
    public void overrideBitmap(Resources res, Bitmap bitmapImage) {
        Log.i("overrideBitmap", "bitmap size: width = " + bitmapImage.getWidth() + ", height = " + bitmapImage.getHeight());
        mIcon = new BitmapDrawable(res, bitmapImage);
        Log.i("overrideBitmap", "mIcon = " + mIcon.copyBounds().toString());
        mIcon.setBounds(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        mIcon.setAlpha(mAlpha);
        mIcon.invalidateSelf();
    }

    /**
     * The drawable keeps its own bounds, unlike in the bitmap overload.
     */
    public void overrideBitmap(Drawable d) {
        mIcon = d.mutate(); // own drawable state, not shared with other users of the same drawable
        mIcon.setAlpha(mAlpha);
        Log.i("overrideBitmap", "mIcon = " + mIcon.copyBounds().toString());
        mIcon.invalidateSelf();
    }

    /**
     * The last two arguments become the right and bottom edges, so they equal a width and height
     * only when x and y are 0.
     */
    public void setBounds(int x, int y, int width, int height) {
        Log.i("setBounds", "x = " + x + ", y = " + y + ", width = " + width + ", height =" + height);
        mIcon.setBounds(x, y, width, height);
        Log.i("setBounds", " bounds = " + mIcon.getBounds().toString());
    }

    /**
     * angle is the change since the gesture began: with mLastAngle 30 and angle 15 the layer shows
     * 45, and rotationComplete then makes 45 the new base.
     */
    public void setAngle(float angle) {
        mAngle = mLastAngle + angle;
    }

    public void rotationComplete() {
        mLastAngle = mAngle;
    }

    public float getAngle() {
        return mAngle;
    }

    public Drawable getDrawable() {
        return mIcon;
    }

    public void setRotatable(boolean canRotate) {
        mCanRotate = canRotate;
    }

    public boolean isRotatable() {
        return mCanRotate;
    }

    public boolean isScalable() {
        return mCanScale;
    }

    public void setScalable(boolean canScale) { mCanScale = canScale; }

    public boolean isTranslatable() {
        return mCanTranslate;
    }

    public void setTranslatable(boolean canTranslate) {
        mCanTranslate = canTranslate;
    }

    public void setSnappable(boolean snappable) { mDoesSnap = snappable; }

    public boolean isSnappable() { return mDoesSnap; }

    /**
     * Each axis snaps to 0, meaning exactly centered, when the layer is snappable and the value
     * lies strictly within EDGE_SNAP_DISTANCE of 0. Marking placement done freezes the offset that
     * draw last computed.
     */
    public void setPosition(float posX, float posY) {
        mPosX = (posX < ABMConstants.EDGE_SNAP_DISTANCE) && (posX > -ABMConstants.EDGE_SNAP_DISTANCE) && isSnappable() ? 0.0f : posX;
        mPosY = (posY < ABMConstants.EDGE_SNAP_DISTANCE) && (posY > -ABMConstants.EDGE_SNAP_DISTANCE) && isSnappable() ? 0.0f : posY;
        mInitialPlacementDone = true;
    }

    /**
     * Called by draw while placement is not done, which overwrites any value set here from outside
     * until setPosition runs.
     */
    public void setPositionOffset(float posX, float posY) {
        mOffsetX = posX;
        mOffsetY = posY;
    }

    public float getX() { return mPosX; }

    public float getY() { return mPosY; }

    /**
     * The full translation that draw and contains apply, in unscaled parent pixels.
     */
    public float getXwithOffset() {
        return mPosX + mOffsetX;
    }

    public float getYwithOffset() {
        return mPosY + mOffsetY;
    }

    public void setColor(int color) {
        Log.i("DoodleLayer.setColor", "setColor called");
        mColor=color;
        // SVG layers are rebuilt from the resource with the base color swapped for mColor and
        // bounds set to the intrinsic size; other drawables get a multiply tint.
        if (mResource != 0) {
            // The result's alpha is the color's alpha scaled by mAlpha. For example, mAlpha 0x80
            // with color 0xFF00FF00 gives 0x8000FF00.
            SVG svg = new SVGBuilder()
                    .readFromResource(mContext.getResources(), mResource)
                    .setColorSwap(ABMConstants.SVG_BASE_COLOR, mColor)
                    .setColorFilter(new PorterDuffColorFilter(mAlpha << 24, PorterDuff.Mode.DST_IN))
                    .build();

            mIcon = svg.getDrawable();
            mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
            mIcon.invalidateSelf();
        }
        else
            mIcon.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Only for layers whose drawable is a BitmapDrawable; an SVG or other drawable makes the cast
     * throw ClassCastException.
     */
    public int getBitmapWidth() {
        return ((BitmapDrawable)mIcon).getBitmap().getWidth();
    }

    public int getBitmapHeight() {
        return ((BitmapDrawable)mIcon).getBitmap().getHeight();
    }

    public Bitmap getBitmap() {
        return ((BitmapDrawable)mIcon).getBitmap();
    }

    public int getColor() {
        return mColor;
    }

    public int getAlpha() {
        return mAlpha;
    }

    /**
     * alpha is expected in 0–255: the shift keeps only its low 8 bits in the filter's alpha byte,
     * so 256 acts as 0.
     */
    public void setAlpha(int alpha) {
        mAlpha = alpha;

        Log.i("DoodleLayer.setAlpha", "setAlpha called");
        // SVG layers are rebuilt the same way setColor does, so the DST_IN filter applies the new
        // alpha; other drawables take it directly and the parent is redrawn.
        if (mResource != 0)  {
            SVG svg = new SVGBuilder()
                    .readFromResource(mContext.getResources(), mResource)
                    .setColorSwap(ABMConstants.SVG_BASE_COLOR, mColor)
                    .setColorFilter(new PorterDuffColorFilter(mAlpha << 24, PorterDuff.Mode.DST_IN))
                    .build();

            mIcon = svg.getDrawable();
            mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
            mIcon.invalidateSelf();
        }
        else {
            mIcon.setAlpha(mAlpha);
            mIcon.invalidateSelf();
            mParent.invalidate();
        }

    }

    public int getContrast() { return mContrast; }

    /**
     * Only used by the draw methods while mIsFilter is true; -100 makes the multiplier 0, leaving
     * only the brightness offset.
     */
    public void setContrast(int contrast) {
        Log.i("setContrast", "contrast = " + contrast);
        mContrast = contrast;
        mIcon.invalidateSelf();
    }

    public int getBrightness() { return mBrightness; }

    /**
     * Added to each RGB channel when mIsFilter is true.
     */
    public void setBrightness(int brightness) {
        Log.i("setBrightness", "brightness = " + brightness);
        mBrightness = brightness;
        mIcon.invalidateSelf();
    }

    public void setScale(float scale) { mScaleFactor=scale; }

    public float getScale() { return mScaleFactor; }

    public void setIsFilter(boolean isFilter) { mIsFilter = isFilter; }

    @Override
    public boolean isRunning() {
        return mIsAnimating;
    }

    @Override
    public void start() {
        Log.i("DoodleLayer.start", "start called");
        // A call while the pop is running does nothing, so the pop is not restarted.
        if (!mIsAnimating) {
            if (mScaleAnim == null) {mScaleAnim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f);}  // scale x and y both to 1.1
            if (mInterpolator == null) {mInterpolator = new LinearInterpolator();} // linear movement
            // The animation and interpolator are made once and reused; reset and startNow restart
            // them from the current time.
            mScaleAnim.reset();
            mScaleAnim.setDuration(ABMConstants.POP_HALF_TIME);
            // One reversed repeat makes the pop grow to 1.1x and shrink back, taking two
            // POP_HALF_TIME periods.
            mScaleAnim.setRepeatCount(1);
            mScaleAnim.setRepeatMode(Animation.REVERSE);
            mScaleAnim.setInterpolator(mInterpolator);
            mScaleAnim.startNow();

            mIsAnimating = true;
            mParent.invalidate();
        }
    }

    /**
     * Only clears the flag; the draw methods then stop applying mScaleAnim, so any scale left
     * mid-animation is dropped on the next frame.
     */
    @Override
    public void stop() { mIsAnimating = false; }
}
