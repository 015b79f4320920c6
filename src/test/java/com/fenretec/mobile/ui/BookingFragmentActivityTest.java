/*
 * Goes through one booking from both sides. Bea's profile is first stored in the local profile
 * table with a score of 1.5. The bookings screen for Bea must show her details and send a booking
 * that appears as Issued on the outgoing tab. Logged in as Bea, the screen for Anna lists it on
 * the incoming tab, and choosing Accepted in the edit dialog and saving must show Accepted and
 * store status 2 on the server. Opening the screen for Bea while signed in as Bea shows My
 * Bookings with no booking button.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.data.db.ProfileDB;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Booking another player and answering a booking. */
public class BookingFragmentActivityTest extends AppTest {

    /**
     * Holds the current screen's controller so the next open can take it through pause, stop and
     * destroy, in lifecycle order, before building another.
     */
    private ActivityController<BookingFragmentActivity_> screen;

    /** The bookings screen with the other player, after the user left the one open before. */
    private BookingFragmentActivity_ open(ParseUser other) {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(BookingFragmentActivity_.class,
                new Intent().putExtra("identifier", other.getObjectId())).setup();
        BookingFragmentActivity_ bookings = screen.get();
        // A non-empty header is taken as the sign that the screen has finished loading.
        waitFor("ready", () -> ProfileActivityTest.text(bookings, R.id.header).length() > 0);
        return bookings;
    }

    /**
     * Waits until the fragment list is non-null, then returns the list view of the first page of
     * the given class that has a view; if none matches, it throws AssertionError naming the class.
     */
    private static ListView tab(Class<?> fragment, BookingFragmentActivity_ bookings) {
        waitFor("pages", () -> bookings.getSupportFragmentManager().getFragments() != null);
        for (android.support.v4.app.Fragment page : bookings.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(page) && page.getView() != null) {
                return (ListView) page.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    @Test
    public void aBookingGoesOutIsAnsweredAndOwnBookingsAreMine() throws Exception {
        double[] here = somewhere();
        ParseUser bea = createPlayer("Bea", here[0], here[1], 0.0, "age", 30, "location", "Old Town", "motto", "Lob it",
                "preferred", "Clay", "interest", "4.0");
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 31);
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.getProfileDao().createOrUpdateWithoutNotifyChange(ProfileDB.getInstanceFromParseUser(bea, 1.5));
        OpenHelperManager.releaseHelper();

        BookingFragmentActivity_ mine = open(bea);
        assertEquals(mine.getString(R.string.book_this_buddy), ProfileActivityTest.text(mine, R.id.header));
        waitFor("header profile", () -> ProfileActivityTest.text(mine, R.id.name).equals("Bea, 30"));
        assertEquals("District: Old Town", ProfileActivityTest.text(mine, R.id.location));
        assertEquals("Motto: \"Lob it\"", ProfileActivityTest.text(mine, R.id.motto));
        assertEquals("Skill level: 4.0", ProfileActivityTest.text(mine, R.id.interest));
        assertEquals("Score: 1.5", ProfileActivityTest.text(mine, R.id.rating_score));

        mine.findViewById(R.id.book_this_wingman).performClick();
        waitFor("booked", () -> "Booking sent".equals(ShadowToast.getTextOfLatestToast()));
        mine.findViewById(R.id.header_outgoing).performClick();
        ListView outgoing = tab(BookingOutgoingFragment.class, mine);
        waitFor("outgoing listed", () -> MainActivityTest.anyRowContains(outgoing, "Bea|"));
        assertTrue(MainActivityTest.anyRowContains(outgoing, "Status: Issued|"));

        ParseUser.logIn(bea.getUsername(), "secret");
        BookingFragmentActivity_ hers = open(me);
        ListView incoming = tab(BookingIncomingFragment.class, hers);
        waitFor("incoming listed", () -> MainActivityTest.anyRowContains(incoming, "Anna|"));
        // The click uses a freshly built view for position 0, the only booking.
        incoming.performItemClick(incoming.getAdapter().getView(0, null, incoming), 0, 0);
        waitFor("status dialog", () -> hers.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) hers.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment");
        Spinner states = (Spinner) dialog.getView().findViewById(R.id.spinner);
        // The spinner offers three states, with Accepted at index 1.
        assertEquals(3, states.getCount());
        assertEquals("Accepted", states.getItemAtPosition(1));
        states.setSelection(1);
        // A short settle lets the selection take effect before Save is clicked.
        settle(100);
        dialog.getView().findViewById(R.id.btn_save).performClick();
        waitFor("accepted", () -> MainActivityTest.anyRowContains(incoming, "Status: Accepted|"));
        // The booking is read back from the local server by Anna's id; after acceptance its stored
        // status is 2.
        JSONObject stored = getJsonObject("http://127.0.0.1:8088/mobile/get_all_bookings?userid=" + me.getObjectId())
                .getJSONArray("bookings").getJSONObject(0);
        assertEquals(2, stored.getInt("status"));

        // Still logged in as Bea, this opens her own bookings screen, so the header and the hidden
        // booking button follow the own-profile case.
        BookingFragmentActivity_ own = open(bea);
        assertEquals("My Bookings", ProfileActivityTest.text(own, R.id.header));
        assertEquals(View.GONE, own.findViewById(R.id.book_this_wingman).getVisibility());
    }
}
