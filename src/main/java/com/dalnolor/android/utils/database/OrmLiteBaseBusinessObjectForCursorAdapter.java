package com.dalnolor.android.utils.database;

import java.io.Serializable;

/**
 * Base of the rows that a cursor adapter maps; keeps the row's position in the list. The position
 * is not a column.
 */
public abstract class OrmLiteBaseBusinessObjectForCursorAdapter implements Serializable {

  private static final long serialVersionUID = 1L;

  private int position;

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
