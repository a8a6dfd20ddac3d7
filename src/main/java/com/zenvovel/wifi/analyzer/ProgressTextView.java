/*
 * Paints a rounded progress bar over a TextView's text: a translucent green fill whose width
 * follows a percentage from 0 to 100, then a gray outline around the padded area. onSizeChanged
 * and setProgress both recompute the fill rectangle, and onDraw only paints it.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProgressTextView extends TextView {
    private static final int fillColor = Color.argb(200, 126, 174, 0);
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint();
    private final RectF fillBounds = new RectF();
    private final Paint fillPaint = new Paint();
    /**
     * Shows half-full until setProgress is called.
     */
    private int progress = 50;

    public ProgressTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(Color.GRAY);
        this.borderPaint.setStrokeWidth(2.0f);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(fillColor);
    }

    private void updateFillBounds() {
        this.fillBounds.set(this.bounds);
        // The fill keeps the left, top and bottom edges of bounds and shrinks its width. For
        // example, bounds 200 px wide at progress 30 give a fill 60 px wide.
        this.fillBounds.right = this.fillBounds.left + ((this.fillBounds.width() * this.progress) / 100.0f);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill is drawn after super.onDraw, so it covers the text, and its alpha of 200 lets
        // the text show through. The border comes last so it sits on top of the fill's edge.
        canvas.drawRoundRect(this.fillBounds, 5.0f, 5.0f, this.fillPaint);
        canvas.drawRoundRect(this.bounds, 5.0f, 5.0f, this.borderPaint);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the padded area, so the bar lines up with the text area rather than the full view.
        this.bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        updateFillBounds();
    }

    public void setProgress(int percent) {
        // Values outside 0-100 are clamped, so 150 draws as 100 and -5 as 0.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        this.progress = percent;
        updateFillBounds();
        invalidate();
    }
}
