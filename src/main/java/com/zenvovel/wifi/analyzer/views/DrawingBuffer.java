package com.zenvovel.wifi.analyzer.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.common.base.Preconditions;

/**
 * Common buffer for off-screen drawing
 */
public class DrawingBuffer {

    /**
     * One bitmap shared by whoever draws into it. owner records the last caller of ensureSize.
     */
    private Bitmap bitmap;

    private int width = -1;
    private int height = -1;
    private Object owner;
    private boolean dirty;
    private boolean failOnAlloc;

    /**
     * Binds the canvas argument to the buffer and clears the buffer content.
     *
     * @param canvas Canvas to use for drawing onto the buffer.
     */
    public void bindCanvas(Canvas canvas) {
        canvas.setBitmap(bitmap);
        Preconditions.checkState(bitmap != null, "Buffer is not prepared");
        bitmap.eraseColor(Color.TRANSPARENT);
        dirty = false;
    }

    /**
     * Draws the current content of the buffer onto the destination argument.
     *
     * @param canvas    The canvas to use for rendering.
     * @param source    Bounds within the buffer for source content
     * @param dest      Bounds of the target canvas
     */
    public void drawTo(Canvas canvas, Rect source, Rect dest) {
        Preconditions.checkState(bitmap != null, "Buffer is not prepared");
        canvas.drawBitmap(bitmap, source, dest, null);
    }

    public void setFailOnAlloc(boolean fail) {
        failOnAlloc = fail;
    }

    public boolean isFailOnAlloc() {
        return failOnAlloc;
    }

    /**
     * Returns true only when the bitmap already fits, owner and requested size match the previous
     * call, and nothing marked it dirty. False means the caller must redraw.
     */
    public boolean ensureSize(int requiredWidth, int requiredHeight, Object owner) {
        boolean sizeOk = true;
        if (bitmap == null || bitmap.getWidth() < requiredWidth || bitmap.getHeight() < requiredHeight) {
            sizeOk = false;
            if (bitmap != null) {
                // The buffer never shrinks: a 100x50 bitmap asked for 80x60 becomes 100x60.
                requiredWidth = Math.max(requiredWidth, bitmap.getWidth());
                requiredHeight = Math.max(requiredHeight, bitmap.getHeight());
                bitmap.recycle();
                bitmap = null;
            }
            // Thrown after the old bitmap was recycled, so bitmap stays null and later bind and
            // draw calls fail their check.
            if (failOnAlloc) {
                throw new OutOfMemoryError("Test");
            }
            bitmap = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888);
        }

        if (this.owner != owner) {
            sizeOk = false;
            this.owner = owner;
        }

        if (this.width != requiredWidth) {
            sizeOk = false;
            this.width = requiredWidth;
        }

        if (this.height != requiredHeight) {
            sizeOk = false;
            this.height = requiredHeight;
        }

        return !dirty && sizeOk;
    }

    /**
     * Forces ensureSize to return false until bindCanvas clears the flag.
     */
    void markDirty() {
        this.dirty = true;
    }
}
