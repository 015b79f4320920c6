/*
 * Swaps the default view helper's setScrollX and isHardwareAccelerated for direct calls on the
 * wrapped view, which the annotations mark as needing API 14 and API 11.
 */
package com.fenretec.mobile.util.horizontal.library.util.v14;

import android.annotation.TargetApi;
import android.view.View;

import com.fenretec.mobile.util.horizontal.library.util.ViewHelperFactory;

public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {
	public ViewHelper14(final View view) {super(view);}


	@Override
	@TargetApi(14)
	public void setScrollX(final int value) {
		view.setScrollX(value);
	}

	@Override
	@TargetApi(11)
	public boolean isHardwareAccelerated() {
		return view.isHardwareAccelerated();
	}

}
