package com.fenretec.mobile.ui.customwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's label; the screens set its typeface.
 */
public class TBTextView extends TextView {

	public TBTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
