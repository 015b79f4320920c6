/*
 * Shows a chat conversation from a cursor as a list of message bubbles, with a left or right
 * layout chosen per row from column 5, where 1 marks the user's own message. getItemViewType and
 * getViewTypeCount report two kinds of row, so the list recycles views only into rows of the same
 * side. newView records the chosen side in a ViewHolder, and bindView reads it to pick whose
 * picture to show. After each data change the list scrolls to the last message, using the parent
 * view remembered in newView.
 */
package com.fenretec.mobile.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.fenretec.mobile.R;
import com.fenretec.mobile.util.TennisBuddyApplication;
import com.fenretec.mobile.util.WMTimeUtils;

public class ConversationAdapter extends CursorAdapter {
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	/**
	 * RIGHT and LEFT double as the view-type numbers, so they must stay between 0 and
	 * getViewTypeCount() - 1.
	 */
	private static final int RIGHT = 0;
	private static final int LEFT = 1;

	private static final int ICON_LAUNCHER200 = R.drawable.icon_launcher_200;

	private TennisBuddyApplication wingmanApplication;
	private String blobKeyMySelf = null;
	private String blobKeyConversationPartner = null;

	private ViewGroup viewGroup;

	private Typeface tf;

	private ImageLoader imageLoader;

	public ConversationAdapter(final Activity activity, final Cursor cursor, final int flags,
			final String blobKeyMySelf, final String blobKeyConversationPartner) {
		super(activity, cursor, flags);

		this.wingmanApplication = (TennisBuddyApplication) activity.getApplication();
		this.imageLoader = this.wingmanApplication.getImageLoader();
		this.blobKeyMySelf = blobKeyMySelf;
		this.blobKeyConversationPartner = blobKeyConversationPartner;
		// The font is loaded from assets once per adapter and reused for every row instead of
		// being loaded again in bindView.
		final Typeface tf1 = Typeface.createFromAsset(activity.getAssets(),
				"font/JosefinSans-Regular.ttf");
		this.tf = Typeface.create(tf1, Typeface.NORMAL);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context,
	 * android.database.Cursor)
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		if (cursor != null) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			// Columns are read by index: 2 is the message text and 3 its time as a long passed to
			// WMTimeUtils, so the query's column order must match.
			holder.messageView.setText(cursor.getString(2));
			holder.messageView.setTypeface(this.tf);
			holder.timeView.setText(WMTimeUtils.getFormattedDateTime(cursor.getLong(3)));
			holder.timeView.setTypeface(this.tf);
			// A left row shows the partner's picture and a right row the user's own. The holder's
			// orientation matches the row because views are recycled only within the same view
			// type.
			final String blobKeyA = holder.orientation == LEFT ? this.blobKeyConversationPartner
					: this.blobKeyMySelf;
			if (Utils.isNotEmpty(blobKeyA)) {
				// Pictures are drawn with rounded corners of radius 80 and cached on disc; when
				// there is no key the launcher icon is shown instead.
				final DisplayImageOptions options = new DisplayImageOptions.Builder()
						.displayer(new RoundedBitmapDisplayer(80)).cacheOnDisc().build();

				this.imageLoader.displayImage(blobKeyA, holder.imageView, options);
			} else {
				holder.imageView.setImageResource(ICON_LAUNCHER200);
			}
		}
	}

	private int getItemViewType(final Cursor cursor) {
		final int self = cursor.getInt(5);
		return self == 1 ? RIGHT : LEFT;
	}

	@Override
	public int getItemViewType(final int position) {
		final Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor,
	 * android.view.ViewGroup)
	 */
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
		// The parent is kept so that notifyDataSetChanged can scroll it, and it is cast to
		// ListView there, so the adapter must be attached to a ListView.
		this.viewGroup = viewGroup;

		final int orientation = getItemViewType(cursor);
		View convertView = null;
		if (orientation == LEFT) {
			convertView = View.inflate(context, R.layout.list_item_left_conversation, null);
		} else {
			convertView = View.inflate(context, R.layout.list_item_right_conversation, null);
		}

		final ViewHolder holder = new ViewHolder();
		holder.imageView = (ImageView) convertView.findViewById(R.id.profile_icon);
		holder.messageView = (TextView) convertView.findViewById(R.id.message);
		holder.timeView = (TextView) convertView.findViewById(R.id.time);

		holder.position = cursor.getPosition();
		holder.orientation = orientation;

		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
		final Cursor cursor = getCursor();
		cursor.moveToFirst();

		// Selecting position count - 1 jumps to the newest message; with 10 rows it selects row 9.
		if (cursor != null && this.viewGroup != null) {
			Log.d(TAG, "******************** scrolling to latest msg");
			((ListView) this.viewGroup).setSelection(cursor.getCount() - 1);
		}
	}

	public static class ViewHolder {
		public ImageView imageView;
		public TextView messageView;
		public TextView timeView;

		public int position;
		public int orientation;
	}
}
