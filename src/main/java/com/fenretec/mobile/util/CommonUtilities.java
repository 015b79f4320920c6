package com.fenretec.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.dalnolor.android.utils.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Static helpers shared by the screens; the generic ones are those of dalnolor's Utils.
 */
public final class CommonUtilities {

	static final String DISPLAY_MESSAGE_ACTION = "com.fenretec.mobile.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";
	private static final int MAX_IMAGE_WIDTH = 1920;
	private static final int MAX_IMAGE_HEIGHT = 1080;

	public static boolean isNotEmpty(String s) {
		return Utils.isNotEmpty(s);
	}

	public static boolean isNotEmpty(Collection<?> coll) {
		return Utils.isNotEmpty(coll);
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return Utils.isNotEmpty(map);
	}

	public static void doActivityTransitionForward(Activity activity) {
		Utils.doActivityTransitionForward(activity);
	}

	public static void doActivityTransitionBackwards(Activity activity) {
		Utils.doActivityTransitionBackwards(activity);
	}

	public static String getDecimalValueFormatted(Double dec) {
		return Utils.getDecimalValueFormatted(dec);
	}

	/**
	 * For example "5 minutes ago"; empty when the time is unknown.
	 */
	public static String getRelativeDateString(Context context, Long millis) {
		return millis == null ? "" : DateUtils.getRelativeTimeSpanString(millis).toString();
	}

	/**
	 * Tells the open screens that a message arrived.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * The picked image's row, on its first row, with the orientation in column 0.
	 */
	public static Cursor getImageCursor(Context context, Uri uri) throws IOException {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			throw new IOException("no image at " + uri);
		}
		return cursor;
	}

	/**
	 * Decodes the image at most about 1920x1080 in size and turns it upright.
	 */
	public static Bitmap scaleDownBitmap(Context context, Uri uri, int orientation) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap == null || orientation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The largest power of two that keeps both sides at least as large as requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
