/*
 * Keeps the range and the selection as doubles and turns them back into the range's number type
 * only when they are read. toX and toValue map between values and pixels across the width, minus a
 * density-scaled padding on each side. onDraw uses toX, and onTouchEvent uses toValue to move the
 * thumb chosen at touch-down.
 */
package com.fenretec.mobile.util.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A bar to pick a range between two numbers by dragging its two thumbs (only the upper one with a
 * single thumb). Values keep the number type of the range: Integer ranges give whole numbers.
 */
public class RangeSeekBar<T extends Number> extends View {
	/** Radius in km or miles for each position of the distance bar. */
	private static final int[] DISTANCES = { 1, 2, 5, 10, 25, 50, 100, 300 };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept only for its type: toRangeType and toValue round the value when this is an Integer.
	 */
	private T absoluteMinValue;
	private double absoluteMin = 0;
	private double absoluteMax = 1;
	private double selectedMin = 0;
	private double selectedMax = 1;
	private boolean singleThumb = false;
	private boolean draggingMax = true;
	private String type = "";

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The radius that a position of the distance bar stands for, e.g. "3" gives 10.
	 */
	public static int getDistanceFromSeekBar(String position) {
		return DISTANCES[Integer.parseInt(position)];
	}

	public void setRangeValues(T minValue, T maxValue) {
		absoluteMinValue = minValue;
		absoluteMin = minValue.doubleValue();
		absoluteMax = maxValue.doubleValue();
		selectedMin = absoluteMin;
		selectedMax = absoluteMax;
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		// Clamped between the range minimum and the selected maximum, so set the maximum first
		// when moving both upward. With 0..10 and 0..2 selected, setting the minimum to 8 before
		// the maximum to 9 leaves the minimum at 2.
		selectedMin = Math.max(absoluteMin, Math.min(selectedMax, value.doubleValue()));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		selectedMax = Math.min(absoluteMax, Math.max(selectedMin, value.doubleValue()));
		invalidate();
	}

	public T getSelectedMinValue() {
		return toRangeType(selectedMin);
	}

	public T getSelectedMaxValue() {
		return toRangeType(selectedMax);
	}

	public void setSingleThumb(boolean singleThumb) {
		this.singleThumb = singleThumb;
		invalidate();
	}

	/**
	 * "distance" labels the thumb with the radius, "skillLevel" with one decimal.
	 */
	public void setType(String type) {
		this.type = type;
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toRangeType(double value) {
		if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(value));
		}
		return (T) Double.valueOf(value);
	}

	private String label(T value) {
		if ("distance".equals(type)) {
			// The value is a position on the distance bar, so 3 shows as 10.
			return String.valueOf(getDistanceFromSeekBar(String.valueOf(value.intValue())));
		}
		if ("skillLevel".equals(type)) {
			// Locale.US keeps a dot as the decimal separator, so 3.5 shows as "3.5".
			return String.format(Locale.US, "%.1f", value.doubleValue());
		}
		return String.valueOf(value);
	}

	private float padding() {
		return 16 * getResources().getDisplayMetrics().density;
	}

	private float toX(double value) {
		// For example, at density 1, width 332 and range 0..10, the padding is 16 and value 5 maps
		// to 16 + 0.5 * 300 = 166.
		return (float) (padding() + (value - absoluteMin) / (absoluteMax - absoluteMin) * (getWidth() - 2 * padding()));
	}

	private double toValue(float x) {
		double fraction = (x - padding()) / (getWidth() - 2 * padding());
		// Touches beyond either padding clamp to the range ends; x 166 in the example above gives
		// back 5.
		double value = absoluteMin + Math.max(0, Math.min(1, fraction)) * (absoluteMax - absoluteMin);
		return absoluteMinValue instanceof Integer ? Math.round(value) : value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The track sits at two-thirds of the height and each thumb's radius is a sixth of it,
		// which leaves room for the label above.
		float y = getHeight() * 2 / 3f;
		float radius = getHeight() / 6f;
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(radius / 2);
		canvas.drawLine(padding(), y, getWidth() - padding(), y, paint);
		paint.setColor(Color.rgb(255, 143, 0));
		// With one thumb, the filled part starts at the left end instead of at a lower thumb.
		float minX = singleThumb ? padding() : toX(selectedMin);
		canvas.drawLine(minX, y, toX(selectedMax), y, paint);
		canvas.drawCircle(toX(selectedMax), y, radius, paint);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(label(getSelectedMaxValue()), toX(selectedMax) - radius, y - 1.5f * radius, paint);
		if (!singleThumb) {
			paint.setColor(Color.rgb(255, 143, 0));
			canvas.drawCircle(minX, y, radius, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(label(getSelectedMinValue()), minX - radius, y - 1.5f * radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double value = toValue(event.getX());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The nearer thumb takes the gesture, and a tie goes to the upper one. With 2..8
			// selected, a touch at 5 moves the maximum.
			draggingMax = singleThumb || Math.abs(value - selectedMax) <= Math.abs(value - selectedMin);
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (draggingMax) {
			// Every event, including the first one and the release, moves the thumb. The upper
			// thumb never goes below the lower one, or below the range start when there is only
			// one thumb.
			selectedMax = Math.max(singleThumb ? absoluteMin : selectedMin, value);
		} else {
			selectedMin = Math.min(selectedMax, value);
		}
		invalidate();
		return true;
	}
}
