/*
 * Extends ORMLite's exception-wrapping DAO with a way to run a prepared query as a raw Android
 * cursor whose id column can also be reached as _id. It also adds a helper that tells the content
 * resolver a URI's data changed.
 */
package com.dalnolor.android.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public class OrmLiteRuntimeExceptionDao<T, ID> extends RuntimeExceptionDao<T, ID> {

  /**
   * Kept as its concrete type so getCursor can read the table's id column name from its table
   * info.
   */
  private BaseDaoImpl<T, ID> baseDao = null;

  public OrmLiteRuntimeExceptionDao(BaseDaoImpl<T, ID> dao) {
    super(dao);
    baseDao = dao;
  }

  public Cursor getCursor(PreparedQuery<T> preparedQuery) {
    FakeIdCursorWrapper ret = null;
    try {
      DatabaseConnection dbConn = getConnectionSource().getReadOnlyConnection();
      // The cast holds on the Android backend, where compiled statements are
      // AndroidCompiledStatement.
      AndroidCompiledStatement androidCompiledStatement = (AndroidCompiledStatement) preparedQuery.compile(dbConn, StatementBuilder.StatementType.SELECT);
      Cursor cursor = androidCompiledStatement.getCursor();
      ret = new FakeIdCursorWrapper(cursor, baseDao.getTableInfo().getIdField().getColumnName());
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Null when compiling or querying fails.
    return ret;
  }


  public void notifyChange(Context context, Uri uri) {
    context.getContentResolver().notifyChange(uri, null);
  }

}
