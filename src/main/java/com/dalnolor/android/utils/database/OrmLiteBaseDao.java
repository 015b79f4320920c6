/*
 * Gives ORMLite's base DAO implementation a name in this package. Each constructor passes its
 * arguments straight to the matching BaseDaoImpl constructor and adds no behavior.
 */
package com.dalnolor.android.utils.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class OrmLiteBaseDao<T, ID> extends BaseDaoImpl<T, ID> {

  public OrmLiteBaseDao(Class<T> dataClass) throws SQLException {
    super(dataClass);
  }

  public OrmLiteBaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
    super(connectionSource, dataClass);
  }

  public OrmLiteBaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
    super(connectionSource, tableConfig);
  }
}
