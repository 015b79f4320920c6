/*
 * Shows a list of profiles read from the local database through a cursor loader, with a filter
 * summary above it and a button that opens the filter dialog. afterViews first builds the DAO and
 * prepared query in setupDB, then wires the list adapter and the row click handling.
 * onActivityCreated starts the loader; its cursor goes to the adapter in onLoadFinished and is
 * released in onLoaderReset and onDestroyView. updateFilterTextOnGUI turns the selected filter map
 * into HTML lines and keeps the map for the next view setup. A static field holds the latest
 * instance, which getInstance returns or creates.
 */
package com.fenretec.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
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
import com.fenretec.mobile.ui.adapter.TBFragmentWingmenListAdapter;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.rangeseekbar.RangeSeekBar;

import java.sql.SQLException;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment(R.layout.fragment_wingmen)
public class TBFragment extends TBAbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TBFragment.class.getSimpleName();
    private TBFragmentWingmenListAdapter adapter;
    private PreparedQuery<ProfileDB> preparedQuery = null;
	private ProfileDao profileDao;
    private Map<String, String> selectedFilter;
    private ImageView editFilterButton;
    private ListView wingmenList;
    private TextView filterTextView;
    /**
     * Replaced by each onCreate, so getInstance returns the most recently created fragment, not
     * necessarily one that is attached.
     */
    private static TBFragment singleton = null;
    private Typeface tf;
    
    @Bean
    protected FilterData filterData;

    /**
     * Lazily creates the generated subclass when no instance exists yet; later onCreate calls
     * overwrite the stored one.
     */
    public static TBFragment getInstance() {
        Log.d(TAG, "getInstance:");
        if (singleton==null)
        	singleton = new TBFragment_();
        return singleton;
    }

    @AfterViews
    protected void afterViews() {
		Log.d(TAG, "afterViews");
		// Must come first: the adapter below and onCreateLoader both use the DAO and prepared
		// query that setupDB fills.
		setupDB();
		editFilterButton = (ImageView) findViewById(R.id.edit_filter);
		editFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showEditFilterDialog("nearby");
			}
		});
        
        wingmenList = (ListView)findViewById(R.id.wingmen_list);
        // Pauses image loading while the list is scrolled or flung (both flags true) and resumes
        // it when scrolling stops.
        wingmenList.setOnScrollListener(new PauseOnScrollListener(getWingmanApplication().getImageLoader(), true, true));
        
		// Any failure while building the adapter or its click listener is logged and tagged, and
		// the fragment continues without a working list.
		try {
			adapter = new TBFragmentWingmenListAdapter(this, null, preparedQuery, activity.getCurrentUser().getObjectId());
			wingmenList.setAdapter(adapter);
			
			wingmenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Each row view carries a holder from the adapter; its user id and type
						// decide which screen opens.
						TBFragmentWingmenListAdapter.ViewHolder holder = (TBFragmentWingmenListAdapter.ViewHolder)view.getTag(); 
			            String userId = holder.parseUserObjectId;
						Intent intent;
						
			            // Types 1 and 2 open the club profile; every other type opens a person
			            // profile with action 11, or action 1 when the tapped id equals the
			            // current user's id.
			            switch (holder.userType){
			            	case 1: {
			            		intent = new Intent(getActivity(), ClubProfileActivity_.class);
				                intent.putExtra("identifier", userId);
			            		break;
			            	}
			            	case 2: {
			            		intent = new Intent(getActivity(), ClubProfileActivity_.class);
				                intent.putExtra("identifier", userId);
			            		break;
			            	}
			            	default: {
			                    intent = new Intent(getActivity(), ProfileActivity_.class);
			                    intent.putExtra("action", 11);
			                    String myUserId = activity.getCurrentUser().getObjectId();
			        			if (Utils.equalsNullSafe(userId, myUserId)) {
									intent.putExtra("action", 1);
						        }
			            		break;
			            	}
			            }
						Log.v(TAG, "****************** clicked on position: " + position + ", userId=" + userId);
			            // Set after every branch, so the target screen always receives the tapped
			            // user's id.
			            intent.putExtra("identifier", userId);
                    	startActivity(intent);
                        CommonUtilities.doActivityTransitionForward(activity);
					}
				});
        	} catch (Exception e) {
      		  tagLocalytics("Weird fragment exception!");
    	      Log.e(TAG, "****************** Fragment exception!");
        	}
        filterTextView = (TextView)findViewById(R.id.filter_text);
        filterTextView.setTypeface(tf);
        // Passing -1 omits the hits line; a filter kept from an earlier call is shown again after
        // the view is recreated.
        updateFilterTextOnGUI(selectedFilter, -1);
    }
	
	// Accessors
	public ProfileDao getProfileDao() {
		return profileDao;
	}
	
	public ListView getWingmenList() {
		return wingmenList;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same loader id is destroyed in onDestroyView; the loader's cursor arrives in
        // onLoadFinished.
        getLoaderManager().initLoader(0x43, null, this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		singleton = this;
	}

	/**
	 * Only id 55 builds a dialog, a yes/no prompt whose buttons tag the choice; any other id
	 * returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog;
	    switch (id) {
		    case 55: {
			    builder
			    	.setMessage("Do you have friends who play tennis and would like our app?")
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									tagLocalytics("No friends");
								}
							})
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									tagLocalytics("Invite friends");
									Bundle params = new Bundle();
									params.putString("message", "Friends who are tennis players");
								}
							});
			    dialog = builder.create();
	        break;
		    }
		   	default: {
		   		dialog = null;
		   		break;
		   	}
		}
	    return dialog;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int userId, Bundle bundle) {
        Log.d(TAG, "onCreateLoader: ");
		// Runs the prepared query from setupDB against the profile DAO; the int parameter is the
		// loader id, despite its name.
		return new OrmLiteCursorLoader<ProfileDB>(getActivity(), profileDao, preparedQuery, ProfileDao.URI_PROFILES);
	}

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Stops the loader started in onActivityCreated so no further cursor is delivered after
        // the list view is gone.
        getLoaderManager().destroyLoader(0x43);
        super.onDestroyView();
    }

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		try {
			// Drops the adapter's cursor when the loader resets; any exception, such as when the
			// adapter was never built, is discarded.
			adapter.swapCursor(null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored; a query with zero rows empties the list.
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
    
    public void setBitmap(int position, Bitmap image) {
        // position is the index of the bitmap
        // image is the rescaled bitmap for it. 
        // now find if this is visible
        View itemView = wingmenList.getChildAt(position - wingmenList.getFirstVisiblePosition());
        if(itemView != null) {
            ImageView pictureView = (ImageView) itemView.findViewById(R.id.profile_icon);
            pictureView.setImageBitmap(image);
        }
    }

	private void setupDB() {
        profileDao = getDBHelper().getProfileDao();
        try {
        	// Reads the stored user type; the empty default means a user without a stored value
        	// gets the non-club query.
        	String userType = getActivity().getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE).getString("userType", "");
        	if (!userType.equals("Club")) {
    			// Non-club users see profiles ordered by rating, highest first, then by nearest
    			// distance, excluding user types 1, 5, 6 and 7; club users only exclude type 5.
    			preparedQuery = profileDao.queryBuilder()
    				.orderByRaw("rating DESC, distance ASC")
    				.where()
    				.ne("userType", 1)
    				.and()
    				.ne("userType", 6)
    				.and()
    				.ne("userType", 7)
    				.and()
    				.ne("userType", 5)
                    .prepare();
        	} else {
    			preparedQuery = profileDao.queryBuilder()
					.orderByRaw("rating DESC, distance ASC")
					.where()
					.ne("userType", 5).prepare();
        	}
		} catch (SQLException e) {
			// On failure preparedQuery keeps its previous value, which is null on first setup.
			e.printStackTrace();
		}
	}

	@UiThread
	public void updateFilterTextOnGUI(Map<String, String> selectedFilter, int numberResult) {
        Log.d(TAG, "updateFilterTextOnGUI: fragment is added: " + this.isAdded() + ", selected filters: " + (Utils.isNotEmpty(selectedFilter) ? selectedFilter.toString() : ""));
        // Returns before storing the map when the view is not yet bound or the fragment is
        // detached, so such a call leaves the kept filter unchanged.
        if (filterTextView == null || !this.isAdded()) return;
        this.selectedFilter = selectedFilter;
        // An empty or null map leaves the current text as it is. Each present key adds one line
        // prefixed with <br>, because Html.fromHtml renders the result.
        if (this.isAdded() && Utils.isNotEmpty(selectedFilter)) {
            StringBuilder sb = new StringBuilder();
            if (numberResult >= 0) {
            	sb.append("<br>").append(getResources().getString(R.string.hits)).append(" ").append(numberResult); 
            }
            String s = selectedFilter.get("skill_level_min");
    		if (Utils.isNotEmpty(s)) {
                sb.append("<br>").append(getResources().getString(R.string.filter_skill_level))
                	.append(" ").append(Double.parseDouble(s) - Double.parseDouble(s) % 0.5);
    		}
    		s = selectedFilter.get("club");
    		if (Utils.isNotEmpty(s)) {
                sb.append("<br>").append(getResources().getString(R.string.display_best_buddy_in_club))
        			.append(" ").append(filterData.getObjectId2clubNameForGUI().get(s));
    		}
    		s = selectedFilter.get("Gender: ");
    		if (Utils.isNotEmpty(s)) {
                sb.append("<br>").append(getResources().getString(R.string.gender))
            	.append(" ").append(filterData.getPos2GenderFilterTextForGUI().get(Integer.valueOf(s)));
    		}
    		s = selectedFilter.get("distance");
    		if (Utils.isNotEmpty(s)) {
    			// The stored seek bar value is converted to a displayable distance by
    			// RangeSeekBar.
    			sb.append("<br>").append(getResources().getString(R.string.filter_distance)).append(" ").append(RangeSeekBar.getDistanceFromSeekBar(s));
    		}
    		// The typeface is also kept in tf, which afterViews applies when the view is rebuilt.
    		tf = Typeface.createFromAsset(getActivity().getAssets(),"font/JosefinSans-Regular.ttf");
    		filterTextView.setTypeface(tf);
            filterTextView.setText(Html.fromHtml(sb.toString()));
        }
	}

	/**
	 * Base Facebook login callback: success and cancel do nothing and errors print their stack
	 * trace; subclasses override what they need.
	 */
	public abstract class BaseDialogListener implements FacebookCallback<LoginResult> {

		@Override
		public void onSuccess(LoginResult loginResult) {
		}

		@Override
		public void onError(FacebookException error) {
			error.printStackTrace();
		}

		@Override
		public void onCancel() {
		}
		
	}
	
	/**
	 * Overrides all three callbacks to report the outcome with a short toast.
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
			Toast toast;
			toast = Toast.makeText(getActivity(), "Facebook Error: " + error.getMessage(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
