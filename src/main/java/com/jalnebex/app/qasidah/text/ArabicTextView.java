/*
 * Lays out and draws text through a NativeRenderer when one is set, and defers to TextView
 * otherwise. setText splits the text into words; onMeasure measures the whole text, lets
 * createLayout break the words into lines by asking the renderer for extents, then lets updateBBox
 * map each glyph box to a character index of getText(). onDraw renders each visible line into a
 * cached ALPHA_8 bitmap and tints it with a color matrix filter. An optional blinking cursor,
 * toggled by a Timer that posts invalidate to the UI thread, is drawn behind the glyph at
 * mCursorPos, and touches on a glyph box move it. mLayout and mLocalBBox come from the measure
 * pass, so drawing and touch handling depend on a prior onMeasure.
 */
package com.jalnebex.app.qasidah.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnebex.app.qasidah.TypeBBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArabicTextView extends TextView {
    /**
     * One Line per row, rebuilt from scratch by createLayout in each measure pass and read by
     * onDraw and updateBBox.
     */
    private final ArrayList<Line> mLayout = new ArrayList<>();
    private final Paint mPaint = new Paint();
    private final Paint mCursorPaint = new Paint();
    /**
     * Scratch buffer that joinWords clears and refills on every call, so each caller uses the
     * returned String rather than the buffer.
     */
    private final StringBuffer mBuffer = new StringBuffer();
    /**
     * Line bitmaps keyed by line index, held weakly so the GC may reclaim them; getBitmapCache
     * makes a new one when a reference has been cleared.
     */
    private final SparseArray<WeakReference<Bitmap>> mBitmaps =
            new SparseArray<>();
    /**
     * Words from split(); Line.start and Line.end index into this array. TextView's constructor
     * sets them through setText, so an initializer here would wipe them.
     */
    private String[] mWords;
    private int mTotalWidth;
    private int mTotalHeight;
    /**
     * Row pitch taken from ext[3] of the full-text extent; line n starts n * mFontHeight below the
     * first row.
     */
    private int mFontHeight;

    /**
     * Taken from ext[4]; consumeLine subtracts each line's ext[2] from it to get Line.ascend.
     */
    private int mFontAscend;

    /**
     * Pixels the first line rises above, and the last line drops below, its row of mFontHeight;
     * both add to mTotalHeight.
     */
    private int mTopOverflow, mBottomOverflow;
    private ColorMatrixColorFilter mColorMatrix;
    private NativeRenderer mNativeRenderer;
    /**
     * Counts characters of getText(): the cursor sits after character mCursorPos - 1, and 0 is
     * before the first character.
     */
    private int mCursorPos = 0;
    private View.OnTouchListener mOnTouchListener = null;
    /**
     * Glyph boxes in view coordinates, each tagged with the index of its character in getText();
     * rebuilt by updateBBox.
     */
    private List<TypeBBox> mLocalBBox = new ArrayList<>();
    private boolean mShowCursor = false;
    private Timer mCursorTimer;
    private boolean mCursorState = false;
    /**
     * Set when the cursor is after a trailing space; onDraw then lets the line's character range
     * accept one more position.
     */
    private boolean mCursorOnLastSpace = false;
    /**
     * Reused by onDraw on every frame, so drawing allocates no Rects.
     */
    private Rect mRcClip = new Rect(), mRcSrc = new Rect(),
            mRcDest = new Rect(), mRcCursor = new Rect();

    /**
     * Create a new {@link ArabicTextView}.
     *
     * @param context the context to inflate in
     */
    public ArabicTextView(Context context) {
        super(context);
        // Goes to super directly because the overridden setOnTouchListener only stores the
        // caller's listener, which keeps the internal listener installed and lets it call that one
        // first.
        super.setOnTouchListener(mOnTouchListenerInternal);
    }

    public ArabicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnTouchListener(mOnTouchListenerInternal);
    }

    public ArabicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnTouchListener(mOnTouchListenerInternal);
    }

    /**
     * Provides the renderer to get text data and image from.
     *
     * @param nativeRenderer nativerenderer
     */
    public void setNativeRenderer(NativeRenderer nativeRenderer) {
        mNativeRenderer = nativeRenderer;
        // Lines and extents come from onMeasure with the renderer, so a new measure pass is needed.
        requestLayout();
    }

    public void showCursor(boolean b) {
        mShowCursor = b;
        if (mShowCursor) {
            setFocusable(true);
            setClickable(true);
            setFocusableInTouchMode(true);
            // Only one timer exists; calling showCursor(true) again keeps the running one.
            if (mCursorTimer == null) {
                mCursorTimer = new Timer("cursor_timer");
                mCursorTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread, so the redraw is posted to the UI thread,
                        // where invalidate belongs.
                        mCursorState = !mCursorState;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                }, 1000, 1000);
            }
        } else {
            if (mCursorTimer != null) {
                mCursorTimer.cancel();
                mCursorTimer = null;
            }
            setFocusable(false);
            setClickable(false);
            setFocusableInTouchMode(false);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts again the timer that onDetachedFromWindow stopped.
        if (mShowCursor) {
            // onDetachedFromWindow has set mCursorTimer to null, so this creates a fresh timer.
            showCursor(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer thread would otherwise run on and hold this view and its context.
        if (mCursorTimer != null) {
            mCursorTimer.cancel();
            mCursorTimer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Clamps only from above: a position past the end becomes the text length. A negative position
     * is kept, and onDraw draws no cursor for it. Example: text "ab " with pos 10 gives 3, and
     * since the last character is a space mCursorOnLastSpace becomes true.
     */
    public void setCursorPos(int pos) {
        CharSequence allText = getText();
        if (allText != null) {
            mCursorPos = pos; // Position at start of first index (index=0)
            mCursorOnLastSpace = false;
            if (mCursorPos > allText.length()) {
                mCursorPos = allText.length();
            }
            if (mCursorPos == allText.length() && allText.length() > 0 &&
                    allText.charAt(mCursorPos - 1) == ' ') {
                mCursorOnLastSpace = true;
            }
            invalidate();
        }
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    /**
     * Joins mWords[start..end] inclusive with single spaces, e.g. words {"a","b","c"} with (0, 1)
     * give "a b"; start greater than end gives an empty string.
     */
    private String joinWords(StringBuffer sb, int start, int end) {
        sb.setLength(0);
        for (int i = start; i <= end; i++) {
            if (i > start) {
                sb.append(" ");
            }
            sb.append(mWords[i]);
        }
        return sb.toString();
    }

    /**
     * Puts as many words from start as fit in width on a new Line and returns the index of the
     * next line's first word. If the rest of the text fits, or only one word is left, all of it is
     * taken. Otherwise an interpolation search runs between the fitting count (goodWidth) and the
     * too-long count (badWidth). Example: width 100, words 0..9 measuring 250: end becomes 8, mid
     * = 1 + 8*100/250 = 4; if words 0..4 measure 120, end = 3 and mid = 1 + 3*100/120 = 3; if 0..3
     * measure 90, start = 3 and the loop stops with words 0..3.
     */
    private int consumeLine(int start, int width) {
        int firstWord = start;
        int end = mWords.length - 1;
        String text = joinWords(mBuffer, start, end);
        int[] goodExt = mNativeRenderer.getTextExtent(text, (int) getTextSize());
        if (width < goodExt[0] && start < end) {
            int badWidth = goodExt[0];
            int goodWidth = 0;

            end--;
            // The first word alone is the fallback extent, so a word wider than width still gets
            // its own line and the layout always moves forward.
            goodExt = mNativeRenderer.getTextExtent(mWords[start], (int) getTextSize());

            while (end > start) {
                // mid always lies in start+1..end, because width is below badWidth, so every step
                // shrinks the range.
                int mid = start + 1 + (end - start) * (width - goodWidth) /
                        (badWidth - goodWidth);
                text = joinWords(mBuffer, firstWord, mid);
                int[] ext = mNativeRenderer.getTextExtent(text, (int) getTextSize());
                if (width < ext[0]) {
                    // new bounds
                    end = mid - 1;
                    badWidth = ext[0];
                } else {
                    // new bounds
                    start = mid;
                    goodExt = ext;
                    goodWidth = ext[0];
                }
            }
        }

        Line line = new Line();
        line.index = mLayout.size();
        line.start = firstWord; // start is used for next state
        line.end = end;
        line.width = goodExt[0];
        line.height = goodExt[1];
        // Offset of the line bitmap's top from its row top; a negative value means the glyphs rise
        // above the row.
        line.ascend = mFontAscend - goodExt[2];
        mLayout.add(line);

        return end + 1;
    }

    /**
     * Needs mWords to be set; the loop ends because each consumeLine call returns at least start +
     * 1.
     */
    private void createLayout(int width) {
        mLayout.clear();

        int start = 0;
        while (start < mWords.length) {
            start = consumeLine(start, width);
        }

        // Example: mFontHeight 40 and 3 lines, first ascend -5 gives top overflow 5; last ascend 2
        // with height 45 reaches 47, giving bottom overflow 7, so mTotalHeight = 5 + 7 + 120 =
        // 132.
        mTopOverflow = 0;
        mBottomOverflow = 0;
        if (mLayout.size() > 0) {
            Line l;
            l = mLayout.get(0);
            if (l.ascend < 0) {
                mTopOverflow = -l.ascend;
            }
            l = mLayout.get(mLayout.size() - 1);
            if (l.ascend + l.height > mFontHeight) {
                mBottomOverflow = l.ascend + l.height - mFontHeight;
            }
        }

        // getLineHeight is mFontHeight
        mTotalHeight = mTopOverflow + mBottomOverflow + mFontHeight *
                mLayout.size();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Line breaks and extents depend on the text size, so the layout must be measured again.
        requestLayout();
    }

    /**
     * Trims and splits on runs of spaces. A token whose first char is 0x6d6 or above replaces the
     * previous list entry with that entry plus a space and the token, so it never starts a line by
     * itself; consecutive such tokens keep chaining, e.g. "A X Y" becomes one word when X and Y
     * qualify, and an ordinary token starts a new word.
     */
    public static String[] split(String s) {
        ArrayList<String> list = new ArrayList<>();
        String word = null;
        for (String w : s.trim().split(" +")) {
            if (w.length() > 0 && w.charAt(0) >= 0x6d6) {
                if (word == null) {
                    word = w;
                } else {
                    word += " " + w;
                    list.remove(list.size() - 1);
                }
            } else {
                word = w;
            }
            list.add(word);
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A null text keeps the previous words.
        if (text != null) {
            mWords = split(text.toString());
            requestLayout();
        }
    }

    @Override
    public int getLineHeight() {
        if (mNativeRenderer == null) {
            return super.getLineHeight();
        }
        return mFontHeight;
    }

    @Override
    public int getLineCount() {
        if (mNativeRenderer == null) {
            return super.getLineCount();
        }
        return mLayout.size();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The bitmap holds only alpha, so the matrix sets red, green and blue to the constant
        // channels of color and passes the source alpha through; the color's own alpha is not
        // applied. Example: 0xFF336699 yields red 51, green 102, blue 153.
        float[] colorTransform = {
                0, 0, 0, 0, Color.red(color), //
                0, 0, 0, 0, Color.green(color), //
                0, 0, 0, 0, Color.blue(color), //
                0, 0, 0, 1, 0};
        mColorMatrix = new ColorMatrixColorFilter(colorTransform);
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        // Uses the list's color for the current drawable state.
        int color = getCurrentTextColor();
        float[] colorTransform = {0, 0, 0, 0, Color.red(color), //
                0, 0, 0, 0, Color.green(color), //
                0, 0, 0, 0, Color.blue(color), //
                0, 0, 0, 1, 0};
        mColorMatrix = new ColorMatrixColorFilter(colorTransform);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The filter follows the list to the color of the new state. TextView's constructor can
        // get here before any colors are set.
        if (getTextColors() != null) {
            setTextColor(getTextColors());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mNativeRenderer == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // The whole text on one line gives the natural width used when the width mode is not
            // EXACTLY, and the font metrics createLayout needs.
            String text = joinWords(mBuffer, 0, mWords.length - 1);
            int[] ext = mNativeRenderer.getTextExtent(text, (int) getTextSize());
            mTotalWidth = ext[0];
            mFontHeight = ext[3];
            mFontAscend = ext[4];

            int width, height;
            if (widthMode == MeasureSpec.EXACTLY) {
                width = widthSize;
            } else {
                width = (mTotalWidth + getCompoundPaddingLeft() +
                        getCompoundPaddingRight());
                width = Math.max(width, getSuggestedMinimumWidth());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, widthSize);
                }
            }

            // Lines wrap within the chosen width minus padding, so an AT_MOST clamp makes the text
            // wrap rather than overflow.
            int usableWidth = width - getCompoundPaddingLeft() -
                    getCompoundPaddingRight();
            // Has to run before the height is chosen, because it computes mTotalHeight.
            createLayout(usableWidth);

            if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
            } else {
                height = (mTotalHeight + getCompoundPaddingTop() +
                        getCompoundPaddingBottom());
                height = Math.max(height, getSuggestedMinimumHeight());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, heightSize);
                }
            }

            setMeasuredDimension(width, height);

            // Called after setMeasuredDimension because updateBBox reads the measured size.
            updateBBox();
        }
    }

    /**
     * Each line index keeps its own bitmap. One that is at least as large is reused, and onDraw
     * copies only its top-left area of the line's size. Bitmap.createBitmap rejects a zero
     * dimension, so an empty extent gets 1 pixel.
     */
    private Bitmap getBitmapCache(int index, int width, int height) {
        Bitmap bmp;
        WeakReference<Bitmap> ref = mBitmaps.get(index);
        if (ref != null) {
            bmp = ref.get();
        } else {
            bmp = null;
        }
        if (bmp == null || width > bmp.getWidth() ||
                height > bmp.getHeight()) {
            bmp = Bitmap.createBitmap(width == 0 ? 1 : width, height == 0 ? 1 : height, Bitmap.Config.ALPHA_8);
            mBitmaps.put(index, new WeakReference<>(bmp));
        }
        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNativeRenderer == null) {
            super.onDraw(canvas);
        } else {
            // Index in getText() where the current line starts; it grows by the line's joined
            // length plus one separating space.
            int charOffset = 0;
            int usableWidth = (getWidth() - getCompoundPaddingLeft() -
                    getCompoundPaddingRight());
            int usableHeight = (getHeight() - getCompoundPaddingTop() -
                    getCompoundPaddingBottom());
            mPaint.setColorFilter(mColorMatrix);

            int offsetX, offsetY;

            // Lines outside the clip are neither rendered nor drawn, but charOffset still advances
            // past them.
            canvas.getClipBounds(mRcClip);

            for (Line l : mLayout) {
                offsetX = getCompoundPaddingLeft();
                switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        offsetX += usableWidth - l.width;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        offsetX += (usableWidth - l.width) / 2;
                        break;
                }
                // Example: top padding 4, top overflow 5, line index 2, mFontHeight 40 and ascend
                // -3 put the line at 4 + 5 + 80 - 3 = 86. Vertical gravity then moves every line
                // by the same amount, based on mTotalHeight.
                offsetY = getCompoundPaddingTop() + mTopOverflow +
                        l.index * mFontHeight + l.ascend;
                switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.BOTTOM:
                        offsetY += usableHeight - mTotalHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        offsetY += (usableHeight - mTotalHeight) / 2;
                        break;
                }

                String text = joinWords(mBuffer, l.start, l.end);
                if (mRcClip.intersects(offsetX, offsetY, offsetX + l.width, offsetY + l.height)) {
                    Bitmap bmp = getBitmapCache(l.index, l.width, l.height);
                    mNativeRenderer.renderText(text, (int) getTextSize(), bmp);

                    mRcSrc.set(0, 0, l.width, l.height);
                    mRcDest.set(offsetX, offsetY, offsetX + l.width,
                            offsetY + l.height);

                    mRcCursor.set(0, offsetY, 0, offsetY + l.height); // Rc cursor(x1=x2=0): belum diketahui berapa offsetX nya

                    // Show cursor if tag is shown and cursor position index is true
                    int fix = 0;
                    if (mCursorOnLastSpace) { // Allow finish line to draw cursor
                        fix = 1;
                    }
                    // The cursor belongs to the line whose range charOffset..charOffset + length
                    // contains it; fix adds one position when the cursor follows a trailing space.
                    if (mShowCursor && mCursorPos != -1 && mCursorPos >= charOffset && (mCursorPos <= (charOffset + text.length() + fix))) {
                        // cursorpos 0--end of last word
                        if (mCursorPos > 0) {
                            // When the matching box has zero advance, foundBBox makes the loop
                            // accept the following boxes until one with an advance.
                            boolean foundBBox = false;
                            draw:
                            {
                                for (TypeBBox bbox : mLocalBBox) {
                                    if (bbox.index == (mCursorPos - 1) || foundBBox) {
                                        if (bbox.x_adv == 0) {
                                            // Box without advance: use the next box instead
                                            foundBBox = true;
                                            continue;
                                        }
                                        // The highlight spans the glyph box horizontally and the
                                        // line vertically; the blinking bar is drawn at the box's
                                        // left edge, 10 pixels beyond top and bottom.
                                        mRcCursor.left = bbox.x1;
                                        mRcCursor.right = bbox.x2;
                                        mCursorPaint.setARGB(255, 252, 206, 133); // colorCursorBg
                                        mCursorPaint.setStyle(Paint.Style.FILL);
                                        canvas.drawRect(mRcCursor, mCursorPaint);
                                        mCursorPaint.setARGB(255, 255, 148, 70); // colorCursorBorder
                                        mCursorPaint.setStyle(Paint.Style.STROKE);
                                        canvas.drawRect(mRcCursor, mCursorPaint);
                                        if (mCursorState) {
                                            mCursorPaint.setARGB(255, 70, 70, 70); // colorCursor
                                            mCursorPaint.setStrokeWidth(3.0f);
                                            canvas.drawLine(bbox.x1, mRcCursor.top - 10, bbox.x1, mRcCursor.bottom + 10, mCursorPaint);
                                            mCursorPaint.setStrokeWidth(1.0f);
                                        }
                                        break draw; // Finish draw if cursor is found
                                    }
                                }
                            }
                        } else if (mCursorState) {
                            // Cursor at position 0: draw it at the right end of the line (offsetX+l.width)
                            mCursorPaint.setARGB(255, 70, 70, 70); // colorCursor
                            mCursorPaint.setStrokeWidth(3.0f);
                            canvas.drawLine(offsetX + l.width, mRcCursor.top - 10, offsetX + l.width + 1, mRcCursor.bottom + 10, mCursorPaint);
                            mCursorPaint.setStrokeWidth(1.0f);
                        }
                    }

                    // Drawn after the cursor, so the glyphs appear on top of the highlight.
                    canvas.drawBitmap(bmp, mRcSrc, mRcDest, mPaint);
                }

                charOffset += text.length() + 1;
            }
        }
    }

    /**
     * Only stores the listener; mOnTouchListenerInternal calls it before its own cursor handling.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }

    /**
     * Works from the measured size because it runs inside onMeasure, before getWidth is valid. Its
     * offsets repeat onDraw's, so a change to one must go to the other or taps miss the drawn
     * glyphs.
     */
    private void updateBBox() {

        int charOffset = 0;
        int usableWidth = (getMeasuredWidth() - getCompoundPaddingLeft() -
                getCompoundPaddingRight());
        int usableHeight = (getMeasuredHeight() - getCompoundPaddingTop() -
                getCompoundPaddingBottom());

        CharSequence allText = getText();
        if (allText != null) {
            mLocalBBox.clear();
            for (Line l : mLayout) {
                int offsetX = getCompoundPaddingLeft();
                switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        offsetX += usableWidth - l.width;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        offsetX += (usableWidth - l.width) / 2;
                        break;
                }

                int offsetY = getCompoundPaddingTop() + mTopOverflow +
                        l.index * mFontHeight + l.ascend;
                switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.BOTTOM:
                        offsetY += usableHeight - mTotalHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        offsetY += (usableHeight - mTotalHeight) / 2;
                        break;
                }

                String text = joinWords(mBuffer, l.start, l.end);

                Rect rcDest = new Rect(offsetX, offsetY, offsetX + l.width,
                        offsetY + l.height);

                // Fills mNativeRenderer.mBBox, whose boxes are then shifted in place into view
                // coordinates and added to mLocalBBox themselves.
                mNativeRenderer.getTextBBox(text, (int) getTextSize());

                // Every box with an advance is inserted at this line's start position,
                // so the line's boxes end up in reverse order
                int insertBBox = mLocalBBox.size();
                for (TypeBBox bbox : mNativeRenderer.mBBox) {
                    bbox.x1 += offsetX;
                    bbox.x2 += offsetX;
                    bbox.y1 = rcDest.top; // Must rectangle, because height of line described by bottom & top
                    bbox.y2 = rcDest.bottom;
                    if (bbox.x_adv == 0) {
                        // Skip boxes without advance
                        continue;
                    }
                    mLocalBBox.add(insertBBox, bbox);
                }
                // map each box to its character index in the text, skipping sign characters
                int j = insertBBox;
                // Every character not listed in SIGNS, spaces included, takes the next box from
                // this line's start onward.
                for (int i = charOffset; i < allText.length(); i++) {
                    if (!SIGNS.contains("" + allText.charAt(i))) {
                        if (j >= mLocalBBox.size()) {
                            // in case the text has more characters than boxes
                            break;
                        }
                        mLocalBBox.get(j).index = i;
                        j++;
                    }
                }

                charOffset += text.length() + 1;
            }
            // The trailing space gets a box as wide as the last box, placed just left of it. Its
            // advance of 1 keeps the cursor search from skipping it. Text of spaces alone has no
            // box to place it by.
            if (allText.length() > 0 && allText.charAt(allText.length() - 1) == ' ' &&
                    !mLocalBBox.isEmpty()) {
                // add a box for the trailing space, left of the last box
                TypeBBox bboxLastWord = mLocalBBox.get(mLocalBBox.size() - 1);
                // Example: a last box from x 50 to 70 gives the space a box from 30 to 50.
                TypeBBox spaceBBox = new TypeBBox(bboxLastWord.x1 - (bboxLastWord.x2 - bboxLastWord.x1), bboxLastWord.x1, bboxLastWord.y1, bboxLastWord.y2, 1);
                spaceBBox.index = allText.length() - 1;
                mLocalBBox.add(spaceBBox);
            }
        }
    }

    /**
     * Asks the caller's listener first and stops if it consumes the event. With the cursor shown,
     * the first box containing the touch moves the cursor and consumes the event; otherwise it
     * returns false.
     */
    private View.OnTouchListener mOnTouchListenerInternal = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mOnTouchListener != null) {
                if (mOnTouchListener.onTouch(view, event)) {
                    return true; // Gagalkan clicklistener lain
                }
            }
            if (mShowCursor) {
                float ix = event.getX(), iy = event.getY();
                for (int i = 0; i < mLocalBBox.size(); i++) {
                    TypeBBox bbox = mLocalBBox.get(i);
                    if ((ix >= bbox.x1) & (ix <= bbox.x2) & (iy >= bbox.y1) & (iy <= bbox.y2)) {
                        // Example: a tap on the box of character 4 puts the cursor at 5, after
                        // that character.
                        setCursorPos(bbox.index + 1); // +1 since index counts character, cursorpos is character
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * start and end are inclusive indexes into mWords, width and height are the rendered extent,
     * and index is the row number used for offsets and the bitmap cache.
     */
    private static class Line {
        int index;
        int start;
        int end;
        int width;
        int height;
        int ascend;
    }

    private static final String SIGN = "\u0652\u0651\u0670\u0653";
    private static final String VOWEL_SIGN = "\u064e\u064b\u064f\u064c\u0650\u064d";
    /**
     * Characters that updateBBox skips when giving each box its character index.
     */
    private static final String SIGNS = "\u0652\u0651\u0670\u0653\u064e\u064b\u064f\u064c\u0650\u064d";
}
