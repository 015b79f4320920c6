package com.fenretec.mobile.util.horizontal.library.util;

import android.view.View;

public class ViewHelperFactory {

	/**
	 * The helper for any API level; ViewHelper14 and ViewHelper16 use the newer View calls.
	 */
	public static class ViewHelperDefault {
		protected View view;

		public ViewHelperDefault(View view) {
			this.view = view;
		}

		public void postOnAnimation(Runnable action) {
			view.post(action);
		}

		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		public boolean isHardwareAccelerated() {
			return false;
		}
	}
}
