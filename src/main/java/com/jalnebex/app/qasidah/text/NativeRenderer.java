/*
 * Wraps a native text renderer. Font bytes are read into memory and passed to native code, which
 * returns a context handle kept as a long. Each render, extent and bounding-box call passes that
 * handle back. setTextBBox appends each box to the public mBBox list and nothing clears it except
 * resetTextBBox, so clearing it before getTextBBox keeps results from different strings apart.
 * destroyFont frees the handle and zeroes it.
 */
package com.jalnebex.app.qasidah.text;

import android.graphics.Bitmap;

import com.jalnebex.app.qasidah.TypeBBox;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeRenderer {
    /**
     * Zero means no font is loaded. Otherwise it holds the value returned by native loadFont.
     */
    private long mContext;

    public List<TypeBBox> mBBox = new ArrayList<TypeBBox>();

    public NativeRenderer() {

    }

    public void loadFont(InputStream _fs) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try  {
            while(true) {
                // Copies one byte at a time until read returns -1, so the whole font is in memory
                // before the native call.
                int _b = _fs.read();
                if (_b != -1) {
                    os.write(_b);
                } else {
                    break;
                }
            }

            // If an IOException is thrown, it is caught and mContext keeps its previous value.
            mContext = loadFont(os.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadFont(String _ttf) {
        // try-with-resources closes the file even when loading fails.
        try (FileInputStream fs = new FileInputStream(_ttf)) {
            loadFont(fs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void destroyFont() {
        // Skips deleting a zero handle, and the reset below stops a second call from deleting it
        // twice.
        if (mContext!=0)
            deleteFont(mContext);
        mContext = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void renderText (String _text, int _ptSize, Bitmap _b) {
        renderText(mContext, _text, _ptSize, _b);
    }

    public int[] getTextExtent (String _text, int _ptSize) {
        return getTextExtent(mContext, _text, _ptSize);
    }

    public void getTextBBox (String _text, int _ptSize) {
        getTextBBox(mContext, _text, _ptSize);
    }

    /**
     * n is ignored. Boxes are appended in call order.
     */
    public void setTextBBox (int n, int left, int right, int top, int bottom, int xadvance) {
        mBBox.add(new TypeBBox(left, right, top, bottom, xadvance));
    }

    public void resetTextBBox () {
        mBBox.clear();
    }

    // Native methods
    private native long loadFont(byte[] _bytes);
    private native void renderText (long _ctx, String _text, int _ptSize, Bitmap _b);
    private native int[] getTextExtent(long _ctx, String _text, int _ptSize);
    private native void getTextBBox(long _ctx, String _text, int _ptSize);
    private native int[] deleteFont(long _ctx);

    // Load native library
    static {
        // Loads the "render" library in the static initializer, before any instance can call a
        // native method.
        System.loadLibrary("render");
    }
}
