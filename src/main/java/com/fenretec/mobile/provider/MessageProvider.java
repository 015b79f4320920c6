/*
 * Stores chat messages in a SQLite table and serves them through a content provider, together with
 * a read-only view that has one row per userid value. uriMatcher maps the four URI shapes,
 * messages, messages/<id>, main_messages and main_messages/<id>, to the codes 1 to 4. Inserts,
 * updates and deletes work only on the table. After each such write, the provider notifies both
 * the given URI and MAIN_CONTENT_URI, so that cursors on the view refresh as well. onCreate opens
 * the writable database once, and every operation then uses that single handle.
 */
package com.fenretec.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class MessageProvider extends ContentProvider {

	private static final String TAG = MessageProvider.class.getSimpleName();

	/**
	 * Addresses the table rows; adding a path segment addresses the row with that _id.
	 */
	public static Uri CONTENT_URI = Uri
			.parse("content://com.fenretec.mobile.provider.messages/messages");

	/**
	 * Addresses the grouped read-only view; writes through this URI throw SQLException.
	 */
	public static Uri MAIN_CONTENT_URI = Uri
			.parse("content://com.fenretec.mobile.provider.messages/main_messages");

	public static final String KEY_ID = "_id";
	public static final String KEY_USER_OBJECT_ID = "userid";
	public static final String KEY_NAME = "name";
	public static final String KEY_MSG = "msg";
	public static final String KEY_CONVERSATION = "conversation";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_TYPE = "type";
	public static final String KEY_BLOB_KEY = "blobKey";
	public static final String KEY_SELF = "self";
	public static final String KEY_STATUS = "status";
	/**
	 * Values for the type column.
	 */
	public static final int MESSAGE_TYPE_DELETE = 0;
	public static final int MESSAGE_TYPE_CHAT = 1;
	public static final int MESSAGE_TYPE_BROADCAST = 2;
	public static final int MESSAGE_TYPE_BOOKING = 4;
	public static final int MESSAGE_TYPE_IMAGE = 44;
	/**
	 * Values for the status column, which defaults to 1, so new rows are UNREAD unless status is
	 * set.
	 */
	public static final int READ = 0;
	public static final int UNREAD = 1;

	private static final String DATABASE_NAME = "messages.db";
	/**
	 * Raising this number runs onUpgrade, which drops every stored message.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String MESSAGES_TABLE = "messages";

	private static final String MAIN_VIEW = "main_view";

	private SQLiteDatabase messageDB;

	/**
	 * Match codes returned by uriMatcher and used in every switch below.
	 */
	protected static final int MESSAGES = 1;
	protected static final int MESSAGE_ID = 2;
	protected static final int MAIN_MESSAGES = 3;
	protected static final int MAIN_MESSAGE_ID = 4;

	protected static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.fenretec.mobile.provider.messages", "messages",
				MESSAGES);
		// The wildcard matches any one segment, so the id is not checked to be numeric; each
		// operation escapes it as a quoted SQL literal instead.
		uriMatcher.addURI("com.fenretec.mobile.provider.messages", "messages/*",
				MESSAGE_ID);
		uriMatcher.addURI("com.fenretec.mobile.provider.messages",
				"main_messages", MAIN_MESSAGES);
		uriMatcher.addURI("com.fenretec.mobile.provider.messages", "main_messages/*",
				MAIN_MESSAGE_ID);
	}

	/**
	 * Created only in onCreate, which opens the database through this helper.
	 */
	private class MessageDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Column defaults: text columns default to empty strings, self and timestamp to 0, type to
		 * 0 (MESSAGE_TYPE_DELETE) and status to 1 (UNREAD).
		 */
		private static final String CREATE_TABLE = "CREATE TABLE "
				+ MESSAGES_TABLE + " (" + KEY_ID + " INTEGER "
				+ "PRIMARY KEY AUTOINCREMENT," + KEY_SELF + " "
				+ "INTEGER DEFAULT 0," + KEY_NAME + " TEXT DEFAULT \"\","
				+ KEY_USER_OBJECT_ID + " TEXT DEFAULT \"\"," + KEY_MSG
				+ " TEXT DEFAULT \"\"," + KEY_CONVERSATION
				+ " TEXT DEFAULT \"\"," + KEY_TIMESTAMP + " "
				+ "INTEGER DEFAULT 0," + KEY_TYPE + " INTEGER DEFAULT 0,"
				+ KEY_STATUS + " INTEGER DEFAULT 1," + KEY_BLOB_KEY
				+ " TEXT DEFAULT \"\");";

		/**
		 * Exposes the same columns under the same names, grouped so that there is one row per
		 * userid value.
		 */
		private static final String CREATE_MAIN_VIEW = "CREATE VIEW IF NOT EXISTS "
				+ MAIN_VIEW
				+ " AS SELECT m."
				+ KEY_ID
				+ " AS "
				+ KEY_ID
				+ ", m."
				+ KEY_SELF
				+ " AS "
				+ KEY_SELF
				+ ", m."
				+ KEY_NAME
				+ " AS "
				+ KEY_NAME
				+ ", m."
				+ KEY_USER_OBJECT_ID
				+ " AS "
				+ KEY_USER_OBJECT_ID
				+ ", m."
				+ KEY_MSG
				+ " AS "
				+ KEY_MSG
				+ ", m."
				+ KEY_CONVERSATION
				+ " AS "
				+ KEY_CONVERSATION
				+ ", m."
				+ KEY_TIMESTAMP
				+ " AS "
				+ KEY_TIMESTAMP
				+ ", m."
				+ KEY_TYPE
				+ " AS "
				+ KEY_TYPE
				+ ", m."
				+ KEY_STATUS
				+ " AS "
				+ KEY_STATUS
				+ ", m."
				+ KEY_BLOB_KEY
				+ " AS "
				+ KEY_BLOB_KEY
				+ " FROM messages m GROUP BY " + KEY_USER_OBJECT_ID + " ORDER BY "
				+ KEY_TIMESTAMP + ";";

		public MessageDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		public void onCreate(SQLiteDatabase _db) {

			_db.execSQL(CREATE_TABLE);
			// The view is created after the table because it selects from it.
			_db.execSQL(CREATE_MAIN_VIEW);
		}

		public void onUpgrade(SQLiteDatabase _db, int oldVersion,
				int newVersion) {
			// Drops the view before the table it depends on. This runs on every upgrade, whatever
			// the old version was.
			_db.execSQL("DROP VIEW IF EXISTS " + MAIN_VIEW);
			_db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
			onCreate(_db);
		}

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			count = messageDB.delete(MESSAGES_TABLE, where, whereArgs);
			break;
		case MESSAGE_ID:
			String segment = uri.getPathSegments().get(1);
			count = messageDB
					.delete(MESSAGES_TABLE,
							KEY_ID
									+ "="
									+ DatabaseUtils.sqlEscapeString(segment)
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ')' : ""), whereArgs);
			break;
		case MAIN_MESSAGES:
		case MAIN_MESSAGE_ID:
			// The view URIs are rejected with SQLException, while unmatched URIs throw
			// IllegalArgumentException.
			throw new SQLException("Not allowed to delete from " + uri);
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Sends notifications after every delete that is accepted, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(
				MessageProvider.MAIN_CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String contentType;

		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			contentType = "vnd.android.cursor.dir/vnd.fenretec.android.messages";
			break;
		case MESSAGE_ID:
			contentType = "vnd.android.cursor.item/vnd.fenretec.android.messages";
			break;
		case MAIN_MESSAGES:
			contentType = "vnd.android.cursor.dir/vnd.fenretec.android.main_messages";
			break;
		case MAIN_MESSAGE_ID:
			contentType = "vnd.android.cursor.item/vnd.fenretec.android.main_messages";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri rowUri;

		switch (uriMatcher.match(uri)) {
		case MESSAGE_ID:
		case MESSAGES:
			// replace performs INSERT OR REPLACE, so a row that conflicts with an existing _id
			// overwrites that row instead of failing. The call returns -1 on error.
			rowID = messageDB.replace(MESSAGES_TABLE, "nullhack", values);

			if (rowID > 0) {
				// Returns the URI that was passed in, not a URI built from the new row id.
				rowUri = uri;

				getContext().getContentResolver().notifyChange(rowUri, null);
				getContext().getContentResolver().notifyChange(
						MessageProvider.MAIN_CONTENT_URI, null);

				return rowUri;
			}
			break;
		case MAIN_MESSAGES:
		case MAIN_MESSAGE_ID:
			throw new SQLException("Not allowed to insert row into " + uri);
		}

		// Reached when replace returned zero or less, or when the URI matched no known shape.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Lets callers outside the provider trigger a refresh for any URI.
	 */
	public void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		MessageDatabaseHelper messageDBHelper = new MessageDatabaseHelper(
				context, DATABASE_NAME, null, DATABASE_VERSION);
		try {
			messageDB = messageDBHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			messageDB = null;
		}

		// Returns false when the database could not be opened.
		return (messageDB != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			qb.setTables(MESSAGES_TABLE);
			break;
		case MESSAGE_ID:
			qb.setTables(MESSAGES_TABLE);
			// SQLiteQueryBuilder joins this id condition with the caller's selection using AND.
			qb.appendWhere(KEY_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		case MAIN_MESSAGES:
			qb.setTables(MAIN_VIEW);
			break;
		case MAIN_MESSAGE_ID:
			qb.setTables(MAIN_VIEW);
			qb.appendWhere(KEY_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		}

		String orderBy;
		// With no sort order given, the newest timestamps come first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = KEY_TIMESTAMP + " DESC";
		} else {
			orderBy = sortOrder;
		}

		Cursor c = qb.query(messageDB, projection, selection, selectionArgs,
				null, null, orderBy);
		// Ties the cursor to the requested URI, so the notifications sent by the write methods
		// refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count = 0;

		switch (uriMatcher.match(uri)) {

		case MESSAGES:
			count = messageDB.update(MESSAGES_TABLE, values, where, whereArgs);
			break;
		case MESSAGE_ID:
			String segment = uri.getPathSegments().get(1);
			count = messageDB
					.update(MESSAGES_TABLE,
							values,
							KEY_ID
									+ "="
									+ DatabaseUtils.sqlEscapeString(segment)
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ')' : ""), whereArgs);
			break;
		case MAIN_MESSAGES:
		case MAIN_MESSAGE_ID:
			// The view URIs cannot be updated, while unmatched URIs throw
			// IllegalArgumentException.
			throw new SQLException("Not allowed to update " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(
				MessageProvider.MAIN_CONTENT_URI, null);
		return count;
	}

}
