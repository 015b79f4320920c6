/*
 * Hosts a two-page pager under two tab headers labelled Top Stars and Following, and keeps a
 * highlight bar under the header of the page being shown. afterViews fetches the profile DAO and
 * starts Parse initialisation. The overridden afterViewsAndParseIsReady then wires the header
 * clicks, the pager adapter and the page listener, and opens page 0. Header taps go through
 * setActivePage, swipes through onPageSelected, and both paths end in setBar.
 */
package com.fenretec.mobile.followingtabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.ui.TBAbstractFragment;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity;
import com.fenretec.mobile.ui.TBFragment;
import com.fenretec.mobile.util.location.LocationService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_settings)
public class SettingsActivity3 extends TBAbstractFragmentActivity {

	private static final String TAG = SettingsActivity3.class.getSimpleName();
	
	@StringRes(R.string.scores_profile)
	protected String scoresText;
	
	@ViewById(R.id.name)
	protected TextView nameView;

	@ViewById(R.id.motto)
	protected TextView mottoView;
	
	@ViewById(R.id.rating_score)
	protected TextView ratingScoreView;
	
	@ViewById(R.id.wingman)
	protected ImageView wingman;
	
	@ViewById
	protected ImageView star1;
	
	@ViewById
	protected ImageView star2;

	@ViewById
	protected ImageView star3;

	@ViewById
	protected ImageView star4;

	@ViewById
	protected ImageView star5;

	@ViewById(R.id.profile_icon)
	protected ImageView profileIcon;

	@ViewById(R.id.display)
	protected TextView mDisplay;

	@ViewById(R.id.settings)
	protected View settings;

	@ViewById(R.id.simplepager)
	protected ViewPager simplePager;

	@ViewById(R.id.header_wingmen)
	protected TextView wingmenHeader;

	@ViewById(R.id.bar_wingmen)
	protected View wingmenBar;

	@ViewById(R.id.header_messages)
	protected TextView messagesHeader;

	@ViewById(R.id.bar_messages)
	protected View messagesBar;

	private SimplePagerAdapter simpleAdapter;

	@Bean
	protected FilterData filterData;

	@Bean
	protected LocationService locationService;	

	private ProfileDao profileDao = null;
	
	private AtomicBoolean fetchingNearbyIsRunning = new AtomicBoolean(false);
	private AtomicBoolean fetchedNearbyBuddies = new AtomicBoolean(false);

	private TBFragment tbFragment = null;
	
	@AfterViews
	protected void afterViews() {
		profileDao = getDBHelper().getProfileDao();
		
		doParseInitAndGetCurrentUser();
	}

	public ProfileDao getProfileDao() {
		return profileDao;
	}

	@Override
	protected void afterViewsAndParseIsReady() {
		super.afterViewsAndParseIsReady();
		
		Log.v(TAG, "afterViewsAndParseIsReady 1:");
		tbFragment = TBFragment.getInstance();

		Log.v(TAG, "afterViewsAndParseIsReady 2:");
		wingmenHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setActivePage(0);
			}
		});
		wingmenHeader.setText("Top Stars");
		
		messagesHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setActivePage(1);
			}
		});
		messagesHeader.setText("Following");

		// The adapter is built with the support fragment manager, which keeps the page fragments
		// it creates.
		simpleAdapter = new SimplePagerAdapter(getSupportFragmentManager());
		simplePager.setAdapter(simpleAdapter);
		simplePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				setBar(position);
		    }

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			public void onPageScrollStateChanged(int state) {}
		});

		Log.v(TAG, "afterViewsAndParseIsReady 5:");
		setActivePage(0);
	}

	/**
	 * Moves the pager and then sets the bar directly, because the pager reports onPageSelected
	 * only when the page actually changes. When it does change, setBar runs twice and records its
	 * analytics tag twice.
	 */
	private void setActivePage(int page) {
		final String DBG_TAG = "setActivePage: ";
		Log.d(TAG, DBG_TAG + "page=" + page);
		
		simplePager.setCurrentItem(page);
		setBar(page);
	}

	private void setBar(int position) {
		final String DBG_TAG = "setBar: ";
		Log.d(TAG, DBG_TAG + "page=" + position);
		
		// Position 0 highlights the first header's bar and dims the second, and position 1 does
		// the reverse. Each also records an analytics tag, and any other value changes nothing.
		switch (position) {
		case 0:
			wingmenBar.setBackgroundResource(R.color.white);
			messagesBar.setBackgroundResource(R.color.translucent);
			tagLocalytics("main_switched_to_wingmen_list");
			break;
		case 1:
			wingmenBar.setBackgroundResource(R.color.translucent);
			messagesBar.setBackgroundResource(R.color.white);
			tagLocalytics("main_switched_to_messages_list");
			break;
		}
	}

	/**
	 * Supplies the two pages from the fragments' static getInstance methods, so a request for a
	 * page hands back the shared instance rather than a new fragment.
	 */
	private class SimplePagerAdapter extends FragmentPagerAdapter {
		public SimplePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentPagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return 2;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int position) {
			TBAbstractFragment fragment = null;
			switch (position) {
			case 0:
				// Page 0 is TopStarsFragment and page 1 is FollowersFragment. Since getCount
				// returns 2, no other position is requested.
				fragment = TopStarsFragment.getInstance();
				break;
			case 1:
				fragment = FollowersFragment.getInstance();
				break;
			}
			return fragment;
		}
		
		@Override
	    public int getItemPosition(Object object){
	        // Reports every page as changed, so notifyDataSetChanged makes the pager remove and
	        // re-add its pages instead of keeping them in place.
	        return POSITION_NONE;
	    }
	}
 }
