/*
 * Lists profile facts as rows of label, value and optional unit built from ProfileInfoItem
 * objects. Tapping a row opens a cancelable dialog showing that item's tip. getView reuses
 * recycled item_profile_info views through a ViewHolder tag and rebinds them for each position,
 * applying one font loaded in the constructor.
 */
package com.fenretec.mobile.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.fenretec.mobile.R;

import java.util.List;

public class ProfileInfoAdapter extends BaseAdapter {

	public static class ProfileInfoItem {
		private String value;
		private String text;
		private String tip;
		private String unit;

		/**
		 * The three-argument form leaves the unit null, which getView treats as having no unit.
		 */
		public ProfileInfoItem(final String value, final String text, final String tip) {
			this(value, text, tip, null);
		}

		public ProfileInfoItem(final String value, final String text, final String tip,
				final String unit) {
			this.value = value;
			this.text = text;
			this.tip = tip;
			this.unit = unit;
		}

		public String getValue() {
			return this.value;
		}

		public void setValue(final String value) {
			this.value = value;
		}

		public String getText() {
			return this.text;
		}

		public void setText(final String text) {
			this.text = text;
		}

		public String getTip() {
			return this.tip;
		}

		public void setTip(final String tip) {
			this.tip = tip;
		}

		public String getUnit() {
			return this.unit;
		}

		public void setUnit(final String unit) {
			this.unit = unit;
		}
	}

	static class ViewHolder {
		public TextView text;
		public TextView value;
		public TextView unit;
	}

	private Context context;
	private List<ProfileInfoItem> items;
	private Typeface tf;

	/**
	 * The list is stored as given, not copied, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	public ProfileInfoAdapter(final Context context, final List<ProfileInfoItem> items) {
		this.context = context;
		this.items = items;
		this.tf = Typeface.createFromAsset(context.getAssets(), "font/JosefinSans-Regular.ttf");
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	public ProfileInfoItem getInfoItem(final int position) {
		return this.items.get(position);
	}

	@Override
	public Object getItem(final int position) {
		return getInfoItem(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ViewHolder holder;

		// reuse views
		if (view == null) {
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.item_profile_info, null, true);
			// configure view holder
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.value = (TextView) view.findViewById(R.id.value);
			holder.unit = (TextView) view.findViewById(R.id.unit);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// fill data
		final ProfileInfoItem item = getInfoItem(position);
		holder.text.setTypeface(this.tf);
		holder.value.setTypeface(this.tf);

		holder.text.setText(item.getText());
		holder.value.setText(Utils.toStringForGUINullSafe(item.getValue()));
		// A null unit hides the unit view with GONE so it takes no space. The else branch must set
		// it VISIBLE again, because a recycled view may have been hidden for an earlier item.
		if (item.getUnit() == null) {
			holder.unit.setVisibility(View.GONE);
		} else {
			holder.unit.setText(item.getUnit());
			holder.unit.setVisibility(View.VISIBLE);
		}

		// A new listener is set on every bind, so a recycled view opens the tip of the item it now
		// shows, which the listener captures through the final local item.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(ProfileInfoAdapter.this.context)
						.setMessage(item.getTip())
						.setCancelable(true)
						.show();
			}
		});
		return view;
	}
}
