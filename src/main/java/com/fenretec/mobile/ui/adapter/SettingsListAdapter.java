/*
 * Binds profile records from an OrmLite cursor into a ranked list with a follow action. newView
 * inflates a row, caches its child views in a ViewHolder stored as the view's tag, and bindView
 * reads that tag back to fill in the name, distance, rank, skill, photo, club, highlight and
 * stars. Club profiles are looked up through the profile DAO by club id and kept in a per-adapter
 * map, so each found club is queried once. Tapping a row's tick adds that profile's user id to the
 * current Parse user's following list. computeStarSelectionList splits the rating into full and
 * half stars, and displayRating paints them after resetting all five.
 */
package com.fenretec.mobile.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.adapter.AbstractOrmLiteCursorAdapter;
import com.dalnolor.android.utils.common.Utils;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.followingtabs.SettingsActivity3_;
import com.fenretec.mobile.ui.TBAbstractFragment;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsListAdapter extends AbstractOrmLiteCursorAdapter<ProfileDB> {

	private static final String TAG = SettingsListAdapter.class.getSimpleName();
	private final Activity activity;

	/**
	 * Child views of one row, looked up once in newView and kept as the row view's tag so bindView
	 * can reuse them without searching the layout again.
	 */
	public class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public ImageView pictureView;
		public ImageView clubImageView;
		public TextView distance;
		public TextView mottoView;
		public TextView nameView;
		public TextView rank;
		public TextView clubName;
		public int userType;
		public ImageView tick;
		public ImageView star1;
		public ImageView star2;
		public ImageView star3;
		public ImageView star4;
		public ImageView star5;
		public TextView ratingScore;
		/**
		 * Cursor position at the time the row was inflated; a reused row keeps this value, so it
		 * need not match the profile being bound.
		 */
		public int position;
		public String parseUserObjectId;
	}

	private int count;
	private TennisBuddyApplication wingmanApplication;
	private ImageLoader imageLoader;
	
	private int goldCornerShapeDrawableResourceId;
	/**
	 * Maps a club object id to its club profile, filled by bindView after a lookup that finds the
	 * club; ids whose lookup finds nothing are not stored and are queried again on later binds.
	 */
	private Map<String, ProfileDB> clubObjectId2ClubProfileUrl;
	private Typeface tf; 
	private String myUserId;
	private final ProfileDao profileDao;

	private String scoresText;

	/**
	 * The fragment's activity must be a SettingsActivity3_, because it is cast to get the profile
	 * DAO; that activity also supplies the context, the font asset, the skill label and the
	 * application that provides the image loader.
	 */
	public SettingsListAdapter(TBAbstractFragment fragment, Cursor c, PreparedQuery<ProfileDB> preparedQuery, String myUserId) {
		super(fragment.getActivity(), c, preparedQuery);
		this.goldCornerShapeDrawableResourceId = R.drawable.round_corner_shape;
		this.clubObjectId2ClubProfileUrl = new HashMap<String, ProfileDB>();
		activity = fragment.getActivity();
		this.myUserId = myUserId;
		this.profileDao = ((SettingsActivity3_) fragment.getActivity()).getProfileDao();
		this.wingmanApplication = (TennisBuddyApplication) fragment.getActivity().getApplication();
		this.imageLoader = wingmanApplication.getImageLoader();
		this.tf =Typeface.createFromAsset(fragment.getActivity().getAssets(), "font/OpenSans-Regular.ttf");
		this.scoresText=fragment.getActivity().getResources().getString(R.string.skill_level_short);
	}

	@Override
	public void bindView(View view, Context context, ProfileDB userProfile) {
		if (userProfile != null) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final String name = userProfile.getName();
			final String age = String.valueOf(userProfile.getAge());
			final String nameString = name + ", " + age;
			final String blobKey = userProfile.getImageThumbnailURL();
			holder.parseUserObjectId = userProfile.getUserId();
			// Copied into a final local so the click listener keeps this bind's id after the
			// holder is rebound to another profile.
			final String userObjectId = holder.parseUserObjectId;
			holder.tick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(SettingsListAdapter.this.activity, "Followed "+holder.nameView.getText(), Toast.LENGTH_SHORT).show();
					ParseUser currentUser = ParseUser.getCurrentUser();
					// addUnique keeps the following array free of duplicates, so tapping twice
					// adds the id once; the save is not waited for.
					currentUser.addUnique("following", userObjectId);
					currentUser.saveInBackground();
				}
			});
			final String skillLevel=userProfile.getInterest();
			final Double rating = userProfile.getAverageRating();
			// The formatter output with commas replaced by dots, so "1,5" becomes "1.5". Only the
			// miles label uses it.
			final String distanceString = CommonUtilities.getDecimalValueFormatted(userProfile.getDistance()).replace(",", ".");
			// Decided by the locale's display name: "Deutsch" gets the German km label, "United
			// States" the miles label and every other locale km, as the distances are stored.
			String language = context.getResources().getConfiguration().locale.getDisplayName();
			if (language.contains("Deutsch")) {
				holder.distance.setText(CommonUtilities.getDecimalValueFormatted(userProfile.getDistance())+" km entfernt");
			} else if (language.contains("United States")) {
				holder.distance.setText(distanceString+" mi away");
			} else {
				holder.distance.setText(CommonUtilities.getDecimalValueFormatted(userProfile.getDistance())+" km away");
			}
			holder.distance.setTypeface(tf);
			// Stored positions are zero-based: 0 shows as #1 and 4 as #5.
			holder.rank.setText("#"+(userProfile.getPosition()+1));
			holder.rank.setTypeface(tf);

			holder.nameView.setText(nameString);
			holder.nameView.setTypeface(tf);
			holder.ratingScore.setText(this.scoresText+" "+skillLevel);
			holder.ratingScore.setTypeface(tf);
			// With a thumbnail URL the loader draws it with corners rounded at 80 and caches it on
			// disc; otherwise the launcher icon replaces any picture left by an earlier bind.
			if (CommonUtilities.isNotEmpty(blobKey)) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(80))
					.cacheOnDisc()
					.build();
				imageLoader.displayImage(blobKey,holder.pictureView,options);
			}
			else {
				holder.pictureView.setImageResource(R.drawable.icon_launcher_80);
			}
			final String clubObjectId = userProfile.getClubObjectId();
			Log.d(TAG, "bindView: view=" + view + ", holder.position=" + holder.position + ", position=" + count + ", rating=" + rating + ", clubObjectId=" + clubObjectId);
			// The in-memory map is checked first, then the DAO queries the userid column on this
			// thread and the first match is cached; no id, no match or an SQLException all fall
			// back to the no-club layout.
			if (Utils.isNotEmpty(clubObjectId)) {
				if (clubObjectId2ClubProfileUrl.containsKey(clubObjectId)) {
					ProfileDB club = clubObjectId2ClubProfileUrl.get(clubObjectId);
					setClubInfo(holder, userProfile, club);
				}
				else {
					try {
						List<ProfileDB> clubs = profileDao.queryBuilder().where().eq("userid", clubObjectId).query();
						if (Utils.isNotEmpty(clubs)) {
							ProfileDB club = clubs.iterator().next();
							clubObjectId2ClubProfileUrl.put(clubObjectId, club);
							Log.d(TAG, "bindView: view=" + view + ", holder.position=" + holder.position + ", position=" + count + ", club=" + Utils.toStringNullSafe(club));
							setClubInfo(holder, userProfile, club);
						}
						else {
							setClubInfo(holder, userProfile, null);
						}
					}
					catch (SQLException e) {
						if (e != null) {
							Log.e(TAG, "bindView: ERROR fetching club with object id=" + clubObjectId);
						}
						setClubInfo(holder, userProfile, null);
					}
				}
			}
			else {
				setClubInfo(holder, userProfile, null);
			}

			// highlight own entry
			boolean equalsNullSafe = Utils.equalsNullSafe(myUserId, userProfile.getUserId());
			// Both branches set the background, so a reused row drops a gold highlight from an
			// earlier bind.
			if (! equalsNullSafe) {
				view.setBackgroundDrawable(null);
			}
			else {
				view.setBackgroundResource(goldCornerShapeDrawableResourceId);
			}
			
			displayRating(holder, rating);
		}
	}

	/**
	 * @param holder
	 * @param displayRating
	 * @return {code: starSelectionList}
	 */
	private List<View> computeStarSelectionList(ViewHolder holder, Double displayRating, List<View> starHalfselectionList) {
		// The whole part of the rating sets the full stars and the fraction at most one half star,
		// appended to starHalfselectionList. For 2.7, stars 1 and 2 are full and star 3 is half.
		// For 1.3, only star 1 is full. For 0.5, only star 1 is half, and below 0.2 nothing is
		// shown. A null rating adds nothing.
		List<View> starSelectionList = new ArrayList<View>();
		if (displayRating == null) {
			return starSelectionList;
		}
		if (displayRating < 1) {
			if (displayRating >= 0.2) {
				starHalfselectionList.add(holder.star1);
			}
		} else if (displayRating < 2) {
			starSelectionList.add(holder.star1);
			if (displayRating >= 1.5) {
				starHalfselectionList.add(holder.star2);
			}
		} else if (displayRating < 3) {
			starSelectionList.add(holder.star1);
			starSelectionList.add(holder.star2);
			if (displayRating >= 2.5) {
				starHalfselectionList.add(holder.star3);
			}
		} else if (displayRating < 4) {
			starSelectionList.add(holder.star1);
			starSelectionList.add(holder.star2);
			starSelectionList.add(holder.star3);
			if (displayRating >= 3.5) {
				starHalfselectionList.add(holder.star4);
			}
		} else if (displayRating < 5) {
			starSelectionList.add(holder.star1);
			starSelectionList.add(holder.star2);
			starSelectionList.add(holder.star3);
			starSelectionList.add(holder.star4);
			if (displayRating >= 4.5) {
				starHalfselectionList.add(holder.star5);
			}
		} else {
			// From 5 upward, stars 1 to 4 are full and star 5 is added only when the value equals
			// 5 exactly.
			starSelectionList.add(holder.star1);
			starSelectionList.add(holder.star2);
			starSelectionList.add(holder.star3);
			starSelectionList.add(holder.star4);
			if (displayRating == 5) {
				starSelectionList.add(holder.star5);
			}
		}
		return starSelectionList;
	}
	
	/**
	 * All five stars are first reset to transparent, because the holder's stars keep backgrounds
	 * from earlier binds. Then the full stars get the star drawable and the first half entry gets
	 * star_half. The half star is always the one after the last full star, so the two never
	 * overlap.
	 */
	protected void displayRating(ViewHolder holder, Double displayRating) {
		Log.d(TAG, "displayRating: rating=" + displayRating);
		
		List<View> starHalfselectionList = new ArrayList<View>();
		List<View> starSelectionList = computeStarSelectionList(holder,displayRating, starHalfselectionList);
		List<View> starUnselectionList = new ArrayList<View>();
		starUnselectionList.addAll(Arrays.asList(holder.star1, holder.star2, holder.star3, holder.star4, holder.star5));
		unselectStars(starUnselectionList);
		if (null != displayRating) {
			for (View star : starSelectionList) {
				star.setBackgroundResource(R.drawable.star);
			}
		}
		
		if (CommonUtilities.isNotEmpty(starHalfselectionList)) {
			View startHalf = starHalfselectionList.get(0);
			startHalf.setBackgroundResource(R.drawable.star_half);
		}
		starUnselectionList.clear();
		starSelectionList.clear();
	}

	/**
	 * Inflates the star-list row without a parent and tags it with a new ViewHolder; bindView
	 * casts that tag, so it relies on rows made here.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View mView = View.inflate(parent.getContext(), R.layout.list_item_star, null);
		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) mView.findViewById(R.id.name);
		holder.mottoView = (TextView) mView.findViewById(R.id.motto);
		holder.clubImageView = (ImageView) mView.findViewById(R.id.club_icon);
		holder.clubName = (TextView) mView.findViewById(R.id.clubName);
		holder.pictureView = (ImageView) mView.findViewById(R.id.profile_icon);
		holder.tick = (ImageView) mView.findViewById(R.id.tick);
		holder.distance = (TextView) mView.findViewById(R.id.distance);

		holder.rank=(TextView) mView.findViewById(R.id.rank);
		holder.position = cursor.getPosition();
		holder.star1 = (ImageView) mView.findViewById(R.id.star1);
		holder.star2 = (ImageView) mView.findViewById(R.id.star2);
		holder.star3 = (ImageView) mView.findViewById(R.id.star3);
		holder.star4 = (ImageView) mView.findViewById(R.id.star4);
		holder.star5 = (ImageView) mView.findViewById(R.id.star5);
		holder.ratingScore = (TextView) mView.findViewById(R.id.ntrp);
		
		mView.setTag(holder);
		return mView;
	}

	/**
	 * Without a club, the club icon and name are hidden and the motto view shows the profile's
	 * follower count. With a club, its logo URL is loaded, its name is shown and the motto is
	 * hidden. Both branches set all three visibilities so that a reused row matches the current
	 * profile.
	 */
	private void setClubInfo(ViewHolder holder, ProfileDB profile, ProfileDB club) {
		holder.clubName.setTypeface(tf);
		holder.mottoView.setTypeface(tf);
		if (null == club) { // item has not club assigned
			holder.clubImageView.setImageBitmap(null);
			String followers=Utils.toStringForGUINullSafe(profile.getNumberFollowers());
			holder.mottoView.setText(followers);
			holder.mottoView.setVisibility(View.VISIBLE);
			holder.clubName.setVisibility(View.GONE);
			holder.clubImageView.setVisibility(View.GONE);
		} else {
			final String clubBlobKey = club.getClubLogoURL();
			imageLoader.displayImage(clubBlobKey, holder.clubImageView);
			
			String clubName = Utils.toStringForGUINullSafe(club.getName());
			holder.clubName.setText(clubName);
			holder.mottoView.setVisibility(View.GONE);
			holder.clubName.setVisibility(View.VISIBLE);
			holder.clubImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A transparent background clears any full or half star drawn by an earlier bind.
	 */
	private void unselectStars(List<View> starUnselectionList) {
		for (View star : starUnselectionList) {
			star.setBackgroundResource(android.R.color.transparent);
		}
	}

}
