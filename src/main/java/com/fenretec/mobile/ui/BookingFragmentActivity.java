/*
 * Lists a player's bookings on two pager tabs, incoming at page 0 and outgoing at page 1, and lets
 * the signed-in user book that player when they are someone else. Setup waits for the signed-in
 * user id: afterViews starts the user lookup, and afterViewsAndParseIsReady then builds the pager,
 * picks the first tab, fetches all bookings in the background and starts a cursor loader for the
 * other player's profile row. Server results are stored through bookingDao, which signals changes
 * on the bookings URI. Booking messages that arrive while the screen is started trigger a fresh
 * fetch.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.BookingDao;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.BookingClient;
import com.fenretec.mobile.data.BookingContainer;
import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.data.db.BookingDBClient;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.adapter.BookingFragmentActivitySimplePagerAdapter;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.WMConst;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_booking)
public class BookingFragmentActivity extends TBAbstractFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    AppMessageNotificationService.MessageNofificationListener
{
  private static final String TAG = BookingFragmentActivity.class.getSimpleName();

  /**
   * Id of the player whose bookings and profile are shown. It is compared with myUserId to decide
   * whether the booking button is offered.
   */
  @Extra("identifier")
  protected String userIdOther = "";

  /**
   * Optional. WMConst.JUST_BOOKED opens the outgoing tab; any other value, or none, opens the
   * incoming tab.
   */
  @Extra("action")
  protected Integer action = null;

  @ViewById(R.id.name)
  protected TextView nameView;

  @ViewById(R.id.header)
  protected TextView headerTextView;

  @ViewById(R.id.location)
  protected TextView locationView;

  @ViewById(R.id.motto)
  protected TextView mottoView;

  @ViewById(R.id.preferred)
  protected TextView prefView;

  @ViewById(R.id.interest)
  protected TextView interestView;

  @ViewById(R.id.rating_score)
  protected TextView ratingScoreView;

  @StringRes(R.string.scores)
  protected String scoresText;

  @ViewById(R.id.profile_image)
  protected ImageView profileImage;

  @ViewById(R.id.star1)
  protected ImageView star1;

  @ViewById(R.id.star2)
  protected ImageView star2;

  @ViewById(R.id.star3)
  protected ImageView star3;

  @ViewById(R.id.star4)
  protected ImageView star4;

  @ViewById(R.id.star5)
  protected ImageView star5;

  @ViewById(R.id.bar_incoming)
  protected View bookingIncoming;

  @ViewById(R.id.bar_outgoing)
  protected View bookingOutgoing;

  @ViewById(R.id.separator)
  protected View separator;

  @ViewById(R.id.book_this_wingman)
  protected View bookThisWingmanButton;

  @ViewById(R.id.simplepager)
  protected ViewPager simplePager;

  @Bean
  protected AppMessageNotificationService appMessageNotificationService;

  /**
   * Created on the UI thread by the button click and dismissed from bookWingman once the server
   * call returns.
   */
  private ProgressDialog progressdialog;

  private BookingFragmentActivitySimplePagerAdapter simpleAdapter;
  /**
   * Last rating read from the profile cursor and shown after scoresText.
   */
  private Double rating;

  /**
   * Kept across recreation, but afterViewsAndParseIsReady always overwrites it from getMyUserId().
   */
  @InstanceState
  protected String myUserId = null;

  /**
   * Null until afterViewsAndParseIsReady sets it, which happens before the first fetch is started.
   */
  private BookingDao bookingDao = null;

  /**
   * Runs before the views are bound, so myUserId here holds only a value restored from saved
   * state, or null.
   */
  @AfterInject
  protected void afterInject()
  {
    Log.d(TAG, "afterInject: myUserId=" + myUserId + ", userIdOther=" + userIdOther);
  }

  @AfterViews
  protected void afterViews()
  {
    // The signed-in user's id is known once Parse is ready.
    doParseInitAndGetCurrentUser();
  }

  @Override
  protected void afterViewsAndParseIsReady()
  {
    super.afterViewsAndParseIsReady();
    // super.getMyUserId() is used because this class's own getMyUserId only returns the field
    // being set here.
    myUserId = super.getMyUserId();
    Log.d(TAG, "afterViewsAndParseIsReady: myUserId=" + myUserId + ", userIdOther=" + userIdOther);

    Log.d(TAG, "afterViewsAndParseIsReady: ");
    // Needs myUserId from the line above to tell the user's own bookings from another player's.
    adaptViewForMyRatings();
	  bookingDao = getDBHelper().getBookingDao();
    simpleAdapter = new BookingFragmentActivitySimplePagerAdapter(getSupportFragmentManager());
    simplePager.setAdapter(simpleAdapter);
    simplePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageScrollStateChanged(int state)
      { }

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      { }

      public void onPageSelected(int pos)
      {
        setBar(pos);
      }
    });

    // JUST_BOOKED.equals(action) also copes with a null action, which falls through to page 0.
    if (WMConst.JUST_BOOKED.equals(action)) // refresh booking list and show outgoings
      setActivePage(1);
    else
      setActivePage(0);

    // Started only after myUserId is set, because getAllBookings returns early without it.
    getAllBookings();

    // initLoader leaves query building to onCreateLoader and delivers its results to
    // onLoadFinished.
    getSupportLoaderManager().initLoader(30, null, this);
  }

  @Click(R.id.book_this_wingman)
  protected void bookWingmanButtonClicked()
  {
    // The dialog is shown here on the UI thread. bookWingman itself runs in the background and
    // dismisses the dialog there.
    progressdialog = ProgressDialog.show(this, "", "Booking...");
    bookWingman();
  }

  @Background
  protected void bookWingman()
  {
    Log.d(TAG, "bookWingman: userIdOther=" + userIdOther);
    // Books the other player for the current moment in epoch milliseconds, with an empty last
    // argument.
    BookingContainer bookingContainer = ServerUtilities.makeBooking(this, myUserId, userIdOther, new Date().getTime(), "");
    progressdialog.dismiss();

    // Only status 200 counts as success. Any other status, or a 200 response with no booking, just
    // toasts the server message.
    if (bookingContainer.getStatus() == 200) // means: successfully booked
    {
      List<BookingClient> bookings = bookingContainer.getBookings();
      BookingClient booking = null;
      if (Utils.isNotEmpty(bookings))
      {
        // Only the first booking of the response is stored.
        booking = bookings.iterator().next();
      }
      if (booking == null)
      {
        Log.e(TAG, "bookWingman: got empty booking in response.");
        toastMessageOnUIThread(bookingContainer.getMessage());
      }
      else
      {
        Log.d(TAG, "bookWingman: got ok response: booking #=" + booking.toString());
	      // The row is stored without a notice and then announced once on URI_BOOKINGS, so
	      // anything watching that URI reloads after the row exists.
	      bookingDao.createOrUpdateWithoutNotifyChange(booking);
	      bookingDao.notifyChange(this, BookingDao.URI_BOOKINGS);
        toastMessageOnUIThread(bookingContainer.getMessage());
      }
    }
    else // error response
    {
      Log.e(TAG, "bookWingman: got ERROR response.");
      toastMessageOnUIThread(bookingContainer.getMessage());
    }
  }


  @Background
  protected void getAllBookings()
  {
	  // Without a user id there is nothing to query, so the call only logs and returns.
	  if (!Utils.isNotEmpty(myUserId))
	  {
		  Log.e(TAG, "getAllBookings: myUserId not set!");
		  return;
	  }
    BookingContainer bookingContainer = ServerUtilities.getAllBookings(this, myUserId);
    if (bookingContainer.getStatus() == 200) // means: successfully loaded
    {
      List<BookingClient> bookings = bookingContainer.getBookings();
	    Log.d(TAG, "getAllBookings: got ok response: bookings #=" + bookings.size());
	    // Every returned booking is created or updated locally, with change notification. An error
	    // status leaves local rows untouched.
	    bookingDao.createOrUpdateWithNotifyChange(this, bookings);
    }
    else
    {
      Log.e(TAG, "getAllBookings: got ERROR response.");
    }
  }

  private void adaptViewForMyRatings()
  {
    // For the user's own id, the booking button and its separator are hidden and the header reads
    // My Bookings. Otherwise the header invites the user to book this player.
    if (Utils.equalsNullSafe(myUserId, userIdOther))
    {
      separator.setVisibility(View.GONE);
      bookThisWingmanButton.setVisibility(View.GONE);
      headerTextView.setText("My Bookings");
    }
    else
    {
      headerTextView.setText(getString(R.string.book_this_buddy));
    }
  }

  /**
   * The star getters hand the bound star views to the parent class.
   */
  @Override
  public ImageView getStar1()
  {
    return star1;
  }

  @Override
  public ImageView getStar2()
  {
    return star2;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Only booking messages are subscribed. Registering here and unregistering in onStop keeps
    // callbacks from arriving while the screen is stopped.
    appMessageNotificationService.registerListener(this, Arrays.asList(MessageProvider.MESSAGE_TYPE_BOOKING));
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    appMessageNotificationService.unregisterListener(this);
  }

  private void setBar(int pos)
  {
    // Tab 0 highlights the incoming bar and tab 1 the outgoing bar. Any other position leaves both
    // backgrounds as they were.
    switch (pos)
    {
      case 0:
        bookingIncoming.setBackgroundResource(R.color.white);
        bookingOutgoing.setBackgroundResource(R.color.translucent);
        break;
      case 1:
        bookingIncoming.setBackgroundResource(R.color.translucent);
        bookingOutgoing.setBackgroundResource(R.color.white);
        break;
    }
  }

  /**
   * setBar is called here directly because the page listener does not fire when the requested page
   * is already current, as with page 0 at start.
   */
  private void setActivePage(int page)
  {
    simplePager.setCurrentItem(page);
    setBar(page);
  }

  @Click(R.id.header_incoming)
  protected void headerIncomingClicked()
  {
    setActivePage(0);
  }

  @Click(R.id.header_outgoing)
  protected void headerOutgoingClicked()
  {
    setActivePage(1);
  }

  @Override
  public void onAppMessageNotificationReceived(WMMessage message)
  {
    Log.d(TAG, "onAppMessageNotificationReceived: message=" + message.toString());
    // Any booking message, whichever booking it concerns, triggers a full re-fetch for myUserId.
    if (message.getType() == MessageProvider.MESSAGE_TYPE_BOOKING) // booking notification
    {
      // re-query bookings from the server
      getAllBookings();
    }
  }

  /**
   * Opens the edit dialog for a locally stored booking, passing its local id and the party that
   * changed its status. An id with no stored row only logs.
   */
  @SuppressLint("CommitTransaction")
  protected void showEditDialogForBooking(int localDbId, int fromParty)
  {
	  Log.d(TAG, "showEditDialogForBooking: localDbId=" + localDbId);
	  BookingDBClient booking = bookingDao.queryForId(localDbId);
	  if (booking == null) {
		  Log.e(TAG, "showEditDialogForBooking: booking not found for localDbId=" + localDbId + ", fromParty" + fromParty);
		  return;
	  }
	  EditBookingDialogFragment dialog = new EditBookingDialogFragment_();
	  Bundle fragmentArguments = new Bundle();
	  fragmentArguments.putInt("id_db", localDbId);
	  fragmentArguments.putInt("status_changed_party", fromParty);
	  dialog.setArguments(fragmentArguments);
	  FragmentManager fragmentManager = getSupportFragmentManager();
	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	  // A dialog already shown under the same tag is removed in the same transaction, so only one
	  // edit dialog stays open.
	  EditBookingDialogFragment tPrev = (EditBookingDialogFragment) fragmentManager
			  .findFragmentByTag(EditBookingDialogFragment.class.getSimpleName());
	  if (tPrev != null)
	  {
		  fragmentTransaction.remove(tPrev);
	  }
	  dialog.show(fragmentTransaction, EditBookingDialogFragment.class.getSimpleName());
  }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// If prepare fails, the error is logged and the loader receives a null query.
		ProfileDao profileDao = getDBHelper().getProfileDao();
		PreparedQuery<ProfileDB> query = null;
		try {
			// the other player's row, its columns in the order that onLoadFinished reads them
			query = profileDao.queryBuilder().selectColumns("id_db", "name", "age", "location", "motto", "preferred",
					"interest", "rating", "distance", "image").where().eq("userid", userIdOther).prepare();
		} catch (SQLException e) {
			Log.e(TAG, "onCreateLoader: ERROR=" + e.getMessage());
		}
		return new OrmLiteCursorLoader<ProfileDB>(this, profileDao, query, ProfileDao.URI_PROFILES);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is read; an empty or null cursor just logs.
		if (cursor != null && cursor.moveToFirst())
		{
			// Indexes follow the selectColumns order. Name X with age 30 gives "X, 30". Index 8,
			// distance, is selected but not shown.
			nameView.setText(cursor.getString(1) + ", " + cursor.getInt(2));
			locationView.setText(getString(R.string.profile_district) + " " + cursor.getString(3));
			mottoView.setText(getString(R.string.profile_motto) + " \"" + cursor.getString(4) + "\"");
			prefView.setText(getString(R.string.profile_preferred)  + " " + cursor.getString(5));
			interestView.setText(getString(R.string.profile_skill_level) + " " + cursor.getString(6));
			rating = cursor.getDouble(7);
			// Index 9 is the image column. An empty value keeps the current image.
			String imageUrl = cursor.getString(9);
			if (CommonUtilities.isNotEmpty(imageUrl))
				getTennisBuddyApplication().displayImage(imageUrl, profileImage);
			// With a rating of 4.5, the text is scoresText followed by " 4.5".
			ratingScoreView.setText(scoresText + " " + rating);
		}
		else
		{
			Log.e(TAG, "onLoadFinished: profile not available!");
		}
	}

	@Override
	public ImageView getStar3() {
		return star3;
	}

	@Override
	public ImageView getStar4() {
		return star4;
	}

	@Override
	public ImageView getStar5() {
		return star5;
	}

	/**
	 * Replaces the id that afterViewsAndParseIsReady set; getMyUserId then returns the new value.
	 */
	public void setMyUserId(String value)
	{
		myUserId = value;
	}

	/**
	 * The tabs read the id that this screen holds.
	 */
	@Override
	public String getMyUserId()
	{
		return myUserId;
	}
}
