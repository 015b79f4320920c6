/*
 * Binds list rows from a cursor by turning the cursor's current row into an ORMLite object with
 * the stored prepared query. It then hands that object to a subclass's typed bindView. The query
 * must be set before any row is bound, and it can be replaced through the setter.
 */
package com.dalnolor.android.utils.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;

import com.dalnolor.android.utils.common.LogEnabled;
import com.dalnolor.android.utils.database.OrmLiteBaseBusinessObjectForCursorAdapter;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public abstract class AbstractOrmLiteCursorAdapter<T extends OrmLiteBaseBusinessObjectForCursorAdapter> extends CursorAdapter {

  private static final String TAG = AbstractOrmLiteCursorAdapter.class.getSimpleName();
  protected PreparedQuery<T> preparedQuery = null;


  public AbstractOrmLiteCursorAdapter(Context context, Cursor c, PreparedQuery<T> preparedQuery) {
    // The false argument turns off autoRequery, so the adapter does not requery the cursor itself.
    super(context, c, false);
    this.preparedQuery = preparedQuery;
  }

  @Override
  public void bindView(View view, Context context, Cursor c) {
    try {
      int position = c.getPosition();
      if (LogEnabled.TRUE) Log.d(TAG, "bindView: cursor position=" + position);
      AndroidDatabaseResults ar = new AndroidDatabaseResults(c, null);
      // mapRow reads the row at the cursor's current position, using the column mapping of
      // preparedQuery.
      T tAccount = preparedQuery.mapRow(ar);
      // The row index is kept on the object for the subclass, so the third row gets 2.
      tAccount.setPosition(position);
      bindView(view, context, tAccount);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public abstract void bindView(View v, Context ctx, T mapObject);


  public PreparedQuery<T> getPreparedQuery() {
    return preparedQuery;
  }


  public void setPreparedQuery(PreparedQuery<T> preparedQuery) {
    this.preparedQuery = preparedQuery;
  }

  @Override
  public String toString() {
    return "AbstractOrmLiteCursorAdapter [preparedQuery=" + preparedQuery + "]";
  }
}
