/*
 * Draws an analog signal meter: a 90-degree arc with a colored band, a -100 to -40 scale, and a
 * needle whose angle runs from 0 to 90 degrees. The static face is rendered once per size into a
 * bitmap, either the view's own or a shared DrawingBuffer. onDraw copies that bitmap and then
 * draws the needle on top. setSignalLevel turns a level into a target angle and queues one-degree
 * steps, which a Handler message chain applies one at a time, redrawing after each.
 */
package com.zenvovel.wifi.analyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.DrawingBuffer;

import java.util.LinkedList;
import java.util.Locale;

public class SignalMeterView extends View implements Handler.Callback {
	
	// handler message definitions
	private static final int MSG_ANIMATE_NEEDLE = 1;
	
	private final Handler handler = new Handler(this);
	private final Paint arcPaint = new Paint();
	private final Paint needleShadowPaint = new Paint();
	private final Paint scaleTickPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint needleCapPaint = new Paint();
	private final Paint colorBandPaint = new Paint();
	private final Paint needlePaint = new Paint();
	private final LinkedList<AngleStep> angleQueue = new LinkedList<AngleStep>();
	private final String dBmLabel;
	private final int scaleLength;
	private final int scaleTextPadding;
	private final int needleCapRadius;
	private final int frameBorder;
	private final int colorBandWidth;
	private final int colorBandPadding;
	private final int scaleInterval;
	private final float arcStrokeWidth;
	
	/**
	 * Kept within 0 to 90, since setNeedleAngleNotInvalidate is its only setter.
	 */
	private float needleAngle = 0;
	/**
	 * radius and meterRect are assigned only by drawMeter and are read by drawNeedle.
	 */
	private int radius;
	private Rect meterRect;
	private Bitmap cacheBitmap;
	private DrawingBuffer sharedBuffer;
	
	public SignalMeterView(Context context) {
		super(context);
		dBmLabel = context.getString(R.string.dBm);
		
		final DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The display metrics convert the dip sizes used for the needle shadow stroke and the cap
		// radius.
		wm.getDefaultDisplay().getMetrics(metrics);
		
		Resources res = getResources();
		scaleLength = res.getDimensionPixelSize(R.dimen.signalmeter_scale_length);
		scaleTextPadding = res.getDimensionPixelSize(R.dimen.signalmeter_scaletext_padding);
		frameBorder = res.getDimensionPixelSize(R.dimen.signalmeter_frame_border);
		colorBandWidth = res.getDimensionPixelSize(R.dimen.signalmeter_colorband_width);
		colorBandPadding = res.getDimensionPixelSize(R.dimen.signalmeter_colorband_padding);
		scaleInterval = res.getInteger(R.integer.signalmeter_scale_interval_multiplier);
		arcStrokeWidth = res.getDimension(R.dimen.signalmeter_arc_stroke_width);
		
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(arcStrokeWidth);
		arcPaint.setColor(Color.WHITE);
		arcPaint.setAntiAlias(true);
		
		needleShadowPaint.setStyle(Paint.Style.STROKE);
		needleShadowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics));
		needleShadowPaint.setColor(0xFFECECEC);
		needleShadowPaint.setAntiAlias(true);
		
		needlePaint.setStyle(Paint.Style.STROKE);
		needlePaint.setStrokeWidth(res.getDimension(R.dimen.signalmeter_needle_stroke_width));
		needlePaint.setColor(Color.RED);
		needlePaint.setAntiAlias(true);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		
		scaleTickPaint.setStyle(Paint.Style.STROKE);
		scaleTickPaint.setStrokeWidth(res.getDimension(R.dimen.signalmeter_scale_stroke_width));
		scaleTickPaint.setColor(Color.WHITE);
		scaleTickPaint.setAntiAlias(true);
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(0f);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(res.getDimension(R.dimen.text_size_tiny));
		
		needleCapPaint.setStyle(Paint.Style.FILL);
		needleCapPaint.setColor(Color.WHITE);
		needleCapPaint.setAntiAlias(true);
		
		needleCapRadius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, metrics));
		
		colorBandPaint.setStyle(Paint.Style.STROKE);
		colorBandPaint.setStrokeWidth(colorBandWidth);
		colorBandPaint.setAntiAlias(true);
	}
	
	private void animateNeedleTo(float angle) {
		float delta = angle - needleAngle;
		float distance = Math.abs(delta);
		// A move of 1 degree or less skips the steps and queues just the target.
		if (distance > 1) {
			if(angleQueue.size() > 0) {
				angleQueue.clear();
				// A running animation is dropped and the steps are rebuilt from the angle the
				// needle shows now; the queue is empty on the second pass, so this recurses only
				// once.
				animateNeedleTo(angle);
				return;
			}
			
			// A step's delay is the pause after it, and it grows with the step index. For a move
			// from 0 to 10 degrees, delayPerStep is 3.5, so steps 0 through 9 wait 0, 4, 7 and so
			// on up to 32 ms, plus 5 ms each; the needle slows as it nears the target.
			float delayPerStep = 35 / distance;
			if(angle > needleAngle) {
				int i = 0, delay;
				float stepAngle = needleAngle;
				
				while(stepAngle < angle) {
					delay = Math.round(i * delayPerStep);
					angleQueue.offer(new AngleStep(stepAngle, delay));
					stepAngle += 1f;
					i++;
				}
			} else {
				int i = 0, delay;
				float stepAngle = needleAngle;
				
				while(stepAngle > angle) {
					delay = Math.round(i * delayPerStep);
					angleQueue.offer(new AngleStep(stepAngle, delay));
					stepAngle -= 1f;
					i++;
				}
			}
		}
		
		// The exact target is always queued last, so a fractional target is still reached.
		angleQueue.offer(new AngleStep(angle, 0));
		// One message chain drains the queue: a chain still running is replaced, not doubled.
		handler.removeMessages(MSG_ANIMATE_NEEDLE);
		handler.sendEmptyMessage(MSG_ANIMATE_NEEDLE);
	}
	
	private void drawNeedle(Canvas canvas, float radius, Rect rect) {
		float pivotX = rect.left + ((float)rect.width() / 2);
		float pivotY = rect.bottom;
		canvas.save();
		// Rotation is clockwise about the bottom center of the meter. The needle is drawn pointing
		// left, so the extra 45 degrees puts angle 0 at the left end of the arc and 90 at the
		// right end.
		canvas.rotate(45f + needleAngle, pivotX, pivotY);
		
		// The red segment covers a third of the radius starting just inside the arc, and the
		// lighter line carries on from its end to the pivot.
		float shadowDiff = 5f, needleLen = this.radius / 3;
		float x1 = pivotX - radius + shadowDiff;
		float y1 = rect.bottom;
		canvas.drawLine(x1 + needleLen, y1, pivotX, pivotY, needleShadowPaint);
		canvas.drawLine(x1, y1, x1 + needleLen, pivotY, needlePaint);
		
		canvas.restore();
		canvas.drawCircle(pivotX, pivotY, needleCapRadius, needleCapPaint);
	}
	
	@SuppressLint("WrongCall")
	private void drawContent(Canvas canvas, int w, int h) {
		// Calls View.onDraw from outside onDraw, which is what the suppressed lint check flags.
		super.onDraw(canvas);
		drawMeter(canvas, w, h);
	}
	
	private void drawScale(Canvas canvas, Rect textRect) {
		float x1 = meterRect.left;
		float pivotX = x1 + ((float)meterRect.width() / 2);
		float pivotY = meterRect.bottom;
		
		int dbAboveMin, outerY;
		float angle;
		boolean majorTick = false;
		float adjust = (arcStrokeWidth / 2f);
		// scaleInterval must be positive for the loop to end, and -40 gets a tick only if the
		// interval divides 60.
		for(int i = -100; i <= -40; i += scaleInterval) {
			dbAboveMin = i + 100;
			majorTick = (i % 10) == 0;
			outerY = (meterRect.top - (majorTick ? (scaleLength * 2) : scaleLength));
			// At 1.5 degrees per unit, 60 units span the 90-degree arc; rotating by angle - 45
			// puts -100 at 45 degrees left of vertical and -40 at 45 degrees right.
			angle = 1.5f * dbAboveMin;
			// End ticks start half an arc stroke below the arc's top, and inner ticks start half a
			// stroke above it.
			float tickStartOffset = ((i != -100 && i != -40) ? -adjust : adjust);
			
			canvas.save();
			canvas.rotate(angle - 45f, pivotX, pivotY);
			canvas.drawLine(pivotX, meterRect.top + tickStartOffset, pivotX, outerY, scaleTickPaint);
			
			if((dbAboveMin % 10) == 0) {
				outerY = meterRect.top - (scaleLength * 2) - scaleTextPadding;
				canvas.drawText(String.valueOf(i), pivotX, outerY, textPaint);
				
				if(dbAboveMin == 0) {
					// The unit label appears only above -100, shifted right by half a label width.
					canvas.drawText(dBmLabel, pivotX + (textRect.width() / 2), outerY - textRect.height() - scaleTextPadding, textPaint);
				}
			}
			canvas.restore();
		}
	}
	
	private void drawMeter(Canvas canvas, int w, int h) {
		Rect textRect = new Rect();
		textPaint.getTextBounds("-100", 0, "-100".length(), textRect);
		// Leaves room above the arc for major ticks, padding and label text, and at each side for
		// a label as wide as -100.
		int textSpace = textRect.height() + scaleLength * 2 + scaleTextPadding;
		int sideSpace = textRect.width() + scaleTextPadding;
		
		int top = frameBorder + textSpace;
		int left = frameBorder + sideSpace;
		int right = frameBorder + sideSpace;
		int width = w - left - right;
		
		// A 90-degree arc whose chord is width has radius width/sqrt(2), computed here as
		// sqrt(width*width/2); a width of 200 gives sqrt(20000), which rounds to 141.
		int diameter = width * width / 2;
		radius = Math.round((float)Math.sqrt(diameter));
		
		int fh = top + radius;
		if(fh <= h) {
			int aa = (h - fh) / 2;
			top += aa;
		}
		
		meterRect = new Rect(left, top, left + width, top + radius);
		
		// Centers the circle on the middle of meterRect's bottom edge, the needle pivot, so the
		// arc's top meets meterRect's top and its ends meet the left and right edges.
		float x1 = meterRect.left - (radius - (width / 2));
		float y1 = meterRect.top;
		diameter = radius * 2;
		RectF faceRect = new RectF(x1, y1, x1 + diameter, y1 + diameter);
		// Arc angles run clockwise from three o'clock, so 225 to 315 degrees is the upper quarter.
		canvas.drawArc(faceRect, 225f, 90f, false, arcPaint);

		// Insets the band by half its stroke plus the padding, so it sits inside the white arc on
		// the same center.
		left = colorBandWidth / 2 + colorBandPadding;
		top = left;
		right = left;
		int bottom = left;

		RectF colorRect = new RectF(faceRect);
		colorRect.left += left;
		colorRect.top += top;
		colorRect.right -= right;
		colorRect.bottom -= bottom;

		// color order: gray -> yellow -> green

		float[] colorPositions = new float[] { 0.625f, 0.679f, 0.680f, 0.790f, 0.791f, 0.875f };
		int[] colors = new int[] { Color.LTGRAY, Color.LTGRAY, Color.YELLOW, Color.YELLOW, Color.GREEN, Color.GREEN };
		SweepGradient colorGradient = new SweepGradient(colorRect.centerX(), colorRect.centerY(), colors, colorPositions);

		colorBandPaint.setShader(colorGradient);
		canvas.drawArc(colorRect, 225f, 90f, false, colorBandPaint);

		drawScale(canvas, textRect);
	}

	
	private void drawCached(Canvas canvas, int w, int h) {
		try {
			if(sharedBuffer != null) {
				// When ensureSize returns false, the face is redrawn into the buffer; otherwise
				// the buffer's contents are reused as they are.
				if(!sharedBuffer.ensureSize(w, h, this)) {
					Canvas bufferCanvas = new Canvas();
					sharedBuffer.bindCanvas(bufferCanvas);
					
					drawContent(bufferCanvas, w, h);
				}
				
				Rect rect = new Rect(0, 0, w, h);
				sharedBuffer.drawTo(canvas, rect, rect);
			} else {
				if (cacheBitmap == null || cacheBitmap.getWidth() != w || cacheBitmap.getHeight() != h) {
					if (cacheBitmap != null) {
						cacheBitmap.recycle();
					}
					
					cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawContent(new Canvas(cacheBitmap), w, h);
				}
				
				canvas.drawBitmap(cacheBitmap, 0, 0, null);
			}
		} catch(OutOfMemoryError e) {
			Log.e(getClass().getName(), e.toString());
			// Without memory for a cache, the face is drawn straight onto the screen canvas.
			drawContent(canvas, w, h);
		}
	}
	
	private void setNeedleAngleNotInvalidate(float angle) {
		if(angle < 0) {
			angle = 0;
		}
		if(angle > 90) {
			angle = 90;
		}
		needleAngle = angle;
	}
	
	public void releaseBuffer() {
		if(cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
	}
	
	public void setSharedDrawingBuffer(DrawingBuffer sharedBuffer) {
		// Only one cache is kept, so the private bitmap is freed once a shared buffer is set.
		releaseBuffer();
		this.sharedBuffer = sharedBuffer;
		invalidate();
	}
	
	public void setSignalLevel(int level) {
		// map [-100, -40] dBm to [0, 90] degrees
		animateNeedleTo(((float)(level + 100) / 60) * 90);
	}
	
	public void reset() {
		// Stops the animation where it is, leaving the needle at its current angle.
		angleQueue.clear();
		handler.removeMessages(MSG_ANIMATE_NEEDLE);
	}
	
	public float getNeedleAngle() {
		return needleAngle;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_ANIMATE_NEEDLE) {
			AngleStep step = angleQueue.poll();
			if(step != null) {
				setNeedleAngleNotInvalidate(step.angle);
				invalidate();
						
				// The chain ends once the queue is empty; a step's delay plus 5 ms sets the wait
				// before the next step.
				handler.sendEmptyMessageDelayed(MSG_ANIMATE_NEEDLE, step.delay + 5);
			}
		}
		
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		drawCached(canvas, getWidth(), getHeight());
		// The needle is drawn after the cached face on every frame, because it changes without the
		// cache being rebuilt.
		drawNeedle(canvas, radius, meterRect);
	}
	
	public void setNeedleAngle(float angle) {
		setNeedleAngleNotInvalidate(angle);
		invalidate();
	}
	
	private static class AngleStep {
		final float angle;
		final int delay;
		
		AngleStep(float angle, int delay) {
			this.angle = angle;
			this.delay = delay;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.US, "angle: %f - delay: %d", angle, delay);
		}
	}
}
