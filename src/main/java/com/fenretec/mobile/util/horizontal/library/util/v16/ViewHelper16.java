/*
 * Adds to the API 14 helper by passing postOnAnimation straight to the wrapped view's own
 * postOnAnimation, marked for Jelly Bean; everything else is inherited.
 */
package com.fenretec.mobile.util.horizontal.library.util.v16;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.view.View;

import com.fenretec.mobile.util.horizontal.library.util.v14.ViewHelper14;

public class ViewHelper16 extends ViewHelper14 {
	public ViewHelper16(final View view) {super(view);}


	@Override
	@TargetApi(VERSION_CODES.JELLY_BEAN)
	public void postOnAnimation(final Runnable action) {
		view.postOnAnimation(action);
	}
}
