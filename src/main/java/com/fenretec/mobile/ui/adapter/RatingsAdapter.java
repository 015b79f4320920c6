/*
 * Shows a list of RatingNew entries, each with the sender's name and age, a quoted comment, a
 * date, a picture and a five-star score. getView inflates list_item_rating only when no view is
 * recycled, caches its children in a ViewHolder, and then fills them. populateRating passes the
 * score to displayRating, which paints the first N stars with the filled drawable and the rest
 * grey. Row ids are the rating timestamps, and hasStableIds reports them as stable.
 */
package com.fenretec.mobile.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.RatingNew;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RatingsAdapter extends BaseAdapter {
	private static final String TAG = RatingsAdapter.class.getSimpleName();
	private List<RatingNew> ratings;
	private TennisBuddyApplication wingmanApplication;
	private Typeface tf;

	private ImageLoader imageLoader;

	/**
	 * The date format uses the device's default locale and default date style, and it is created
	 * once per adapter.
	 */
	private DateFormat dateInstance = SimpleDateFormat.getDateInstance();

	public RatingsAdapter(final Activity parent, final List<RatingNew> ratings) {
		this.ratings = ratings;
		this.wingmanApplication = (TennisBuddyApplication) parent.getApplication();
		this.imageLoader = this.wingmanApplication.getImageLoader();
		this.tf = Typeface.createFromAsset(parent.getAssets(), "font/JosefinSans-Regular.ttf");
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Builds the list of stars to fill from the score, with each nested check adding one more star
	 * until the score is reached: a score of 3 yields star1 to star3, and 0 yields none. A score
	 * of 5 or more, or a negative one, passes every check and fills all five. The comparison
	 * unboxes the Integer, so callers must pass a non-null score, as populateRating does.
	 */
	private List<View> computeStarSelectionList(final ViewHolder viewHolder,
			final Integer currentRating) {
		final List<View> starSelectionList = new ArrayList<View>();

		if (!(currentRating == 0)) {
			starSelectionList.add(viewHolder.star1);

			if (!(currentRating == 1)) {
				starSelectionList.add(viewHolder.star2);

				if (!(currentRating == 2)) {
					starSelectionList.add(viewHolder.star3);

					if (!(currentRating == 3)) {
						starSelectionList.add(viewHolder.star4);

						if (!(currentRating == 4)) {
							starSelectionList.add(viewHolder.star5);
						}
					}
				}
			}
		}
		return starSelectionList;
	}

	/**
	 * Starts from all five stars, removes each filled one from the grey list, and then greys
	 * whatever remains, so every star is reset on a recycled view. For a score of 2, star1 and
	 * star2 get the star drawable and star3 to star5 get star_grey.
	 */
	protected void displayRating(final ViewHolder viewHolder, final Integer currentRating) {
		final List<View> starSelectionList = computeStarSelectionList(viewHolder, currentRating);
		final List<View> starUnselectionList = new ArrayList<View>();
		starUnselectionList.addAll(Arrays.asList(viewHolder.star1, viewHolder.star2,
				viewHolder.star3, viewHolder.star4, viewHolder.star5));
		for (final View v : starSelectionList) {
			v.setBackgroundResource(R.drawable.star);
			starUnselectionList.remove(v);
		}
		unselectStars(starUnselectionList);

		starSelectionList.clear();
		starUnselectionList.clear();

	}

	@Override
	public int getCount() {
		return this.ratings.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.ratings.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the rating's timestamp, so two ratings with the same timestamp share an
		// id.
		return this.ratings.get(position).getTimestamp();
	}

	@Override
	public int getItemViewType(final int position) {
		return 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View vi = convertView;
		// A view is inflated only when none is recycled, and the fonts are applied here just once
		// because they stay set on reused views.
		if (convertView == null) {
			vi = View.inflate(parent.getContext(), R.layout.list_item_rating, null);

			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) vi.findViewById(R.id.name);
			viewHolder.nameView.setTypeface(this.tf);
			viewHolder.pictureView = (ImageView) vi.findViewById(R.id.profile_icon);
			viewHolder.commentView = (TextView) vi.findViewById(R.id.comment);
			viewHolder.commentView.setTypeface(this.tf);
			viewHolder.timestampView = (TextView) vi.findViewById(R.id.timestamp);
			viewHolder.timestampView.setTypeface(this.tf);

			viewHolder.star1 = (ImageView) vi.findViewById(R.id.star1);
			viewHolder.star2 = (ImageView) vi.findViewById(R.id.star2);
			viewHolder.star3 = (ImageView) vi.findViewById(R.id.star3);
			viewHolder.star4 = (ImageView) vi.findViewById(R.id.star4);
			viewHolder.star5 = (ImageView) vi.findViewById(R.id.star5);
			vi.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) vi.getTag();

		final RatingNew rating = (RatingNew) getItem(position);
		holder.nameView.setText(rating.getName() + ", " + rating.getAge());
		holder.commentView.setText("\"" + rating.getComment() + "\"");
		holder.senderOjectId = rating.getSender();
		// getTimestamp is unboxed here, so it must not be null.
		final String dstr = this.dateInstance.format(new Date(rating.getTimestamp().longValue()));
		holder.timestampView.setText(dstr);

		// Without a photo key the default profile picture is set, so a recycled row does not keep
		// the previous sender's image.
		final String blobKey = rating.getPhoto();
		if (CommonUtilities.isNotEmpty(blobKey)) {
			this.imageLoader.displayImage(blobKey, holder.pictureView);
		} else {
			holder.pictureView.setImageResource(R.drawable.profile_default);
		}

		populateRating(holder, rating);

		return vi;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

	private void populateRating(final ViewHolder holder, final RatingNew rating) {
		final String objectId = rating.getSender();
		final Integer currentRating = rating.getRating();
		Log.d(TAG, "populateRating: userid=" + objectId + ", currentRating=" + currentRating);
		// When the score is null, displayRating is skipped and the stars keep whatever state the
		// view already had.
		if (currentRating != null) {
			displayRating(holder, currentRating);
		}
	}

	private void unselectStars(final List<View> starUnselectionList) {
		for (final View view : starUnselectionList) {
			view.setBackgroundResource(R.drawable.star_grey);
		}
	}

	public class ViewHolder {
		public TextView nameView;
		public TextView ageView;
		public TextView commentView;
		public TextView timestampView;
		public ImageView pictureView;

		public byte[] column6;
		TextView textView1;
		TextView textView2;
		public String column3;
		String column1;
		String column2;
		public Bitmap column4;

		public ImageView star1;
		public ImageView star2;
		public ImageView star3;
		public ImageView star4;
		public ImageView star5;

		public String senderOjectId;
	}

}
