package com.fenretec.mobile.ui.customwidgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that leaves touches inside its active child (a multi-line field) to that child, so
 * the field scrolls its own text.
 */
public class MyScrollView extends ScrollView {
	private View activeChild;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActiveChild(View child) {
		activeChild = child;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (activeChild != null) {
			Rect bounds = new Rect();
			activeChild.getHitRect(bounds);
			offsetDescendantRectToMyCoords((View) activeChild.getParent(), bounds);
			if (bounds.contains((int) event.getX() + getScrollX(), (int) event.getY() + getScrollY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(event);
	}
}
