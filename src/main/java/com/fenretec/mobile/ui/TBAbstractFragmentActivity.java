/*
 * Base activity that starts Parse, checks that a user is signed in, and holds state its subclasses
 * share: an ORMLite helper, the current installation and user, an average rating and whether the
 * activity is in front. Subclasses call doParseInitAndGetCurrentUser, which chains three
 * asynchronous ParseManager callbacks and ends in afterViewsAndParseIsReady. That step checks
 * authentication, opens the database helper and caches the user id. Ratings are fetched on a
 * background thread into averageRating and drawn as five star views by displayRating. Other
 * helpers show dialogs, return results to the caller and post work to the UI thread.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.fenretec.mobile.ParseSplashActivity;
import com.fenretec.mobile.ParseSplashActivity_;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ParseManager;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class TBAbstractFragmentActivity extends FragmentActivity {
	private static final String TAG = TBAbstractFragmentActivity.class.getSimpleName();

	@Bean
	protected ParseManager parseManager;
	protected ParseInstallation currentParseInstallation;
	protected ParseUser currentUser;
	protected boolean isActivityInFront;
	private Handler handler = new Handler();
	private LocalyticsSession localyticsSession;

	private DatabaseHelper databaseHelper = null;
	/**
	 * Saved across recreation by AndroidAnnotations; null means no rating, which displayRating
	 * shows as five empty stars.
	 */
	@InstanceState
	protected Double averageRating = 0.0;
	private String myUserId = null;

	@SystemService
	protected InputMethodManager inputMethodManager;

	/**
	 * Builds the dialog by reflection, which needs a public no-argument constructor; if that
	 * fails, the error is printed and no dialog is shown.
	 */
	protected void addFragment(Class<? extends TBAbstractDialogFragment> clz, Bundle args) {
		TBAbstractDialogFragment df = null;
		try {
			df = clz.newInstance();
			df.setArguments(args);
			addFragment(df);
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	protected void addFragment(TBAbstractDialogFragment df) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Every dialog uses the EditBookingDialogFragment tag, so a new one replaces whatever
		// dialog is showing.
		Fragment prev = fm.findFragmentByTag(EditBookingDialogFragment.class.getSimpleName());
		if (prev != null) {
			ft.remove(prev);
		}
		df.show(ft, EditBookingDialogFragment.class.getSimpleName());
	}

	/**
	 * Runs only after both the installation and the user have been fetched, so currentUser is
	 * final here; myUserId stays null when no user exists.
	 */
	protected void afterViewsAndParseIsReady() {
		Log.d(TAG, "afterViewsAndParseIsReady");
		checkWhetherParseUserIsAuthenticated();
		getDBHelper();
		myUserId = currentUser == null ? null : currentUser.getObjectId();
	}

	private void checkWhetherParseUserIsAuthenticated() {
		// The splash activity and subclasses that override ignoreAuthenticatedUserCheck to true
		// are never redirected.
		if (!(this instanceof ParseSplashActivity) && !ignoreAuthenticatedUserCheck()
				&& (currentUser == null || !currentUser.isAuthenticated())) {
			Log.d(TAG, "checkWhetherParseUserIsAuthenticated: user not authenticated. Switching to Login.");
			Intent intent = new Intent(this, ParseSplashActivity_.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing splash activity and removes the
			// activities above it instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finishActivity();
		}
	}

	/**
	 * Returns the stars to fill fully and adds at most one half-filled star to the passed list.
	 * For 3.7, stars one to three are full and star four is half, because 3.7 is below 4 but at
	 * least 3.5. For 0.1, nothing is filled. For 5.2, only four stars are full, since star five
	 * needs exactly 5.
	 */
	private List<View> computeStarSelectionList(List<View> starPartialselectionList) {
		List<View> starSelectionList = new ArrayList<View>();
		if (averageRating == null) {
			starSelectionList = Collections.emptyList();
		} else if (averageRating < 1) {
			if (averageRating >= .2) {
				starPartialselectionList.add(getStar1());
			}
		} else {
			starSelectionList.add(getStar1());
			if (averageRating < 2) {
				if (averageRating >= 1.5) {
					starPartialselectionList.add(getStar2());
				}
			} else {
				starSelectionList.add(getStar2());
				if (averageRating < 3) {
					if (averageRating >= 2.5) {
						starPartialselectionList.add(getStar3());
					}
				} else {
					starSelectionList.add(getStar3());
					if (averageRating < 4) {
						if (averageRating >= 3.5) {
							starPartialselectionList.add(getStar4());
						}
					} else {
						starSelectionList.add(getStar4());
						if (averageRating < 5) {
							if (averageRating >= 4.5) {
								starPartialselectionList.add(getStar5());
							}
						} else if (averageRating == 5) {
							starSelectionList.add(getStar5());
						}
					}
				}
			}
		}
		return starSelectionList;
	}

	/**
	 * Resets all five stars to transparent first, so a lower rating never leaves stars from an
	 * earlier call filled, then paints the full stars and the first half star.
	 */
	protected void displayRating() {
		Log.d(TAG, "displayRating: displayRating averageRating=" + Utils.toStringNullSafe(averageRating));
		List<View> starPartialselectionList = new ArrayList<View>();
		List<View> starSelectionList = computeStarSelectionList(starPartialselectionList);
		List<View> starUnselectionList = new ArrayList<View>();
		starUnselectionList.addAll(Arrays.asList(getStar1(), getStar2(), getStar3(), getStar4(), getStar5()));
		unselectStars(starUnselectionList);
		if (averageRating != null) {
			for (View starView : starSelectionList) {
				Thread.yield();
				starView.setBackgroundResource(R.drawable.star);
			}
		}
		if (CommonUtilities.isNotEmpty(starPartialselectionList)) {
			starPartialselectionList.get(0).setBackgroundResource(R.drawable.star_half);
		}
		starUnselectionList.clear();
		starSelectionList.clear();
	}

	protected void doParseInitAndGetCurrentUser() {
		Log.d(TAG, "afterViewsInSuperClass.");
		// Each ParseManager step starts only from the previous step's callback, so the
		// installation and user are set before afterViewsAndParseIsReady runs.
		parseManager.doInitialize(new ParseManager.ParseInitializeFinishedDelegate() {
			@Override
			public void onParseInitializeFinished() {
				Log.d(TAG, "onParseInitializeFinished.");
				parseManager.getCurrentInstallation(new ParseManager.GetCurrentInstallationFinishedDelegate() {
					@Override
					public void onGetCurrentInstallationFinished(ParseInstallation parseInstallation) {
						Log.d(TAG, "afterViewsInSuperClass: onGetCurrentInstallationFinished.");
						currentParseInstallation = parseInstallation;
						parseManager.getCurrentUser(new ParseManager.GetCurrentUserFinishedDelegate() {
							@Override
							public void onGetCurrentUserFinished(ParseUser parseUser) {
								Log.d(TAG, "afterViewsInSuperClass: onGetCurrentUserFinished.");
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
	 * Runs on the UI thread by AndroidAnnotations, so it may be called from background callbacks.
	 */
	@UiThread
	protected void finishActivity() {
		finish();
		CommonUtilities.doActivityTransitionBackwards(this);
	}

	protected Context getContext() {
		return this;
	}

	public ParseInstallation getCurrentParseInstallation() {
		return currentParseInstallation;
	}

	public ParseUser getCurrentUser() {
		return currentUser;
	}

	protected DatabaseHelper getDBHelper() {
		Log.d(TAG, "getDBHelper:");
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getMyUserId() {
		return myUserId;
	}

	/**
	 * Runs on a background thread by AndroidAnnotations, and the callback is invoked on that same
	 * thread, so it must post any view work, such as displayRating, to the UI thread.
	 */
	@Background
	public void getRatingInBackgroundAndSetAverageRating(ParseUser parseUser, FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
		Log.d(TAG, "getRatingInBackgroundAndSetAverageRating: user=" + Utils.toStringNullSafe(parseUser));
		averageRating = ServerUtilities.getAverageRating(parseUser);
		if (fetchedRatingsFinishedCallback != null) {
			fetchedRatingsFinishedCallback.onFetchedRatingsFinished(parseUser, averageRating);
		}
	}

	/**
	 * These return null in this class; displayRating and computeStarSelectionList take all their
	 * star views from these five getters.
	 */
	public ImageView getStar1() {
		return null;
	}

	public ImageView getStar2() {
		return null;
	}

	public ImageView getStar3() {
		return null;
	}

	public ImageView getStar4() {
		return null;
	}

	public ImageView getStar5() {
		return null;
	}

	public TennisBuddyApplication getTennisBuddyApplication() {
		return (TennisBuddyApplication) getApplication();
	}

	protected void hideSoftInputFromWindow(int flags) {
		// Without a focused view there is no window token to hide the keyboard from.
		if (getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), flags);
		}
	}

	/**
	 * Subclasses return true to stay open when no authenticated user exists.
	 */
	protected boolean ignoreAuthenticatedUserCheck() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy: releasing db helper.");
		// Releases only a helper this activity acquired, keeping the OpenHelperManager count
		// balanced.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityInFront = false;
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

	protected void postOnNewThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	protected void postOnUIThread(Runnable runnable) {
		handler.post(runnable);
	}

	@UiThread
	protected void returnWithResultFromActivity(String result) {
		// The value goes back to the caller on this activity's own intent.
		getIntent().putExtra("identifier", result);
		setResult(Activity.RESULT_OK, getIntent());
		finishActivity();
		CommonUtilities.doActivityTransitionBackwards(this);
	}

	@UiThread
	protected void returnWithResultFromActivity(String resultKey, String wrapperJsonStr) {
		Intent data = getIntent();
		data.putExtra(resultKey, wrapperJsonStr);
		if (this.getParent() == null) {
			setResult(Activity.RESULT_OK, data);
		} else {
			this.getParent().setResult(Activity.RESULT_OK, data);
		}
		finishActivity();
		CommonUtilities.doActivityTransitionBackwards(this);
	}

	@Deprecated
	@UiThread
	protected void switchToMainActivity() {
		Intent intent = new Intent(this, MainActivity_.class);
		// Needs a non-null currentUser, so it can only run after Parse setup has found a user.
		intent.putExtra("identifier", currentUser.getObjectId());
		startActivity(intent);
		finishActivity();
	}

	public void tagLocalytics(String event) {
		if (localyticsSession != null) {
			localyticsSession.tagEvent(event);
		}
	}

	protected void toastMessageOnUIThread(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TBAbstractFragmentActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void unselectStars(List<View> starUnselectionList) {
		for (View view : starUnselectionList) {
			view.setBackgroundResource(android.R.color.transparent);
		}
	}

	protected void updateProfileInDB(ProfileDB myProfile) {
		ProfileDao profileDao = getDBHelper().getProfileDao();
		// Writes without a change notification and then sends one notification for the profiles
		// URI, so observers refresh once.
		profileDao.createOrUpdateWithoutNotifyChange(myProfile);
		profileDao.notifyChange(this, ProfileDao.URI_PROFILES);
	}

	/**
	 * Receives the user and the rating just fetched for them, which may be null, on the background
	 * thread.
	 */
	public interface FetchedRatingsFinishedDelegate {
		void onFetchedRatingsFinished(ParseUser parseUser, Double calculatedRating);
	}
}
