/*
 * Global mutable switch checked before each log call here.
 */
package com.dalnolor.android.utils.common;

public final class LogEnabled {

  public static boolean TRUE = true;

}
