package com.jalnebex.app.qasidah.text;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Draws the whole text as one block rendered by NativeRenderer into an alpha-only bitmap. With no
 * renderer set, each overridden method falls back to TextView.
 */
public class ArabicSingleTextView extends TextView {
    private final Paint mPaint = new Paint();
    private int mTotalWidth, mTotalHeight, mFontHeight;
    private ColorMatrixColorFilter mColorMatrix;
    /**
     * Rendered bitmaps by slot. Weak references let the garbage collector reclaim them between
     * draws, and a reclaimed bitmap is simply created again.
     */
    private final SparseArray<WeakReference<Bitmap>> mBitmaps =
            new SparseArray<>();
    private NativeRenderer mNativeRenderer;

    /**
     * Create a new {@link ArabicSingleTextView}.
     *
     * @param context the context to inflate in
     */
    public ArabicSingleTextView(Context context) {
        super(context);
    }

    /**
     * Create a new {@link ArabicSingleTextView} from parsed XML attributes.
     *
     * @param context the context to inflate in
     * @param attrs   the xml attributes to use
     */
    public ArabicSingleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create a new {@link ArabicSingleTextView} from parsed XML attributes.
     *
     * @param context the context to inflate in
     * @param attrs   the xml attributes to use
     */
    public ArabicSingleTextView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Provides the renderer to get text data and image from.
     *
     * @param nativeRenderer nativerenderer
     */
    public void setNativeRenderer(NativeRenderer nativeRenderer) {
        mNativeRenderer = nativeRenderer;
        // onDraw uses the extents of onMeasure with the renderer, so a new measure pass is needed.
        requestLayout();
    }

    @Override
    public int getLineHeight() {
        if (mNativeRenderer == null) {
            return super.getLineHeight();
        }
        // This is the renderer's font height from the last onMeasure. It stays 0 until the view
        // has been measured with a renderer set.
        return mFontHeight;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Each RGB output row is a constant taken from the color, and alpha passes through
        // unchanged. The ALPHA_8 glyph coverage therefore becomes the opacity of a solid text
        // color.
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
        // Takes the color for the current drawable state from the list.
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

            // onDraw uses these extents without measuring again, so a measure pass must come
            // before drawing.
            int[] ext = mNativeRenderer.getTextExtent(getText().toString(),
                    (int) getTextSize());

            mTotalWidth = ext[0];
            mTotalHeight = ext[1];
            mFontHeight = ext[3];

            int width, height;
            if (widthMode == MeasureSpec.EXACTLY) {
                width = widthSize;
            } else {
                // The width is the content width plus padding, raised to the suggested minimum,
                // then capped by an AT_MOST limit. For example, text 200 plus padding 16 with a
                // limit of 180 gives 180.
                width = (mTotalWidth + getCompoundPaddingLeft() +
                        getCompoundPaddingRight());
                width = Math.max(width, getSuggestedMinimumWidth());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, widthSize);
                }
            }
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
        }
    }

    private Bitmap getBitmapCache(int index, int width, int height) {
        Bitmap bmp;
        WeakReference<Bitmap> ref = mBitmaps.get(index);
        if (ref != null) {
            bmp = ref.get();
        } else {
            bmp = null;
        }
        // A cached bitmap that is at least as large is reused. The src rect in onDraw copies only
        // its top-left mTotalWidth × mTotalHeight area. Bitmap.createBitmap rejects a zero
        // dimension, so empty text still gets a 1-pixel bitmap.
        if (bmp == null || width > bmp.getWidth() ||
                height > bmp.getHeight()) {
            bmp = Bitmap.createBitmap(width == 0 ? 1 : width, height == 0 ? 1 : height, Bitmap.Config.ALPHA_8);
            mBitmaps.put(index, new WeakReference<>(bmp));
        }
        return bmp;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        if (mNativeRenderer == null) {
            super.onDraw(canvas);
        } else {
            int usableWidth = (getWidth() - getCompoundPaddingLeft() -
                    getCompoundPaddingRight());
            int usableHeight = (getHeight() - getCompoundPaddingTop() -
                    getCompoundPaddingBottom());
            mPaint.setColorFilter(mColorMatrix);

            int offsetX, offsetY;
            offsetX = getCompoundPaddingLeft();
            switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    // This is negative when the text is wider than the usable area, so the block
                    // then starts left of the padding. Other horizontal gravities keep the left
                    // padding offset.
                    offsetX += usableWidth - mTotalWidth;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    offsetX += (usableWidth - mTotalWidth) / 2;
                    break;
            }
            offsetY = getCompoundPaddingTop();
            switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    offsetY += usableHeight - mTotalHeight;
                    break;
                case Gravity.CENTER_VERTICAL:
                    offsetY += (usableHeight - mTotalHeight) / 2;
                    break;
            }

            Bitmap bmp = getBitmapCache(0, mTotalWidth, mTotalHeight);
            // Renders again on every draw, into the possibly larger cached bitmap.
            mNativeRenderer.renderText(getText().toString(), (int) getTextSize(), bmp);

            Rect src = new Rect(0, 0, mTotalWidth, mTotalHeight);
            Rect dest = new Rect(offsetX, offsetY, offsetX + mTotalWidth,
                    offsetY + mTotalHeight);
            canvas.drawBitmap(bmp, src, dest, mPaint);
        }
    }
}
