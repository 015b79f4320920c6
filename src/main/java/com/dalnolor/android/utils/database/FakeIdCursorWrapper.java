/*
 * Wraps a cursor so that a lookup of the _id column name resolves to a chosen column. Code that
 * needs _id, such as CursorAdapter, can then read a table whose key column has another name. Every
 * other column name passes through unchanged.
 */
package com.dalnolor.android.utils.database;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalnolor.android.utils.common.LogEnabled;

public class FakeIdCursorWrapper extends CursorWrapper {

  private static final String TAG = FakeIdCursorWrapper.class.getSimpleName();
  private int idColumnIndex;

  @SuppressWarnings("deprecation")
  public FakeIdCursorWrapper(Cursor cursor, int idColumnIndex) {
    super(cursor);
    this.idColumnIndex = idColumnIndex;
  }

  public FakeIdCursorWrapper(Cursor cursor, String idColumnName) {
    super(cursor);
    // Resolved once here; if the name is absent this is -1, and _id lookups return -1 too.
    idColumnIndex = cursor.getColumnIndex(idColumnName);
  }

  @Override
  public int getColumnIndex(String columnName) {
    if (BaseColumns._ID.equals(columnName)) {
      return idColumnIndex;
    } else {
      return super.getColumnIndex(columnName);
    }
  }

  @Override
  public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
    if (LogEnabled.TRUE) Log.d(TAG, "getColumnIndexOrThrow: columnName=" + columnName);
    // avoid exception if underlying cursor doesn't have _id column
    int col = getColumnIndex(columnName);
    // The throwing lookup of the wrapped cursor runs only when the first lookup fails, so a
    // missing column still throws.
    if (col < 0) col = super.getColumnIndexOrThrow(columnName);
    return col;
  }

}
