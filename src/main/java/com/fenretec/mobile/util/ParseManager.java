/*
 * Sets up Parse on a background thread at most once per process, then hands the callers' delegates
 * back on the UI thread. Delegates wait in a concurrent queue. Each initialisation call drains
 * whatever is queued, so one call's drain may run a delegate queued by another. Each delegate is
 * polled, and so run, just once. The installation and the current user are fetched in the
 * background and delivered on the UI thread the same way.
 */
package com.fenretec.mobile.util;

import android.content.Context;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.data.TBParseConversation;
import com.fenretec.mobile.data.TBParseMessage;
import com.fenretec.mobile.data.TBParseUserRating;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Initialises Parse once per process with the server settings, and hands the installation and the
 * current user to the screens. Each delegate is called once, on the UI thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ParseManager {
	private static final String TAG = ParseManager.class.getSimpleName();

	@RootContext
	protected Context context;

	private final Queue<ParseInitializeFinishedDelegate> initializeDelegates = new ConcurrentLinkedQueue<ParseInitializeFinishedDelegate>();
	private boolean initialized = false;

	@Background
	public void doInitialize(ParseInitializeFinishedDelegate parseInitializeFinishedDelegate) {
		// A null delegate only skips the callback; the initialisation still happens.
		if (parseInitializeFinishedDelegate != null) {
			initializeDelegates.add(parseInitializeFinishedDelegate);
		}
		// The lock makes a second caller wait until the first has finished Parse.initialize. It
		// therefore never sees initialized as true before setup completes, and initialize never
		// runs twice.
		synchronized (this) {
			if (!initialized) {
				// Subclasses must be registered before Parse is initialised.
				ParseObject.registerSubclass(TBParseAverageRating.class);
				ParseObject.registerSubclass(TBParseConversation.class);
				ParseObject.registerSubclass(TBParseMessage.class);
				ParseObject.registerSubclass(TBParseUserRating.class);
				Parse.initialize(new Parse.Configuration.Builder(context)
						.applicationId(context.getString(R.string.parse_application_id))
						.clientKey(context.getString(R.string.parse_client_key))
						.server(context.getString(R.string.parse_server_url))
						.build());
				initialized = true;
				Log.d(TAG, "doInitialize: Parse initialised");
			}
		}
		// This runs even when Parse was already set up, so a late caller's delegate still gets
		// answered.
		doInitializeFinishedOnUIThread();
	}

	@UiThread
	protected void doInitializeFinishedOnUIThread() {
		ParseInitializeFinishedDelegate delegate;
		// Polls until the queue is empty, so delegates added during the drain also run here.
		while ((delegate = initializeDelegates.poll()) != null) {
			delegate.onParseInitializeFinished();
		}
	}

	@Background
	public void getCurrentInstallation(GetCurrentInstallationFinishedDelegate currentInstallationFinishedDelegate) {
		getCurrentInstallationFinishedOnUIThread(currentInstallationFinishedDelegate, ParseInstallation.getCurrentInstallation());
	}

	@UiThread
	protected void getCurrentInstallationFinishedOnUIThread(GetCurrentInstallationFinishedDelegate currentInstallationFinishedDelegate,
			ParseInstallation currentInstallation) {
		// Called directly, so the delegate must not be null.
		currentInstallationFinishedDelegate.onGetCurrentInstallationFinished(currentInstallation);
	}

	@Background
	public void getCurrentUser(GetCurrentUserFinishedDelegate getCurrentUserFinishedDelegate) {
		// ParseUser.getCurrentUser gives null when no one is signed in, and that null goes to the
		// delegate.
		getCurrentUserFinishedOnUIThread(getCurrentUserFinishedDelegate, ParseUser.getCurrentUser());
	}

	@UiThread
	protected void getCurrentUserFinishedOnUIThread(GetCurrentUserFinishedDelegate getCurrentUserFinishedDelegate, ParseUser currentUser) {
		getCurrentUserFinishedDelegate.onGetCurrentUserFinished(currentUser);
	}

	public interface ParseInitializeFinishedDelegate {
		void onParseInitializeFinished();
	}

	public interface GetCurrentInstallationFinishedDelegate {
		void onGetCurrentInstallationFinished(ParseInstallation parseInstallation);
	}

	public interface GetCurrentUserFinishedDelegate {
		void onGetCurrentUserFinished(ParseUser parseUser);
	}
}
