/*
 * Binds rows of a booking list to list_item_booking views, reading the rows through an OrmLite
 * cursor and prepared query as BookingDBClient objects. newView inflates the layout and caches its
 * child views in a ViewHolder stored as the view's tag. bindView then fills that holder for each
 * booking: it formats times with WMTimeUtils, turns the status into text through the application,
 * and hands a photo address to the shared image loader.
 */
package com.fenretec.mobile.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolor.android.utils.adapter.AbstractOrmLiteCursorAdapter;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.db.BookingDBClient;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;
import com.fenretec.mobile.util.WMTimeUtils;

public class BookingsAdapter extends AbstractOrmLiteCursorAdapter<BookingDBClient> {
	private TennisBuddyApplication wingmanApplication;
	private ImageLoader imageLoader = null;

	public BookingsAdapter(final Activity context, final Cursor cursor,
			final PreparedQuery<BookingDBClient> preparedQuery) {
		super(context, cursor, preparedQuery);

		// The activity's application must be a TennisBuddyApplication or this cast throws; it
		// supplies the shared image loader and the status texts used in bindView.
		this.wingmanApplication = (TennisBuddyApplication) context.getApplication();
		this.imageLoader = this.wingmanApplication.getImageLoader();
	}

	@Override
	public void bindView(final View view, final Context context, final BookingDBClient object) {
		if (object != null) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			// The holder also keeps the booking's local id and the other user's id, so code that
			// holds the row view can find its booking without the cursor.
			holder.localDbId = object.getId();
			holder.userIdOther = object.getUserIdOther();
			holder.nameView.setText(object.getNameOther());
			holder.descriptionView.setText(object.getDescription());
			holder.statusView.setText("Status: "
					+ this.wingmanApplication.getBookingStatusText(object.getStatus()));
			holder.timeIssuedView.setText(WMTimeUtils.getFormattedDateTime(object
					.getTimeBookingIssued()));
			// The scheduled time may be null, and the text is then set to empty rather than left
			// alone, because a recycled view still carries its earlier row's text.
			final Long timeBookingScheduled = object.getTimeBookingScheduled();
			if (timeBookingScheduled != null) {
				holder.timeScheduledView.setText("Scheduled: "
						+ WMTimeUtils.getFormattedDateTime(timeBookingScheduled));
			} else {
				holder.timeScheduledView.setText("");
			}

			// An empty or missing photo key leaves photo null, and displayImage is still called
			// with it; otherwise the key is appended as the blob-key parameter of the
			// image-serving address.
			String photo = null;
			final String blobKey = object.getPhotoOther();
			if (CommonUtilities.isNotEmpty(blobKey)) {
				photo = "https://images.example/mobile/serve_image?blob-key=" + blobKey;
			}

			this.imageLoader.displayImage(photo, holder.pictureView);
		}
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final View convertView = View.inflate(parent.getContext(), R.layout.list_item_booking, null);
		final ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) convertView.findViewById(R.id.name);
		holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
		holder.statusView = (TextView) convertView.findViewById(R.id.status);

		holder.timeIssuedView = (TextView) convertView.findViewById(R.id.time_issued);
		holder.timeScheduledView = (TextView) convertView.findViewById(R.id.time_scheduled);

		holder.pictureView = (ImageView) convertView.findViewById(R.id.profile_icon);

		// The position is the cursor row that was current when this view was first created.
		holder.position = cursor.getPosition();
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public TextView nameView;
		public TextView descriptionView;
		public TextView statusView;
		public TextView timeIssuedView;
		public TextView timeScheduledView;

		public ImageView pictureView;

		public int position;

		public int localDbId;
		public String userIdOther;
	}
}
