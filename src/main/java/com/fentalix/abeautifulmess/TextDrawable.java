package com.fentalix.abeautifulmess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;

/**
 * Renders white multi-line text, sized on first draw to fit the canvas width and the max_height
 * given here.
 */
public class TextDrawable extends Drawable {

    private String mText;
    private Paint  mPaint;
    private Typeface mFont;
    private int    mJustification;
    private int    mMaxHeight;
    private boolean boundsCalculated;

    public TextDrawable(String text, Typeface font, int justification, int max_height, int max_width) {
        mText = text;
        mFont = font;
        mPaint = new Paint();
        mPaint.setTypeface(mFont);
        mPaint.setTextSize(120.0f);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.WHITE);
        boundsCalculated = false;
        mJustification = justification;
        mMaxHeight = max_height;
    }

    @Override
    public void draw(Canvas canvas) {

        // Size and bounds are computed lazily because the canvas size is only known at draw time.
        // resetText clears the flag so the next draw recomputes them.
        if (!boundsCalculated) {
            int canvas_width = canvas.getWidth();
            int canvas_height = canvas.getHeight();
            setMaxTextSize(canvas_width, canvas_height);
            setBounds(getTextBounds());
            boundsCalculated = true;
        }

        Rect r = getBounds();
        canvas.save();
        drawMultilineText(mText, r.left, r.top, mPaint, canvas, (int) mPaint.getTextSize(), r);
        canvas.restore();
    }

    private void drawMultilineText(String text, int x, int y, Paint paint, Canvas canvas, int fontSize, Rect drawSpace) {
        int yoffset = 0;
        int xoffset = 0;
        String[] lines = text.split("\n");

        // Line spacing is 1.2 times the pixel height of the whole text at fontSize. For example,
        // 50 px text gives 60 px lines.
        int lineHeight = (int) (calculateHeightFromFontSize(text, fontSize) * 1.2);

        String line ="";

        // Draw each line
        for (int i=0; i < lines.length; i++) {
            canvas.drawText(line, x + xoffset, y + yoffset, paint);

            yoffset += lineHeight;
            line = lines[i];

            // All this assumes CENTER and RIGHT justification.  Probably should make a "don't care" setting or something
            if (mJustification == (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                // If this is center justified, calculate x so the line is in the middle
                Rect bounds = new Rect();
                mPaint.getTextBounds(line, 0, line.length(), bounds);
                // Centering offset is half the drawable width minus half the line width. For
                // example, width 400 and line width 300 give 50.
                xoffset = (getBounds().width() / 2) - (bounds.right / 2);

            } else if (mJustification == (Gravity.TOP | Gravity.RIGHT)) {
                Rect bounds = new Rect();
                mPaint.getTextBounds(line, 0, line.length(), bounds);
                // Right alignment places the line's right edge at the drawable's right edge.
                xoffset = getBounds().width() - bounds.right;
            }
        }

        // Now draw the remaining line
        canvas.drawText(line, x + xoffset, y + yoffset, paint);
    }

    /**
     * Steps the text size up by 1 from 1 until the longest line reaches maxWidth or the estimate
     * 1.2 × size × lines reaches mMaxHeight, then backs off by 3. For example, 3 lines with
     * mMaxHeight 360 stop at size 100 and end at 97.
     */
    private void setMaxTextSize(float maxWidth, float maxHeight) {

        Log.i("setMaxtextSize", "mMaxHeight = " + mMaxHeight);

        // find the "longest" line of text to use for the max width
        String[] lines = mText.split("\n");
        float width = 0;
        float height;
        int size = 0;
        int longest = 0;

        // First, find the string in the text that is longest.  This will be the string we comparet to the width of the draw space
        for (int i=0; i< lines.length; i++) {
            // The longest line is picked at the current text size. Widths scale together with
            // size, so the same line stays the widest.
            if (mPaint.measureText(lines[i]) > width) {
                width = mPaint.measureText(lines[i]);
                longest = i;
            }
        }

        // Now set the size of the text to be large as possible but still fit in the rect
        do {
            // try the next text size
            mPaint.setTextSize(++size);

            // Now calculate the height, using 1.2 * textSize * number of lines
            height = (size * 1.2f) * lines.length;

        } while (mPaint.measureText(lines[longest]) < maxWidth && height < mMaxHeight);

        mPaint.setTextSize(size-3);     // lets set the size a tiny bit smaller to fit
    }

    /**
     * Bounds start at the origin. Right is the widest line's right edge, and bottom is lineHeight
     * times the line count.
     */
    private Rect getTextBounds() {
        Rect r = new Rect();
        String[] lines = mText.split("\n");

        // first, get the width of the TextDrawable.
        int lineHeight = (int)(calculateHeightFromFontSize(mText, (int) mPaint.getTextSize()) * 1.2);
        for (int i=0; i < lines.length; i++) {
            String line = lines[i];

            Rect bounds = new Rect();
            mPaint.getTextBounds(line, 0, line.length(), bounds);
            if (bounds.right > r.right)
                r.right = bounds.right;
        }

        // now that we have the width, the height will be number of lines * linheight
        r.bottom = (lineHeight * lines.length);
        Log.i("getTextBounds", "r = " + r.toShortString());

        return  r;
    }

    /**
     * Uses a fresh Paint with the default typeface, so this height reflects the default font at
     * that size, not mFont.
     */
    private int calculateHeightFromFontSize(String testString, int currentSize) {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setTextSize(currentSize);
        paint.getTextBounds(testString, 0, testString.length(), bounds);

        return bounds.height();
    }

    public Rect getTextRect() {
        return getBounds();
    }

    public String getText() {
        return mText;
    }

    /**
     * The text size keeps its previous value until the next draw or getFixedBounds recomputes it.
     */
    public void resetText(String text, int justification) {
        mText = text;
        mJustification = justification;
        boundsCalculated = false;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    public Typeface getFont() {
        return mFont;
    }


    /**
     * Same lazy computation as draw(), for callers that need the bounds before drawing. The parent
     * is invalidated so it redraws with the new bounds.
     */
    public Rect getFixedBounds(Canvas canvas, EditableImageView parent) {
        Rect r;
        if (!boundsCalculated) {
            int canvas_width = canvas.getWidth();
            int canvas_height = canvas.getHeight();
            setMaxTextSize(canvas_width, canvas_height);
            r = getTextBounds();
            setBounds(r);
            boundsCalculated = true;

            // give the parent a hint
            parent.invalidate();

        } else {
            r = getBounds();
        }

        return r;
    }
}
