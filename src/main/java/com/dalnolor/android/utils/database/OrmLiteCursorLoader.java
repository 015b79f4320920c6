/*
 * Runs a prepared query through the DAO on a background thread and hands the resulting cursor to
 * the loader's client, keeping the latest one in a field. The observer marks content as changed
 * when the URI is notified, which makes a started loader reload. deliverResult, onCanceled and
 * onReset close cursors that are no longer handed out.
 */
package com.dalnolor.android.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.stmt.PreparedQuery;

/**
 * Loads the rows of a prepared query as a cursor and loads them again whenever a change of the
 * given URI is notified.
 */
public class OrmLiteCursorLoader<T> extends AsyncTaskLoader<Cursor> {

  private final OrmLiteRuntimeExceptionDao<T, ?> dao;
  private final PreparedQuery<T> query;
  private final Uri notificationUri;
  private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
  private Cursor cursor;

  public OrmLiteCursorLoader(Context context, OrmLiteRuntimeExceptionDao<T, ?> dao, PreparedQuery<T> query, Uri notificationUri) {
    super(context);
    this.dao = dao;
    this.query = query;
    this.notificationUri = notificationUri;
    // The observer is registered with descendant notifications on, and only onReset unregisters
    // it.
    context.getContentResolver().registerContentObserver(notificationUri, true, observer);
  }

  @Override
  public Cursor loadInBackground() {
    Cursor result = dao.getCursor(query);
    if (result != null) {
      // fills the cursor window on this thread
      result.getCount();
    }
    return result;
  }

  @Override
  public void deliverResult(Cursor newCursor) {
    // After reset no client can take the cursor, so it is closed and dropped.
    if (isReset()) {
      if (newCursor != null) {
        newCursor.close();
      }
      return;
    }
    Cursor oldCursor = cursor;
    cursor = newCursor;
    // The cursor is stored even while stopped, so onStartLoading can deliver it later.
    if (isStarted()) {
      super.deliverResult(newCursor);
    }
    // The old cursor is closed only after the new one is delivered, so the client never holds a
    // closed one in between. The identity check keeps a redelivered cursor open, as when
    // onStartLoading passes the stored cursor.
    if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
      oldCursor.close();
    }
  }

  @Override
  protected void onStartLoading() {
    if (cursor != null) {
      deliverResult(cursor);
    }
    // Reloads when the observer flagged a change while stopped, or when nothing has loaded yet.
    if (takeContentChanged() || cursor == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  public void onCanceled(Cursor canceledCursor) {
    if (canceledCursor != null && !canceledCursor.isClosed()) {
      canceledCursor.close();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    // Unregistered before the cursor is closed, so no reload can start for a reset loader.
    getContext().getContentResolver().unregisterContentObserver(observer);
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    cursor = null;
  }
}
