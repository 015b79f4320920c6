/*
 * Shows a list of locally stored profiles whose userType is 7, ordered by rating and then
 * distance, and opens the matching profile screen when a row is tapped. Once the views are bound,
 * setupDB creates the DAO and the prepared query. Loader 67 runs that query, and onLoadFinished
 * hands each resulting cursor to the SettingsListAdapter. getInstance and onCreate share the
 * static singleton. The loader is destroyed along with the view, so the next view setup starts a
 * new one.
 */
package com.fenretec.mobile.followingtabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.ui.ClubProfileActivity_;
import com.fenretec.mobile.ui.ProfileActivity_;
import com.fenretec.mobile.ui.TBAbstractFragment;
import com.fenretec.mobile.ui.adapter.SettingsListAdapter;
import com.fenretec.mobile.util.CommonUtilities;

import java.sql.SQLException;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_wingmen)
public class FollowersFragment extends TBAbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Holds the latest instance. getInstance fills it only when it is empty, and onCreate
	 * overwrites it with whichever instance the framework actually creates.
	 */
	private static FollowersFragment singleton = null;

	/**
	 * Creates the generated FollowersFragment_ subclass on the first call, so the
	 * annotation-driven view binding and bean injection run. Later calls return the same object
	 * until onCreate replaces it.
	 */
	public static FollowersFragment getInstance() {
		final String DBG_TAG = "getInstance:";
		Log.d(TAG, DBG_TAG);

		if (singleton == null) {
			singleton = new FollowersFragment_();
		}
		return singleton;
	}

	private static final String TAG = FollowersFragment.class.getSimpleName();
	
	// content views
	private ListView wingmenList;
	private ImageView inviteButton;
	private TextView inviteText;

	// map source for the main view
	private SettingsListAdapter adapter;

	private ProfileDao profileDao;
	
	private Map<String, String> selectedFilter;
	private ImageView editFilterButton;
	private TextView filterTextView;
	
	@Bean
	protected FilterData filterData;
	
	/**
	 * Built by setupDB and shared by the loader and the adapter. It stays null when query
	 * preparation throws.
	 */
	private PreparedQuery<ProfileDB> preparedQuery = null;
	
	@AfterViews
	protected void afterViews() {
		Log.d(TAG, "afterViews");
		
		// Must come before initLoader, because onCreateLoader reads profileDao and preparedQuery.
		// A loader created earlier would receive nulls.
		setupDB();
		
		// Initialize the Loader with id '67' and callbacks 'this'.
		getLoaderManager().initLoader(67, null, this);
		
		wingmenList = (ListView) findViewById(R.id.wingmen_list);
		
		// setup scrolling
		boolean pauseOnScroll = true;
		boolean pauseOnFling = true;
		// Pauses the image loader while the list is scrolled or flung, so row pictures load only
		// once the list settles.
		PauseOnScrollListener listener = new PauseOnScrollListener(getWingmanApplication().getImageLoader(), pauseOnScroll,
				pauseOnFling);
		wingmenList.setOnScrollListener(listener);
		
		// If building the adapter throws, for example because getCurrentUser returns null, neither
		// the adapter nor the click listener is set and the list stays empty. The failure is only
		// tagged and logged.
		try {
			adapter = new SettingsListAdapter(this, null, preparedQuery, activity.getCurrentUser().getObjectId());
			wingmenList.setAdapter(adapter);
			wingmenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tagLocalytics("buddy_list_clicked");
					// start up profile page
					SettingsListAdapter.ViewHolder holder = (SettingsListAdapter.ViewHolder) view.getTag();
					String userId = holder.parseUserObjectId;
					int userType = holder.userType;
		
					Intent profile = null;
					// Types 1 and 2 open the club profile. Every other type opens the player
					// profile with action 11, changed to action 1 when the tapped id equals the
					// signed-in user's id, so tapping your own row gives action 1.
					switch (userType) {
					case 1:
						profile = new Intent(getActivity(), ClubProfileActivity_.class);
						profile.putExtra("identifier", userId);
						break;
					case 2:
						profile = new Intent(getActivity(), ClubProfileActivity_.class);
						profile.putExtra("identifier", userId);
						break;
					default:
						profile = new Intent(getActivity(), ProfileActivity_.class);
						profile.putExtra("action", 11);
																						
						String myUserId = activity.getCurrentUser().getObjectId();
						if (Utils.equalsNullSafe(userId, myUserId)) {
							profile.putExtra("action", 1);
						}
						break;
					}
					Log.v(TAG, "****************** clicked on position: " + position + ", userId=" + userId);
					// Set for every branch. The club branches, which already wrote it, get the
					// same value again.
					profile.putExtra("identifier", userId);
					
					startActivity(profile);
					
					CommonUtilities.doActivityTransitionForward(activity);
				}
			});
		} catch (Exception e) {
			tagLocalytics("Weird fragment exception!");
			Log.e(TAG, "****************** Fragment exception!");
		}

		filterTextView = (TextView) findViewById(R.id.filter_text);
		// Both the filter text and the edit button in the shared layout are hidden, so this list
		// shows no filter controls.
		filterTextView.setVisibility(View.GONE);
		
		editFilterButton = (ImageView) findViewById(R.id.edit_filter);
		editFilterButton.setVisibility(View.GONE);
		
	}
	
	public ImageView getInviteButton() {
		return inviteButton;
	}

	public TextView getInviteText() {
		return inviteText;
	}
	
	public ProfileDao getProfileDao() {
		return profileDao;
	}

	public ListView getWingmenList() {
		return wingmenList;
	}
	
	/**
	 * Base callback that does nothing on success or cancel and prints the stack trace on error.
	 * Subclasses override only what they need.
	 */
	public abstract class BaseDialogListener implements FacebookCallback<LoginResult> {

		@Override
		public void onSuccess(LoginResult values) {
		}
		
		@Override
		public void onError(FacebookException e) {
			e.printStackTrace();
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * A simple listener that toasts the outcome of an app request or the
	 * error if any.
	 */
	public class AppRequestsListener extends BaseDialogListener {

		@Override
		public void onCancel() {
			Toast toast = Toast.makeText(getActivity(), "App request cancelled", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onSuccess(LoginResult values) {
			Toast toast = Toast.makeText(getActivity(), "App request sent", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onError(FacebookException error) {
			Toast.makeText(getActivity(), "Facebook Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
	}

	/**
	 * Only id 55 builds a dialog: a cancelable invite prompt whose two buttons each record their
	 * own analytics tag. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alert = null;
		switch (id) {
		case 55:
			String dialogMsg = "Do you have friends who play tennis and would like our app?";
			builder.setMessage(dialogMsg)
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							tagLocalytics("No friends");
						}
					})
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							tagLocalytics("Invite friends");
							Bundle requestParams = new Bundle();
							requestParams.putString("message", "Friends who are tennis players");
						}
					});
			alert = builder.create();
			break;
		}
		return alert;
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "onCreateLoader: ");
		return new OrmLiteCursorLoader<ProfileDB>(getActivity(), profileDao, preparedQuery, ProfileDao.URI_PROFILES);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		// initLoader reconnects to an existing loader with the same id, so removing loader 67 here
		// makes the next afterViews build a new one from its freshly prepared query.
		getLoaderManager().destroyLoader(67);
		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try {
			// Clears the adapter's cursor once the loader's data is no longer valid. Any exception
			// is swallowed, since the adapter is still null when its setup in afterViews failed.
			adapter.swapCursor(null);
		} catch (Exception e) {
			// ignore..
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is not swapped in; a load that returns none empties the list. Results
		// arriving before the adapter exists are dropped.
		if (adapter != null && cursor != null) {
			Log.v(TAG, "onLoadFinished(): cursor.getCount()=" + cursor.getCount());
			adapter.swapCursor(cursor);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	
	/**
	 * Sets a bitmap (which has been fetched) to the right ImageView, if it is actually visible.
	 * 
	 * @param position
	 * @param image
	 */
	public void setBitmap(int position, Bitmap image) {
		// determine item view
		View itemView = wingmenList.getChildAt(position - wingmenList.getFirstVisiblePosition());
		// Adapter positions are turned into child indexes by subtracting the first visible
		// position: position 12 with row 10 at the top gives child 2. For a row off screen the
		// index falls outside the children, getChildAt returns null, and the bitmap is dropped.
		if (itemView != null) {
			// profile pic in first row
			ImageView pictureView = (ImageView) itemView.findViewById(R.id.profile_icon);
			pictureView.setImageBitmap(image);
		}
	}
	
	private void setupDB() {
		// setup data source
		profileDao = getDBHelper().getProfileDao();
		
		// build prepared query
		try {
        	SharedPreferences settings = getActivity().getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE);
			settings.getString("userType", "");
			// Selects profiles with userType 7, highest rating first and, among equal ratings,
			// nearest first. Rating/distance pairs (5,2), (5,1), (4,0) come out as (5,1), (5,2),
			// (4,0).
			preparedQuery = profileDao.queryBuilder()
					.orderByRaw("rating DESC, distance ASC")
					.where()
					.eq("userType", 7)
					.prepare();		
		} catch (SQLException e) {
			// On failure preparedQuery keeps its previous value, null on a fresh instance, and the
			// loader and adapter are handed that value.
			e.printStackTrace();
		}
	}
	
}
