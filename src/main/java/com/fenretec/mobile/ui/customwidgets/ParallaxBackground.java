package com.fenretec.mobile.ui.customwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a wide picture at the view's height and shows the part of it that the percent (0..100)
 * selects, from its left edge to its right edge.
 */
public class ParallaxBackground extends View {
	private Drawable picture;
	private int percent;

	public ParallaxBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one mode: the picture is kept as it is given.
	 */
	public void setParallaxMemoryMode(int mode) {
	}

	@Override
	@Deprecated
	public void setBackgroundDrawable(Drawable drawable) {
		picture = drawable;
		invalidate();
	}

	public void setPercent(int percent) {
		this.percent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (picture == null || picture.getIntrinsicHeight() <= 0) {
			return;
		}
		int width = Math.max(getWidth(), picture.getIntrinsicWidth() * getHeight() / picture.getIntrinsicHeight());
		int left = -(width - getWidth()) * percent / 100;
		picture.setBounds(left, 0, left + width, getHeight());
		picture.draw(canvas);
	}
}
