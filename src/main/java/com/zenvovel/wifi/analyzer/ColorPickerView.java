/*
 * Provides an RGB color picker: a square preview swatch sits beside three rows, each holding a
 * label and a ChannelSlider for red, green or blue. Each slider keeps a factor from 0 to 255 and
 * paints a gradient track between two end colors. When any factor changes, the one shared listener
 * stores that channel, repaints the other two sliders' gradients so each track previews what its
 * channel would do to the current color, and recolors the swatch. setCurrentColor pushes a color
 * in from outside, and getCurrentColor rebuilds it from the three stored channel values.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Color picker with red, green and blue sliders and a preview swatch.
 */
public class ColorPickerView extends LinearLayout {
    private Context context;
    private ColorSwatch preview;
    private ChannelSlider redSlider;
    private ChannelSlider greenSlider;
    private ChannelSlider blueSlider;
    private int red;
    private int green;
    private int blue;
    /**
     * Field initializers run after super(context), so getContext() is already set here. This scale
     * turns dp into pixels for the layout sizes below.
     */
    private final float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * All three sliders share this listener, and the slider is identified by reference. A slider's
     * own gradient is left alone because its end colors depend only on the other two channels. For
     * example, moving red to 200 with green 10 and blue 30 makes the green track run from
     * rgb(200,0,30) to rgb(200,255,30).
     */
    private final ChannelSlider.OnFactorChangeListener sliderListener =
            new ChannelSlider.OnFactorChangeListener() {
        @Override
        public void onFactorChanged(ChannelSlider slider, int factor) {
            if (slider == redSlider) {
                red = factor;
                greenSlider.setColors(
                        Color.rgb(red, 0, blue), Color.rgb(red, 255, blue));
                blueSlider.setColors(
                        Color.rgb(red, green, 0), Color.rgb(red, green, 255));
            } else if (slider == greenSlider) {
                green = factor;
                redSlider.setColors(
                        Color.rgb(0, green, blue), Color.rgb(255, green, blue));
                blueSlider.setColors(
                        Color.rgb(red, green, 0), Color.rgb(red, green, 255));
            } else if (slider == blueSlider) {
                blue = factor;
                redSlider.setColors(
                        Color.rgb(0, green, blue), Color.rgb(255, green, blue));
                greenSlider.setColors(
                        Color.rgb(red, 0, blue), Color.rgb(red, 255, blue));
            }
            // The swatch is repainted after every change, whichever channel moved.
            preview.setBackgroundColor(Color.rgb(red, green, blue));
        }
    };

    /**
     * The label takes its natural width. The slider gets width 0 with weight 1, so it fills
     * whatever the label leaves. The vertical padding is 5dp, which is 10px at density 2.
     */
    private LinearLayout createRow(String name, ChannelSlider slider) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        int verticalPadding = Math.round(5 * density);
        rowLayout.setPadding(0, verticalPadding, 0, verticalPadding);

        TextView label = new TextView(context);
        label.setText(name);
        rowLayout.addView(label, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.addView(slider, new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1.0f));

        return rowLayout;
    }

    public ColorPickerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        preview = new ColorSwatch(this.context);
        // The swatch is a fixed 50dp square, and the controls column with weight 1 takes the rest
        // of the row.
        addView(preview, Math.round(50 * density),
                Math.round(50 * density));

        LinearLayout controls = new LinearLayout(this.context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setOrientation(LinearLayout.VERTICAL);
        addView(controls, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        controls.setPadding(Math.round(5 * density), 0, 0, 0);

        // Each slider gets the listener before setCurrentColor runs at the end of init, so any
        // factor change made there already reaches the listener.
        redSlider = new ChannelSlider(this.context);
        redSlider.setFocusable(true);
        redSlider.setOnFactorChangeListener(sliderListener);

        greenSlider = new ChannelSlider(this.context);
        greenSlider.setFocusable(true);
        greenSlider.setOnFactorChangeListener(sliderListener);

        blueSlider = new ChannelSlider(this.context);
        blueSlider.setFocusable(true);
        blueSlider.setOnFactorChangeListener(sliderListener);

        controls.addView(createRow("R", redSlider),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        controls.addView(createRow("G", greenSlider),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        controls.addView(createRow("B", blueSlider),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // This call gives each slider its first end colors and therefore its first gradient. Until
        // setColors or onSizeChanged creates one, the gradient is null and onDraw draws nothing.
        setCurrentColor(Color.BLACK);
    }

    public int getCurrentColor() {
        // Color.rgb always gives an opaque color, so any alpha passed to setCurrentColor is lost.
        return Color.rgb(red, green, blue);
    }

    public void setCurrentColor(int color) {
        // The three fields are set before any setFactor call, so a listener callback triggered by
        // setFactor recomputes the gradients from the new channels rather than the old ones.
        // setFactor calls the listener only when a slider's factor actually changes.
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        redSlider.setColors(Color.rgb(0, green, blue),
                Color.rgb(255, green, blue));
        redSlider.setFactor(red);
        greenSlider.setColors(Color.rgb(red, 0, blue),
                Color.rgb(red, 255, blue));
        greenSlider.setFactor(green);
        blueSlider.setColors(Color.rgb(red, green, 0),
                Color.rgb(red, green, 255));
        blueSlider.setFactor(blue);
        preview.setBackgroundColor(color);
    }

    /**
     * The fill comes from setBackgroundColor. onDraw only adds a 2px outline in the theme's
     * colorForeground, which falls back to black.
     */
    private static class ColorSwatch extends View {
        private final int borderColor;
        private final Paint borderPaint = new Paint();

        public ColorSwatch(Context context) {
            super(context);

            TypedArray a =
                    context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorForeground});
            borderColor = a.getColor(0, Color.BLACK);
            a.recycle();

            borderPaint.setStrokeWidth(2);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        }
    }

    /**
     * A horizontal gradient track with a triangular thumb below it. The thumb's position stands
     * for a factor from 0 to 255, and that factor changes by touch or by D-pad keys.
     */
    public static class ChannelSlider extends View {
        private final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        private final float thumbWidth =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        private final float thumbHeight =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        private final float cornerRadius =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        private final float padding =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        private final int preferredWidth =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics));
        private final int preferredHeight =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, metrics));
        private final RectF trackRect = new RectF();
        private int startColor;
        private int endColor;
        private final Paint trackPaint = new Paint();
        private final Paint thumbPaint = new Paint();
        private LinearGradient gradient;
        private int foregroundColor;
        private OnFactorChangeListener listener;
        /**
         * setFactor is the only place that changes this value, and it clamps it to 0–255.
         */
        private int factor = 0;
        private final Path thumbPath = new Path();
        /**
         * Set on ACTION_DOWN, so ACTION_MOVE events change the factor only while a press that
         * began on this view is in progress.
         */
        private boolean dragging = false;

        /**
         * Pixel x coordinate to a factor
         * @param x X coordinate of the pixel to convert.
         */
        private int factorAt(float x) {
            if (x <= trackRect.left) {
                return 0;
            } else if (x >= trackRect.right) {
                return 255;
            }
            // The position is scaled linearly across the track. For example, with the left edge at
            // 10 and a width of 200, x = 110 gives 100/200 × 255 = 127.5, which rounds to 128.
            return Math.min(255, Math.round((x - trackRect.left) / trackRect.width() * 255));
        }

        /**
         * Gradient needs to be updated when the track rect or color limits change.
         */
        private void updateGradient() {
            // The gradient spans exactly the track's left and right edges, so startColor sits at
            // factor 0 and endColor at factor 255.
            this.gradient = new LinearGradient(
                    trackRect.left, 0, trackRect.right, 0,
                    startColor, endColor, Shader.TileMode.REPEAT);
        }

        private void initPaints(Context context) {
            TypedArray a =
                    context.getTheme().obtainStyledAttributes(
                            new int[]{ android.R.attr.colorForeground });
            foregroundColor = a.getColor(0, Color.BLACK);
            a.recycle();
            trackPaint.setStrokeWidth(1);
            trackPaint.setAntiAlias(true);
            thumbPaint.setStrokeWidth(1);
            thumbPaint.setAntiAlias(true);
        }

        public ChannelSlider(Context context) {
            super(context);
            initPaints(context);
        }

        /**
         * Set the lower and upper color limits for the channel.
         */
        public void setColors(int startColor, int endColor) {
            // When the colors are unchanged, the shader is not rebuilt and no redraw is requested.
            if (this.startColor != startColor || this.endColor != endColor) {
                this.startColor = startColor;
                this.endColor = endColor;
                updateGradient();
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (gradient == null) {
                return;
            }

            trackPaint.setShader(gradient);
            trackPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);
            // The shader is cleared so the outline below is stroked in a plain color instead of
            // the gradient.
            trackPaint.setShader(null);

            trackPaint.setStyle(Paint.Style.STROKE);
            // The outline turns yellow while the slider has focus, which shows which slider the
            // D-pad keys will move.
            trackPaint.setColor(hasFocus() ? Color.YELLOW : foregroundColor);
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);

            thumbPath.rewind();
            // The thumb x position maps the factor onto the track. Factor 51 gives a fraction of
            // 0.2, so the thumb sits one fifth of the way along. The triangle's apex touches the
            // track's bottom edge plus padding, and its base lies thumbHeight below that.
            float thumbIntervalFraction = factor * 1.0f/255;
            float thumbX = trackRect.left + thumbIntervalFraction * trackRect.width();
            thumbPath.moveTo(thumbX, trackRect.bottom + padding);
            thumbPath.lineTo(thumbX - thumbWidth/2, trackRect.bottom + padding + thumbHeight);
            thumbPath.lineTo(thumbX + thumbWidth/2, trackRect.bottom + padding + thumbHeight);
            thumbPath.close();
            thumbPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setColor(hasFocus() ? Color.YELLOW : Color.LTGRAY);
            canvas.drawPath(thumbPath, thumbPaint);
            thumbPaint.setStyle(Paint.Style.STROKE);
            thumbPaint.setColor(foregroundColor);
            canvas.drawPath(thumbPath, thumbPaint);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Each press moves the factor by one step. At either end, setFactor clamps the
                // value, yet the key is still reported as handled.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        setFactor(factor - 1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        setFactor(factor + 1);
                        return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // For width, AT_MOST caps the size at the 100dp preferred width, UNSPECIFIED takes
            // that width, and EXACTLY keeps the given size.
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                    widthSize = Math.min(widthSize, preferredWidth);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    widthSize = preferredWidth;
                    break;
                case MeasureSpec.EXACTLY:
                    break;
            }

            // The height is capped at the 42dp preferred height the same way.
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightSize = Math.min(heightSize, preferredHeight);
                    break;
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightSize = preferredHeight;
                    break;
            }

            setMeasuredDimension(widthSize, heightSize);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // If the view is narrower than 100dp, the track is laid out as though the view were
            // 100dp wide.
            int clampedWidth = Math.max(w, preferredWidth);

            // The track is inset by half the thumb width plus padding on both sides, so a thumb at
            // either end stays within the track's span. At density 1 with w = 200, the left edge
            // is 6 + 1 = 7 and the right edge is 7 + 200 − 12 − 2 = 193.
            trackRect.left = thumbWidth/2 + padding;
            trackRect.top = 1;
            trackRect.right = trackRect.left + clampedWidth - thumbWidth - padding*2;
            // The space below the track is kept for the thumb. With h = 42 at density 1, the
            // bottom edge is 42 − 10 − 3 = 29.
            trackRect.bottom = h - thumbHeight - padding*3;

            // The track's edges have moved, and the gradient is anchored to them, so it must be
            // rebuilt.
            updateGradient();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event){
            boolean result = super.onTouchEvent(event);

            // For the four actions handled here, the value returned by super is replaced with
            // true, so this view keeps receiving the rest of the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // This keeps a scrolling parent from intercepting the horizontal drag
                        // partway through.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    dragging = true;
                    setFactor(factorAt(event.getX()));
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger commits the factor at its final position before dragging
                    // ends.
                    setFactor(factorAt(event.getX()));
                    dragging = false;
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        setFactor(factorAt(event.getX()));
                    }
                    result = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture stops dragging but leaves the factor where it was last
                    // set.
                    dragging = false;
                    result = true;
                    break;
            }

            return result;
        }

        public void setFactor(int factor) {
            // Values outside the range are clamped. For example, −3 becomes 0 and 300 becomes 255.
            if (factor < 0) {
                factor = 0;
            } else if (factor > 255) {
                factor = 255;
            }
            // The redraw and the callback happen only on a real change, so setting the current
            // value again does nothing. The listener calls setColors, not setFactor, so its
            // updates do not lead back into this method.
            if (factor != this.factor) {
                this.factor = factor;
                invalidate();
                if (listener != null) {
                    listener.onFactorChanged(this, this.factor);
                }
            }
        }

        public void setOnFactorChangeListener(OnFactorChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Called with the slider whose factor changed and the new factor, which is always in the
         * range 0–255.
         */
        public interface OnFactorChangeListener {
            void onFactorChanged(ChannelSlider source, int factor);
        }
    }
}
