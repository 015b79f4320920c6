package com.dalnolor.android.utils.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers; most treat null input as empty rather than throwing.
 */
public final class Utils {

  static final String TAG = Utils.class.getSimpleName();
  /**
   * At most one fractional digit and no trailing zero, e.g. 3.14 gives "3.1" and 2.0 gives "2".
   */
  public static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#.#");

  public static boolean containsNullSafe(String haystack, String searchString) {
    // A null haystack gives false, but a null searchString with a non-null haystack throws.
    return haystack == null ? false : haystack.contains(searchString);
  }

  /**
   * Converts input dp units to equivalent pixels, depending on device density.
   * 
   * @param dp
   *          A value in dp (dense pixel) unit. Which we need to convert into pixels.
   * @param context
   *          Context to get resources and device specific display metrics.
   * @return A float value to represent Pixels equivalent to dp according to device.
   */
  public static float convertDpToPixel(Context context, float dp) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // resources.getDisplayMetrics().densityDpi; DENSITY_MEDIUM 160 dpi (Einheit des Display)
    float px = dp * (metrics.densityDpi / 160f);
    // Example: 10dp at 480 dpi gives 10 * 3 = 30px.
    return px;
  }

  /**
   * @param px
   *          A value in px (pixels) unit. Which we need to convert into dp
   * @param context
   *          Context to get resources and device specific display metrics.
   * @return A float value to represent dp (dense pixel) equivalent to px value
   */
  public static float convertPixelsToDp(Context context, float px) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Inverse of convertDpToPixel: 30px at 480 dpi gives 10dp.
    return px / (metrics.densityDpi / 160f);
  }

  public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, options);
    options.inSampleSize = Math.max(1, Math.min(options.outWidth / reqWidth, options.outHeight / reqHeight));
    options.inJustDecodeBounds = false;
    // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inDither = true;

    return BitmapFactory.decodeResource(res, resId, options);
  }

  /**
   * Creates a deep copy of a serializable object via Java serialization.
   * 
   * @param orig
   *          the object to copy, or null
   * @return the copy, or null on null input or failure
   */
  @SuppressWarnings("unchecked")
  public static <T> T deepCopy(T orig) {
    if (orig == null) {
      return null;
    }
    // Stays null on any failure, including an object graph that is not Serializable.
    T obj = null;
    try {
      // Write the object out to a byte array
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(orig);
      out.close();

      // Make an input stream from the byte array and read
      // a copy of the object back in.
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
      obj = (T) in.readObject();
      in.close();
    } catch (Exception cnfe) {
      // Every exception type ends here, and the method then returns null.
      System.out.println("Class not found " + cnfe);
    }

    return obj;
  }

  /**
   * Only leaf views change; ViewGroups keep their own enabled state. A null group throws.
   */
  public static void disableEnableControls(boolean enable, ViewGroup vg) {
    for (int i = 0; i < vg.getChildCount(); i++) {
      View child = vg.getChildAt(i);
      if (child instanceof ViewGroup) { // it's an recursive call if there is more nesting layout
        disableEnableControls(enable, (ViewGroup) child);
      } else {
        // leaf view: apply the state directly
        child.setEnabled(enable);
      }
    }
  }

  public static void doActivityTransitionBackwards(Activity activity) {
    activity.overridePendingTransition(R.drawable.abc_ab_share_pack_mtrl_alpha, R.drawable.abc_btn_check_material);
  }

  public static void doActivityTransitionForward(Activity activity) {
    activity.overridePendingTransition(R.drawable.abc_action_bar_item_background_material, R.drawable.abc_btn_borderless_material);
  }


  public static boolean equalsNullSafe(String first, String second) {
    // Two nulls are equal, exactly one null is unequal, otherwise String.equals decides.
    return first == null && second == null ? true : (first == null && second != null) || (first != null && second == null) ? false : first.equals(second);
  }

  /**
   * Any non-zero value, negatives included, reads as true.
   */
  public static boolean getBooleanFromDB(int dbValue) {
    return dbValue == 0 ? false : true;
  }


  public static final String getDecimalValueFormatted(Double dec) {
    // null gives an empty string so the field shows blank.
    return dec != null ? DECIMAL_FORMATTER.format(dec) : "";
  }

  public static final String getDecimalValueFormatted(Float dec) {
    return dec != null ? DECIMAL_FORMATTER.format(dec) : "";
  }

  public static Integer getOrdinalFromEnumNullSafe(Enum enumType) {
    // Ordinals follow declaration order, so reordering enum constants changes stored values.
    return enumType != null ? Integer.valueOf(enumType.ordinal()) : null;
  }


  /**
   * Get the size of the collection; if null, size is zero.
   * 
   * @param coll
   *          a Collection or null
   * @return size of collection, or 0 if null input
   */
  public static int getSize(Collection<?> coll) {
    return coll != null ? coll.size() : 0;
  }

  /**
   * checks if a collection is not empty and each element is not empty
   */
  public static boolean isEachElementNotEmpty(Collection<?> coll) {
    // A null or empty collection counts as empty.
    if (coll == null || coll.size() == 0) {
      return false;
    }
    for (Object obj : coll) {
      if (obj == null) {
        return false;
      }
      // Empty means length 0, no entries, or numeric zero; e.g. [1, 0] gives false.
      if (obj instanceof String) {
        if (!isNotEmpty((String) obj)) {
          return false;
        }
      } else if (obj instanceof Map) {
        if (!isNotEmpty((Map<?, ?>) obj)) {
          return false;
        }
      } else if (obj instanceof Double) {
        if (!isNotEmpty((Double) obj)) {
          return false;
        }
      } else if (obj instanceof Float) {
        if (!isNotEmpty((Float) obj)) {
          return false;
        }
      } else if (obj instanceof Long) {
        if (!isNotEmpty((Long) obj)) {
          return false;
        }
      } else if (obj instanceof Integer) {
        if (!isNotEmpty((Integer) obj)) {
          return false;
        }
      } else {
        // Other element types, nested collections included, throw instead of returning false.
        throw new IllegalArgumentException("isEachElementNotEmpty: not supported object type for: " + obj.getClass().getSimpleName());
      }
    }
    return true;
  }

  /**
   * Returns true if the collection is not null and has elements...
   */
  public static boolean isNotEmpty(Collection<?> coll) {
    return coll != null && coll.size() != 0;
  }

  public static boolean isNotEmpty(Double s) {
    // Both 0.0 and -0.0 count as empty, while NaN counts as not empty.
    return s != null && (s.doubleValue() != 0);
  }

  public static boolean isNotEmpty(Float s) {
    return s != null && (s.floatValue() != 0);
  }

  public static boolean isNotEmpty(Integer s) {
    return s != null && (s.intValue() != 0);
  }

  public static boolean isNotEmpty(Long s) {
    return s != null && (s.longValue() != 0);
  }

  public static boolean isNotEmpty(Map<?, ?> map) {
    return map != null && map.size() != 0;
  }

  public static boolean isNotEmpty(String s) {
    return s != null && s.length() != 0;
  }


  /**
   * Checks for an active network connection and whether the given host is reachable.
   * 
   * @param context
   * @param dnsCheckUrl
   *          e.g. www.google.com
   * @return true if the host is reachable within one second
   */
  public static boolean isOndline(Context context, String dnsCheckUrl) {
    // Needs both an active connection and a reachable host; either missing gives false.
    boolean isOnline = false;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnected()) {
      try {
        // The DNS lookup and the reachability probe block, so call this off the UI thread.
        InetAddress ipAddr = InetAddress.getByName(dnsCheckUrl);

        // Timeout in milliseconds; no answer within it gives false.
        if (ipAddr.isReachable(1000)) {
          isOnline = true;
        }
      } catch (UnknownHostException e) {
        if (LogEnabled.TRUE) Log.e(TAG, "isOnline: ERROR=" + e.getMessage());
      } catch (IOException f) {
        if (LogEnabled.TRUE) Log.e(TAG, "isOnline: ERROR=" + f.getMessage());
      }
    }
    return isOnline;
  }

  public static boolean isPointInsideView(float x, float y, View view) {
    int location[] = new int[2];
    // Location is in screen coordinates, so x and y must be raw screen values. Bounds are
    // exclusive: a point on any edge is outside.
    view.getLocationOnScreen(location);
    int viewX = location[0];
    int viewY = location[1];

    // point is inside view bounds
    return ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight())));
  }


  public static String replaceNullSafe(String strToReplace, String str, String replacement) {
    // A null input comes back null; a null target or replacement throws.
    return strToReplace != null ? strToReplace.replace(str, replacement) : strToReplace;
  }


  /**
   * A null list throws.
   */
  public static void setViewEnableAndClickable(List<? extends View> viewsList, boolean value) {
    for (View view : viewsList) {
      setViewEnableAndClickable(view, value);
    }
  }

  public static void setViewEnableAndClickable(View view, boolean value) {
    if (LogEnabled.TRUE) Log.d(TAG, "setViewEnableAndClickable: view=" + view + ", value=" + value);
    view.setEnabled(value);
    view.setClickable(value);
  }

  public static String toStringForGUINullSafe(Object obj) {
    // Blank for display, unlike toStringNullSafe, which yields "null" for logs.
    return obj == null ? "" : obj.toString();
  }

  public static String toStringNullSafe(Object obj) {
    return obj == null ? "null" : obj.toString();
  }

  public static String viewGetTagNullSafe(View pv) {
    // A null view and a view without a tag both give "null".
    return pv == null || pv.getTag() == null ? "null" : pv.getTag().toString();
  }


  /**
   * Check if touch point is inside a view
   * 
   * @param touchPointX
   * @param touchPointY
   * @return the viewGroup or null
   */
  public static View whichViewContainsTouchPoint(List<View> viewGroups, float touchPointX, float touchPointY) {
    // When views overlap, the first in list order wins; null if none contains the point.
    for (View vg : viewGroups) {
      if (Utils.isPointInsideView(touchPointX, touchPointY, vg)) {
        return vg;
      }
    }
    return null;
  }

}
