/*
 * Runs a two-page fragment pager in which page 0 shows the incoming-bookings fragment and page 1
 * the outgoing one. Each page comes from its fragment class's getInstance. Because every item
 * reports POSITION_NONE, the pager drops its pages and asks for them again on each
 * notifyDataSetChanged.
 */
package com.fenretec.mobile.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenretec.mobile.ui.BookingIncomingFragment;
import com.fenretec.mobile.ui.BookingOutgoingFragment;
import com.fenretec.mobile.ui.TBAbstractFragment;

public class BookingFragmentActivitySimplePagerAdapter extends FragmentPagerAdapter {

	public BookingFragmentActivitySimplePagerAdapter(final FragmentManager fm) {
		super(fm);
	}

	/*
	 * Return the number of views available.
	 */
	@Override
	public int getCount() {
		return 2;
	}

	/*
	 * [non-Javadoc]
	 * 
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(final int position) {
		TBAbstractFragment fragment = null;
		// Any position other than 0 or 1 falls through and returns null; getCount keeps the pager
		// from asking for one.
		switch (position) {
		case 0:
			fragment = BookingIncomingFragment.getInstance();
			break;
		case 1:
			fragment = BookingOutgoingFragment.getInstance();
			break;
		}
		return fragment;
	}

	/*
	 * To ensure all views are recreated if data changes
	 */
	@Override
	public int getItemPosition(final Object object) {
		return POSITION_NONE;
	}

}
