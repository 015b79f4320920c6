/*
 * Base activity that chains Parse setup after its views are bound. It initializes, fetches the
 * current installation, then fetches the current user, each step starting only in the previous
 * step's callback, and finally calls afterViewsAndParseIsReady. Subclasses override that hook and
 * find currentParseInstallation and currentUser already set. It also holds one lazily opened
 * ORMLite helper per activity, released in onDestroy, a Localytics session tied to resume and
 * pause, and a handler for toasts from other threads.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.util.ParseManager;
import com.fenretec.mobile.util.TennisBuddyApplication;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public abstract class TBAbstractActivity extends Activity {
	private static final String TAG = TBAbstractActivity.class.getSimpleName();

	@Bean
	protected ParseManager parseManager;
	protected ParseInstallation currentParseInstallation;
	protected ParseUser currentUser;

	/**
	 * True between onResume and onPause.
	 */
	protected boolean isActivityInFront;

	private LocalyticsSession localyticsSession;

	private Handler handler = new Handler();

	private DatabaseHelper databaseHelper = null;

	@AfterViews
	protected void afterViews() {
		Log.d(TAG, "afterViews.");

		parseManager
				.doInitialize(new ParseManager.ParseInitializeFinishedDelegate() {

					@Override
					public void onParseInitializeFinished() {
						Log.d(TAG, "onParseInitializeFinished.");
						parseManager
								.getCurrentInstallation(new ParseManager.GetCurrentInstallationFinishedDelegate() {
									@Override
									public void onGetCurrentInstallationFinished(
											ParseInstallation parseInstallation) {
										Log.d(TAG,
												"onGetCurrentInstallationFinished.");
										currentParseInstallation = parseInstallation;

										// continue to get the current user
										parseManager
												.getCurrentUser(new ParseManager.GetCurrentUserFinishedDelegate() {
													@Override
													public void onGetCurrentUserFinished(
															ParseUser parseUser) {
														Log.d(TAG,
																"onGetCurrentUserFinished.");
														currentUser = parseUser;
														afterViewsAndParseIsReady();
													}
												});
									}
								});
					}
				});
	}

	/**
	 * Overrides should call super, as SettingsActivity does, so the helper is opened and myUserId
	 * is cached; myUserId is null when there is no user.
	 */
	protected void afterViewsAndParseIsReady() {
		Log.d(TAG, "afterViewsAndParseIsReady");
		// just get the DB connection, once the user is established
		getDBHelper();
		myUserId = currentUser == null ? null : currentUser.getObjectId();
	}

	protected Context getContext() {
		return this;
	}

	/**
	 * Fetched once and reused until onDestroy; OpenHelperManager counts gets and releases, so each
	 * activity releases exactly once.
	 */
	protected DatabaseHelper getDBHelper() {
		Log.d(TAG, "getDBHelper:");
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager
					.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	private String myUserId = null;

	public String getMyUserId() {
		return myUserId;
	}

	protected TennisBuddyApplication getWingmanApplication() {
		return (TennisBuddyApplication) getApplication();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy: releasing db helper.");
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Reset so a later getDBHelper fetches a fresh helper.
			databaseHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityInFront = false;
		// The session is closed and uploaded on each pause and reopened on resume.
		if (localyticsSession != null) {
			localyticsSession.close();
			localyticsSession.upload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityInFront = true;
		if (localyticsSession != null) {
			localyticsSession.open();
		}
	}

	public void tagLocalytics(String event) {
		// Events are dropped while no session exists.
		if (localyticsSession != null) {
			localyticsSession.tagEvent(event);
		}
	}

	/*
	 * This method can be called from a background thread to show a toast
	 * message.
	 */
	protected void toastMessageOnUIThread(final String message) {
		// The handler is created with the activity on the main thread, so the toast runs there.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(TBAbstractActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
