/*
 * Base fragment that ties an ORMLite database helper to the fragment's attach and detach lifecycle
 * and keeps its host as a TBAbstractFragmentActivity. It forwards analytics calls to a Localytics
 * session when one is set, and posts toasts through a Handler. The helper is taken in onAttach and
 * released in onDetach, so getDBHelper calls between them reuse one reference.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.localytics.android.LocalyticsSession;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.util.TennisBuddyApplication;

public abstract class TBAbstractFragment extends Fragment {
	private static final String TAG = TBAbstractFragment.class.getSimpleName();

	private DatabaseHelper databaseHelper = null;
	private Handler handler = new Handler();
	private LocalyticsSession localyticsSession;

	protected TBAbstractFragmentActivity activity;

	/**
	 * Searches the host activity's whole view hierarchy, not only this fragment's view, and fails
	 * if the fragment is not attached.
	 */
	protected View findViewById(int id) {
		return getActivity().findViewById(id);
	}

	@Override
	public Context getContext() {
		// Returns null once the fragment is detached, which the toast runnable relies on.
		return getActivity();
	}

	/**
	 * Lazily acquires the helper; ORMLite's OpenHelperManager counts each getHelper, so it must be
	 * matched by one releaseHelper, done in onDetach.
	 */
	protected DatabaseHelper getDBHelper() {
		Log.d(TAG, "getDBHelper:");
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	protected TennisBuddyApplication getWingmanApplication() {
		return ((TennisBuddyApplication) getActivity().getApplication());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Opens the helper as soon as a host exists, so subclasses can use it from onCreate on.
		getDBHelper();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host is any other kind of activity.
		activity = (TBAbstractFragmentActivity) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach: releasing db helper.");
		// The null check keeps releaseHelper from running more often than getHelper did, which
		// would unbalance the manager's count.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without a session, pause and resume do no analytics work.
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

	protected void toastMessageOnUIThread(final String message) {
		// The Handler is bound to the looper of the thread that built this fragment, so the toast
		// runs there whatever thread calls this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The runnable may run after detach, when no context exists.
				if (getContext() != null)
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
