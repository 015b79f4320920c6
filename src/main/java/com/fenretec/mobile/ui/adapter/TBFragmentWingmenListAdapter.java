/*
 * Fills rows of a nearby-players list from an OrmLite profile cursor. newView inflates a row,
 * caches its child views in a ViewHolder tag and sets the font once. bindView refills that holder
 * for each profile with a 55 dp photo, name and age, distance, skill text, club or preferred text,
 * own-entry highlight and stars. Clubs are fetched by club id through the parent fragment's
 * profile DAO and memoized per adapter. computeStarSelectionList turns ratings into full and half
 * stars, which displayRating paints after every star is reset.
 */
package com.fenretec.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolor.android.utils.adapter.AbstractOrmLiteCursorAdapter;
import com.dalnolor.android.utils.common.Utils;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.ui.TBFragment;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBFragmentWingmenListAdapter extends AbstractOrmLiteCursorAdapter<ProfileDB> {

	private static final String TAG = TBFragmentWingmenListAdapter.class.getSimpleName();

	/**
	 * Child views of one row, found once in newView and kept as the view's tag; bindView also
	 * records the profile's user id and user type on it each time.
	 */
	public class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public ImageView pictureView;
		public ImageView clubImageView;
		public TextView distance;
		public TextView mottoView;
		public TextView nameView;
		public TextView clubName;
		public int userType;
		public ImageView star1;
		public ImageView star2;
		public ImageView star3;
		public ImageView star4;
		public ImageView star5;
		public TextView ratingScore;
		public String parseUserObjectId;
	}

	private int count;
	private TennisBuddyApplication wingmanApplication;
	private ImageLoader imageLoader;
	
	private int goldCornerShapeDrawableResourceId;
	/**
	 * Maps a club id to its club profile, filled only when a lookup finds a club; empty results
	 * are not stored and are queried again on later binds.
	 */
	private Map<String, ProfileDB> clubObjectId2ClubProfileUrl;
	private Typeface tf; 
	private String myUserId;
	private final TBFragment parentFragment;
	private final ProfileDao profileDao;
	private String scoresText;

	/**
	 * The fragment supplies the profile DAO and resources; its activity supplies the base-class
	 * context, the font asset, the skill label and the application that provides the image loader.
	 */
	public TBFragmentWingmenListAdapter(TBFragment parentfragment, Cursor c, PreparedQuery<ProfileDB> preparedQuery, String myUserId) {
		super(parentfragment.getActivity(), c, preparedQuery);
		this.parentFragment = parentfragment;
		this.goldCornerShapeDrawableResourceId = R.drawable.round_corner_shape;
		this.clubObjectId2ClubProfileUrl = new HashMap<String, ProfileDB>();
		this.myUserId = myUserId;
		this.profileDao = parentfragment.getProfileDao();
		this.wingmanApplication = (TennisBuddyApplication) parentfragment.getActivity().getApplication();
		this.imageLoader = wingmanApplication.getImageLoader();
		// The asset font is wrapped with Typeface.create in the NORMAL style and used for every
		// text view in the row.
		this.tf =Typeface.create(Typeface.createFromAsset(parentfragment.getActivity().getAssets(), "font/JosefinSans-Regular.ttf"), Typeface.NORMAL);
		this.scoresText=parentfragment.getActivity().getResources().getString(R.string.skill_level_short);
	}

	@Override
	public void bindView(View view, Context context, ProfileDB userProfile) {
		Resources r = parentFragment.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float density = metrics.density;
		if (userProfile != null) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			View profile_icon = view.findViewById(R.id.profile_icon);
			profile_icon.getWidth();
			// The photo is resized to 55 dp in pixels on every bind: at density 2.0 that is 110 px
			// per side, and at 1.5 it is 82 after truncating 82.5.
			int size= (int) (55*density);
			holder.pictureView.getLayoutParams().width=size;
			holder.pictureView.getLayoutParams().height=size;
			final String name = userProfile.getName();
			final String age = String.valueOf(userProfile.getAge());
			final String nameString = name + ", " + age;
			final String blobKey = userProfile.getImageThumbnailURL();
			holder.parseUserObjectId = userProfile.getUserId();
			holder.userType = userProfile.getUserType();
			final String skillLevel=userProfile.getInterest();
			final Double rating = userProfile.getAverageRating();
			final String distanceString = CommonUtilities.getDecimalValueFormatted(userProfile.getDistance()).replace(",", ".");
			// Matched against the locale's display name: text containing "Deutsch" gets the German
			// km label, text containing "United States" gets the miles label, and all others get
			// km. Only the miles label uses the comma-to-dot copy, so a formatted 1,5 shows as 1.5
			// mi.
			String language = context.getResources().getConfiguration().locale.getDisplayName();
			
			if (language.contains("Deutsch") ) {
				holder.distance.setText(CommonUtilities.getDecimalValueFormatted(userProfile.getDistance())+" km entf.");
			} else if (language.contains("United States") ){
				holder.distance.setText(distanceString+" mi away");
			}else {
				holder.distance.setText(CommonUtilities.getDecimalValueFormatted(userProfile.getDistance())+" km away");
			}
			
			holder.distance.setTypeface(tf);
			holder.nameView.setText(nameString);
			holder.nameView.setTypeface(tf);
			holder.ratingScore.setText(this.scoresText+" "+skillLevel);
			holder.ratingScore.setTypeface(tf);
			// No display options are passed, so the loader's defaults apply; without a URL, the
			// launcher icon replaces any picture from an earlier bind.
			if (CommonUtilities.isNotEmpty(blobKey)) {
				imageLoader.displayImage(blobKey,holder.pictureView);
			}
			else {
				holder.pictureView.setImageResource(R.drawable.icon_launcher_80);
			}
			final String clubObjectId = userProfile.getClubObjectId();
			Log.d(TAG, "bindView: view=" + view + ", holder.position=" + ", position=" + count + ", rating=" + rating + ", clubObjectId=" + clubObjectId);
			// A club id found in the map is reused; otherwise the DAO queries the userid column on
			// this thread and caches the first match. No id, no match or an SQLException all lead
			// to the no-club layout.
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
							Log.d(TAG, "bindView: view=" + view + ", position=" + count + ", club=" + Utils.toStringNullSafe(club));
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
			// Setting the background in both cases keeps a reused row from carrying another
			// profile's gold highlight.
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
		// The whole part of the rating picks the full stars and the fraction picks the single half
		// star. 3.6 gives stars 1 to 3 full and star 4 half, 3.2 gives three full stars only, and
		// 0.4 gives star 1 half. Below 0.2 nothing is shown, and null adds nothing.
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
			// From 5 upward, stars 1 to 4 are full and star 5 is added only for exactly 5.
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
	 * The order is clear, fill, then half: the half star must be drawn after the reset or it would
	 * be wiped, and it falls on the star after the last full one.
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
	 * Fonts on the name, motto, club name and skill views are set once here; bindView and
	 * setClubInfo set them again on each bind.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View mView = View.inflate(parent.getContext(), R.layout.list_item_nearby, null);
		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) mView.findViewById(R.id.name);
		holder.nameView.setTypeface(tf);
		holder.mottoView = (TextView) mView.findViewById(R.id.motto);
		holder.mottoView.setTypeface(tf);
		holder.clubImageView = (ImageView) mView.findViewById(R.id.club_icon);
		holder.clubName = (TextView) mView.findViewById(R.id.clubName);
		holder.clubName.setTypeface(tf);
		holder.pictureView = (ImageView) mView.findViewById(R.id.profile_icon);
		holder.distance = (TextView) mView.findViewById(R.id.distance);
		holder.star1 = (ImageView) mView.findViewById(R.id.star1);
		holder.star2 = (ImageView) mView.findViewById(R.id.star2);
		holder.star3 = (ImageView) mView.findViewById(R.id.star3);
		holder.star4 = (ImageView) mView.findViewById(R.id.star4);
		holder.star5 = (ImageView) mView.findViewById(R.id.star5);
		holder.ratingScore = (TextView) mView.findViewById(R.id.ntrp);
		holder.ratingScore.setTypeface(tf);
		mView.setTag(holder);
		return mView;
	}

	/**
	 * Without a club, the row shows the profile's preferred text in up to two lines and hides the
	 * club name and icon. With a club, it shows the logo and name and hides that text. Both
	 * branches set all three visibilities for reused rows.
	 */
	private void setClubInfo(ViewHolder holder, ProfileDB profile, ProfileDB club) {
		holder.clubName.setTypeface(tf);
		holder.mottoView.setTypeface(tf);
		if (null == club) { // item has not club assigned
			holder.clubImageView.setImageBitmap(null);
			
			String motto=Utils.toStringForGUINullSafe(profile.getPreferred());
			holder.mottoView.setText(motto);
			holder.mottoView.setMaxLines(2);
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
	 * A transparent background wipes stars drawn in an earlier bind.
	 */
	private void unselectStars(List<View> starUnselectionList) {
		for (View star : starUnselectionList) {
			star.setBackgroundResource(android.R.color.transparent);
		}
	}

}
