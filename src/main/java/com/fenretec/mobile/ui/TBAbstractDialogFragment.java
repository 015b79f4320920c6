/*
 * Base dialog fragment with the same helpers as the base activity. It takes an ORMLite database
 * helper on attach and releases it on detach, ties a Localytics session to resume and pause, and
 * posts toasts from other threads. Every dialog gets a no-title Holo light style, set in onCreate.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.localytics.android.LocalyticsSession;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.util.TennisBuddyApplication;

public class TBAbstractDialogFragment extends DialogFragment {
	private static final String TAG = TBAbstractDialogFragment.class
			.getSimpleName();

	private LocalyticsSession localyticsSession;

	@Override
	public Context getContext() {
		// Null while the fragment is detached.
		return getActivity();
	}

	private DatabaseHelper databaseHelper = null;

	private Handler handler = new Handler();

	protected DatabaseHelper getDBHelper() {
		Log.d(TAG, "getDBHelper:");
		if (databaseHelper == null) {
			// Needs an attached activity, which is why onAttach calls it.
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	protected TennisBuddyApplication getWingmanApplication() {
		return (TennisBuddyApplication) getActivity().getApplication();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// just get the DB connection
		getDBHelper();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach: releasing db helper.");
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (localyticsSession != null) {
			localyticsSession.close();
			localyticsSession.upload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (localyticsSession != null) {
			localyticsSession.open();
		}
	}

	public void tagLocalytics(String event) {
		if (localyticsSession != null) {
			localyticsSession.tagEvent(event);
		}
	}

	/*
	 * This method can be called from a background thread to show a toast message.
	 */
	protected void toastMessageOnUIThread(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The posted runnable may run after detach, when there is no context to show the
				// toast in.
				if (getContext() != null)
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
