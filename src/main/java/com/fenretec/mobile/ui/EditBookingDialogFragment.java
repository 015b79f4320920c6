/*
 * Dialog that lets the user move one locally stored booking to another status. After the views are
 * bound, it loads the booking by its local database id, keeps the loaded original plus a deep
 * copy, and fills a spinner with the current status followed by the statuses allowed next. Picking
 * an item writes that status into the copy. Saving compares the copy with the original; if they
 * differ, it sends the edit to the server in the background, stores the returned bookings locally
 * and closes the dialog on the UI thread.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.BookingDao;
import com.fenretec.mobile.data.BookingClient;
import com.fenretec.mobile.data.BookingContainer;
import com.fenretec.mobile.data.db.BookingDBClient;
import com.fenretec.mobile.ui.adapter.CustomSpinnerAdapter;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("UseSparseArrays")
@EFragment(R.layout.dialog_fragment_edit_booking)
public class EditBookingDialogFragment extends TBAbstractDialogFragment implements AdapterView.OnItemSelectedListener {

	private static final String TAG = EditBookingDialogFragment.class.getSimpleName();

	/**
	 * Fragment arguments: the booking's local database id, and the party changing the status,
	 * which is passed on to the server call. Both are -1 when not supplied.
	 */
	@FragmentArg("id_db")							protected int localDbId = -1;
	@FragmentArg("status_changed_party") 			protected int changeFromParty = -1;

	@ViewById(R.id.btn_save)						protected TextView btnSave;
	@ViewById(R.id.btn_cancel)						protected TextView btnCancel;
	@ViewById(R.id.spinner)							protected Spinner spinner;

	private BookingDao bookingDao						= null;
	private BookingDBClient bookingInitial;
	private BookingDBClient bookingLocalCopy;
	private TennisBuddyApplication wingmanApplication;
	private ProgressDialog progressdialog;
	private Map<String, Integer> nextStates				= new LinkedHashMap<String, Integer>(); // key is text to show to user, value is actual numeric status
	private CustomSpinnerAdapter adapter;

	// adds the statuses the booking may be changed to, depending on its link and current status
	private void addPossibleNextStates(BookingDBClient booking){
		// Link 1 with status 1 offers statuses 2 and 3, and link 1 with status 2 offers status 4.
		// Link 2 offers status 4 unless the status is 10. Any other combination adds nothing, so
		// only the current status is listed.
		if(booking.getLink().equals(1)){
			if(booking.getStatus().equals(1)){
				nextStates.put(wingmanApplication.getBookingStatusText(2), 2);
				nextStates.put(wingmanApplication.getBookingStatusText(3), 3);
			}
			else if(booking.getStatus().equals(2)){
				nextStates.put(wingmanApplication.getBookingStatusText(4), 4);
			}
		}
		else if(booking.getLink().equals(2)){
			if(!booking.getStatus().equals(10)){
				nextStates.put(wingmanApplication.getBookingStatusText(4), 4);
			}
		}
	}
	
	@AfterViews
    protected void afterViews() {
		getDialog().setTitle(R.string.dialog_fragment_edit_booking_title);
		// The host activity must be a BookingFragmentActivity_, or this cast fails.
		bookingDao							= ((BookingFragmentActivity_) getActivity()).getDBHelper().getBookingDao();
	    bookingInitial						= bookingDao.queryForId(localDbId);
		// All edits go to the copy, so bookingInitial stays as loaded and the save button can tell
		// whether anything changed.
		bookingLocalCopy					= Utils.deepCopy(bookingInitial);
		Log.d(TAG, "afterViews: for booking with localDbId=" + localDbId + ", changeFromParty=" + changeFromParty);
		if(bookingInitial == null){
			Log.e(TAG, "afterViews: booking NOT FOUND with localDbId=" + localDbId);
			this.dismiss();
		}
		else{
			// The current status is inserted first, so the LinkedHashMap lists it at position 0. A
			// next state whose text equals an existing key overwrites that entry instead of adding
			// a second one.
			nextStates.clear();
			// Relies on wingmanApplication, which is set in onCreate before the views are bound.
			nextStates.put(wingmanApplication.getBookingStatusText(bookingLocalCopy.getStatus()), bookingLocalCopy.getStatus());
			addPossibleNextStates(bookingLocalCopy);
			adapter = new CustomSpinnerAdapter(this.getActivity(), R.layout.spinner_item, new ArrayList<String>(nextStates.keySet()));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener( this );
		}
	}

	@Click(R.id.btn_cancel)
	protected void buttonCancelClick() {
		tagLocalytics("edit_booking_dismiss");
		this.dismiss();
	}

	@Click(R.id.btn_save)
	protected void buttonSaveClick() {
		Log.d(TAG, "onClick: save button with localDbId=" + localDbId);
		// Does nothing if the booking was not found. Otherwise, any difference detected by equals
		// triggers a server update, and an unchanged booking just closes the dialog.
		if(bookingInitial != null)
		{
			boolean bookingsAreEqual = bookingInitial.equals(bookingLocalCopy);
			Log.d(TAG, "onClick: save button with localDbId=" + localDbId + ", bookingsAreEqual=" + bookingsAreEqual);
			if( ! bookingsAreEqual)
			{
				// This progress dialog is dismissed in updateBooking once the server has answered.
				progressdialog						= ProgressDialog.show(getActivity(), "", "Updating...");
				tagLocalytics("edit_booking_save");
				updateBooking();
			}
			else{
				this.dismiss();
			}
		}
	}

	/**
	 * Dismisses on the UI thread, because updateBooking calls this from a worker thread.
	 */
	@UiThread						protected void closeDialog(){ this.dismiss(); }
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wingmanApplication					= (TennisBuddyApplication) getActivity().getApplication();
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        Log.d(TAG, "onItemSelected status: pos=" + pos);
        String selectedStatusText				= adapter.getItem(pos);
        // Maps the shown text back to its numeric status. The adapter items are nextStates' keys,
        // so each position has a matching entry.
        Integer selectedStatus					= nextStates.get(selectedStatusText);
        bookingLocalCopy.setStatus(selectedStatus);
		Log.d(TAG, "onItemSelected status: pos=" + pos + ", selectedStatusText=" + selectedStatusText);
	}
	@Override public void onNothingSelected(AdapterView<?> arg0){}

	@Background
	protected void updateBooking(){
		Log.d(TAG, "updateBooking: localDbId=" + localDbId);
		BookingClient bookingClient			= BookingClient.getInstanceFromBookingClient(bookingLocalCopy);
		BookingContainer result 			= ServerUtilities.editBooking(this.getActivity(), bookingClient, changeFromParty);
		progressdialog.dismiss();
		if(result.getStatus().intValue() == 200){
			List<BookingClient> bookings	= result.getBookings();
			Log.d(TAG, "updateBooking: got ok response: bookings #=" + bookings.size());
			bookingDao.createOrUpdateWithNotifyChange(this.getActivity(), bookings);
		}
		else{
			Log.e(TAG, "updateBooking: got ERROR response.");
		}
		closeDialog();
	}
}
