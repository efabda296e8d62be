/*
 * Draws a Path as a white anti-aliased outline, optionally scaled about the origin at
 * construction. Nothing is drawn until setStrokeWidth sets a width above 0, and alpha and color
 * filters are ignored.
 */
package com.fentalix.abeautifulmess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class PathDrawable extends Drawable {
    private Path mPath;
    private int mStrokeWidth;
    private float mScale;
    
    /**
     * Keeps the given Path object itself, so later changes to it show on the next draw.
     */
    public PathDrawable(Path p) {
        mPath = p;
        mStrokeWidth = 0;
        mScale = 1.0f;
    }
    
    /**
     * Draws a scaled copy and leaves p untouched; the stroke width is scaled too, at draw time.
     */
    public PathDrawable(Path p, float scale) {
        Matrix scaleMatrix = new Matrix();
        Path scaledPath = new Path();
        scaleMatrix.setScale(scale, scale, 0, 0);
        p.transform(scaleMatrix, scaledPath);
        mPath = new Path(scaledPath);
        mStrokeWidth = 0;
        mScale = scale;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mStrokeWidth > 0) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // Width times scale, rounded down: width 5 at scale 1.5 gives 7.5, drawn as 7.
            paint.setStrokeWidth((float) Math.floor(mStrokeWidth*mScale));
            paint.setAntiAlias(true);
            canvas.save();
            canvas.drawPath(mPath, paint);
            canvas.restore();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }
    
    public int getStrokeWidth() {
        return mStrokeWidth;
    }
    
    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        invalidateSelf();
    }

}
