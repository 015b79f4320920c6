/*
 * Lists the bookings whose link column equals 1, newest issue time first, and opens the parent
 * activity's edit dialog for a tapped row. afterViews hooks up scrolling and builds the DAO and
 * prepared query in setupDB. It then gives that query to the adapter and starts loader 10.
 * onCreateLoader turns the same DAO and query into a cursor loader tied to
 * BookingDao.URI_BOOKINGS, and the load callbacks swap its cursors into the adapter. onCreate
 * stores the instance in a static field that getInstance hands back.
 */
package com.fenretec.mobile.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.BookingDao;
import com.fenretec.mobile.data.db.BookingDBClient;
import com.fenretec.mobile.ui.adapter.BookingsAdapter;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * incoming bookings fragment
 * click on a booking shows the edit dialog for it
 */
@EFragment(R.layout.fragment_messages)
public class BookingIncomingFragment extends TBAbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>
    ,AdapterView.OnItemSelectedListener {
    private static final String TAG = BookingIncomingFragment.class.getSimpleName();
    /**
     * Set only in onCreate, so getInstance returns a new, unstored instance until one has passed
     * through onCreate.
     */
    private static BookingIncomingFragment singleton = null;
    @ViewById(R.id.list)
    protected ListView bookingList;
    private BookingsAdapter bookingsAdapter = null;
    @InstanceState
    protected String myUserId;
    private BookingDao bookingDao = null;
    // built in setupDB()
    private PreparedQuery<BookingDBClient> preparedQuery = null;
    private BookingFragmentActivity_ parentActivity;

    /**
     * returns the existing instance or creates a new one
     */
    public static BookingIncomingFragment getInstance() {
        return (BookingIncomingFragment.singleton != null) ? BookingIncomingFragment.singleton : new BookingIncomingFragment_();
    }

    @AfterViews
    public void afterViews() {
        // Both casts require the host to be BookingFragmentActivity_; any other host throws
        // ClassCastException here.
        parentActivity = (BookingFragmentActivity_) getActivity();

        myUserId = ((BookingFragmentActivity_) getActivity()).getMyUserId();

        Log.d(TAG, "afterViews: myUserId="+myUserId);

        boolean pauseOnScroll = true;
        boolean pauseOnFling = true;
        // Pauses the shared image loader while the list scrolls or flings, so row images load once
        // it settles.
        PauseOnScrollListener listener = new PauseOnScrollListener(getWingmanApplication().getImageLoader(), pauseOnScroll, pauseOnFling);
        bookingList.setOnScrollListener(listener);

        // Must run before the adapter and initLoader: both use preparedQuery, and onCreateLoader
        // also reads bookingDao. If prepare() throws, preparedQuery stays null and is passed on as
        // null.
        setupDB();

        bookingsAdapter = new BookingsAdapter(getActivity(), null, preparedQuery);
        bookingList.setAdapter(bookingsAdapter);

        bookingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
                // Relies on every row view carrying a BookingsAdapter.ViewHolder as its tag;
                // userIdOther is only logged, and the dialog is chosen by localDbId.
                BookingsAdapter.ViewHolder holder = (BookingsAdapter.ViewHolder) view.getTag();
                String userIdOther = holder.userIdOther;
                int localDbId = holder.localDbId;

                Log.d(TAG, "booking list: clicked on position: " + position + ", userIdOther=" + userIdOther + ", localDbId="+localDbId);
                parentActivity.showEditDialogForBooking(localDbId, 2);
            }
        });

        // Id 10 names this loader in the fragment's LoaderManager; if a loader with that id
        // already exists it is reused and onCreateLoader is not called again.
        getLoaderManager().initLoader(10, null, this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // singleton
        BookingIncomingFragment.singleton = this;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        Log.d(TAG, "onCreateLoader: id="+id);
        return new OrmLiteCursorLoader<BookingDBClient>(getActivity(), bookingDao,
                preparedQuery, BookingDao.URI_BOOKINGS);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter's reference to the cursor the loader is about to release.
        bookingsAdapter.swapCursor(null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        bookingsAdapter.swapCursor(newCursor);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    private void setupDB() {
        bookingDao = getDBHelper().getBookingDao();

        try {
            // The false argument sorts timeBookingIssued descending, newest first; only rows whose
            // link equals 1 are selected.
            preparedQuery = bookingDao.queryBuilder().orderBy("timeBookingIssued", false)
                    .where().eq("link", 1).prepare();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
