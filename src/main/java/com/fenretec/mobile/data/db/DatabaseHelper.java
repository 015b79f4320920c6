/*
 * Opens the SQLite database through OrmLite, creates a profile table and a booking table, and
 * hands out one DAO per table, created on first request and reused. Any version change drops both
 * tables and recreates them, so cached rows are lost on upgrade. SQL errors become unchecked
 * exceptions.
 */
package com.fenretec.mobile.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalnolor.android.utils.database.OrmLiteBaseDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.fenretec.mobile.dao.BookingDao;
import com.fenretec.mobile.dao.ProfileDao;

import java.sql.SQLException;

/**
 * The local cache of profiles and bookings fetched from the servers.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "tennisbuddy.db";
	/**
	 * Raising this value makes onUpgrade run on the next open, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 1;

	private ProfileDao profileDao = null;
	private BookingDao bookingDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ProfileDB.class);
			TableUtils.createTable(connectionSource, BookingDBClient.class);
		} catch (SQLException e) {
			Log.e(TAG, "onCreate: cannot create the tables", e);
			// Rethrown so the open fails rather than leaving a database without tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, so a table that does not exist does not stop the
			// upgrade.
			TableUtils.dropTable(connectionSource, ProfileDB.class, true);
			TableUtils.dropTable(connectionSource, BookingDBClient.class, true);
			// Recreates the tables through onCreate, so the table definitions live in one place.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "onUpgrade: cannot drop the tables", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized, so two threads asking at once get the same DAO instead of creating two.
	 */
	public synchronized ProfileDao getProfileDao() {
		if (profileDao == null) {
			try {
				profileDao = new ProfileDao(new OrmLiteBaseDao<ProfileDB, Integer>(getConnectionSource(), ProfileDB.class));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return profileDao;
	}

	/**
	 * Same lazy, synchronized creation as getProfileDao, for bookings.
	 */
	public synchronized BookingDao getBookingDao() {
		if (bookingDao == null) {
			try {
				bookingDao = new BookingDao(new OrmLiteBaseDao<BookingDBClient, Integer>(getConnectionSource(), BookingDBClient.class));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return bookingDao;
	}
}
