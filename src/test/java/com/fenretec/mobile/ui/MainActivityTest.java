/*
 * Tests the main screen: its nearby list, the filter dialog, the tab headers, and listing once a
 * location becomes known. rows and texts turn each adapter position into one string of its texts,
 * each followed by "|", so a test can match a whole row with one substring; the other screen tests
 * use them too. Every dialog here is found by the single tag "EditBookingDialogFragment", so each
 * step waits for that tag to vanish before the next dialog is opened and looked up.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's nearby list, its filter and its tabs. */
public class MainActivityTest extends AppTest {

    /** Each row's texts, as the list shows them. */
    public static List<String> rows(ListView list) {
        // Each position is built afresh through getView with no recycled view, so rows outside the
        // visible area are read too; a list with no adapter yields an empty list.
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Flattens a view tree depth-first: a TextView, including subclasses such as buttons, gives
     * its text plus "|", a ViewGroup gives its children's results in child order, and any other
     * view gives "". For example, a row holding the texts "Pia, 30", "0.7 mi away" and "NTRP 4.0"
     * becomes "Pia, 30|0.7 mi away|NTRP 4.0|".
     */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * A plain substring match on the flattened row, so a pattern may span several texts joined by
     * "|".
     */
    public static boolean anyRowContains(ListView list, String text) {
        for (String row : rows(list)) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static EditFilterDialogFragment openFilter(MainActivity_ main) {
        main.findViewById(R.id.edit_filter).performClick();
        waitFor("filter dialog", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") != null);
        return (EditFilterDialogFragment) main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment");
    }

    /** The main screen of a new user, with the broadcast invitation for new users closed. */
    public static MainActivity_ openMain(ParseUser me) {
        return openMain(me, Robolectric.buildActivity(MainActivity_.class, new Intent().putExtra("identifier", me.getObjectId())).setup());
    }

    /**
     * The dialog must first be seen and then dismissed; waiting only for its absence would pass at
     * once and prove nothing.
     */
    public static MainActivity_ openMain(ParseUser me, ActivityController<MainActivity_> controller) {
        MainActivity_ main = controller.get();
        waitFor("broadcast invitation", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment")).dismiss();
        waitFor("invitation closed", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") == null);
        return main;
    }

    @Test
    public void nearbyPlayersAreListedFilteredAndOpened() throws Exception {
        double[] here = somewhere();
        // other tests' players may stand within the radius: the own row is found by a name of this test
        String run = " " + System.nanoTime();
        createPlayer("Pia", here[0] + 0.01, here[1], 2.5, "age", 30, "gender", 1, "interest", "4.0", "userType", 0);
        createPlayer("Sportshop", here[0] + 0.01, here[1] + 0.01, 0.0, "age", 5, "userType", 2);
        // Faraway sits 10 off in the first coordinate, far outside the list, while Sportshop is as
        // close as Pia yet asserted absent, so something other than distance leaves it out.
        createPlayer("Faraway", here[0] + 10, here[1], 1.0, "age", 40, "gender", 1, "interest", "3.0", "userType", 0);
        ParseUser club = createPlayer("TC Nord", here[0] - 0.01, here[1], 0.0, "userType", 1);
        createPlayer("Tom", here[0] - 0.01, here[1], 1.0, "age", 33, "gender", 0, "interest", "3.5", "userType", 0, "officialClub", club);
        createPlayer("Ben", here[0] - 0.01, here[1], 1.0, "age", 33, "gender", 0, "interest", "3.5", "userType", 0);
        ParseUser me = createPlayer("Max" + run, here[0], here[1], 2.0, "age", 35, "gender", 0, "interest", "3.5",
                "userType", 0, "motto", "Play hard");
        setDeviceLocation(here[0], here[1]);
        MainActivity_ main = openMain(me);
        ListView list = (ListView) main.findViewById(R.id.wingmen_list);
        waitFor("Pia listed", () -> anyRowContains(list, "Pia, 30"));
        // laid out inside the window, where the user sees it
        waitFor("rows shown", () -> list.getChildCount() > 0 && list.getChildAt(0).getGlobalVisibleRect(new Rect()));

        assertEquals("Max" + run + ", 35, male", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals("\"Play hard\"", ((TextView) main.findViewById(R.id.motto)).getText().toString());
        // Pia is 0.01 off in the first coordinate, which the row shows as "0.7 mi away"; 0.01
        // degree of latitude is about 1.1 km.
        assertTrue(anyRowContains(list, "Pia, 30|0.7 mi away|NTRP 4.0"));
        assertFalse(anyRowContains(list, "Sportshop"));
        assertFalse(anyRowContains(list, "Faraway"));

        EditFilterDialogFragment filter = openFilter(main);
        ((Spinner) filter.getView().findViewById(R.id.spinner_gender)).setSelection(1);
        settle(100);
        filter.getView().findViewById(R.id.btn_save).performClick();
        waitFor("Pia filtered out", () -> !anyRowContains(list, "Pia") && anyRowContains(list, "Max" + run + ", 35"));
        assertTrue(((TextView) main.findViewById(R.id.filter_text)).getText().toString().contains("Gender: men"));
        assertEquals(7, main.getSharedPreferences("fenretec", Context.MODE_PRIVATE).getInt("distance", 0));

        List<String> shown = rows(list);
        int row = 0;
        // The own row is found by its run-unique name; if it were missing, get would throw
        // IndexOutOfBoundsException instead of looping on.
        while (!shown.get(row).startsWith("Max" + run + ", 35")) {
            row++;
        }
        // The row index serves as both position and id; clicking the own row must open
        // ProfileActivity_ with the user's id and action 1.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent own = startedActivity(main, ProfileActivity_.class);
        assertEquals(me.getObjectId(), own.getStringExtra("identifier"));
        assertEquals(1, own.getIntExtra("action", 0));

        ViewPager pager = (ViewPager) main.findViewById(R.id.simplepager);
        main.findViewById(R.id.header_messages).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.header_wingmen).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The club spinner can only offer "TC Nord" once FilterData_ holds it, and the earlier
        // filter dialog must be gone, or openFilter would return that old fragment under the
        // shared tag.
        waitFor("clubs fetched", () -> FilterData_.getInstance_(main).getClubName2ObjectIdForGUI().containsKey("TC Nord"));
        waitFor("filter closed", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") == null);
        EditFilterDialogFragment clubFilter = openFilter(main);
        Spinner clubs = (Spinner) clubFilter.getView().findViewById(R.id.spinner_club);
        // If no item matches, the selection stays as it was and the "members only" wait is what
        // fails.
        for (int i = 0; i < clubs.getCount(); i++) {
            if ("TC Nord".equals(clubs.getItemAtPosition(i))) {
                clubs.setSelection(i);
            }
        }
        settle(100);
        clubFilter.getView().findViewById(R.id.btn_save).performClick();
        // Tom names TC Nord as officialClub and Ben does not, so only Tom remains.
        waitFor("members only", () -> anyRowContains(list, "Tom, 33") && !anyRowContains(list, "Ben, 33"));
    }

    @Test
    public void nearbyPlayersAreListedOnceThePlaceBecomesKnown() throws Exception {
        double[] here = somewhere();
        createPlayer("Pia", here[0] + 0.01, here[1], 2.5, "age", 30, "interest", "4.0", "userType", 0);
        ParseUser me = createPlayer("Max", here[0], here[1], 2.0, "age", 35, "interest", "3.5", "userType", 0);
        // location on, but no place known yet when the screen opens
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity_ main = openMain(me);
        // The screen runs for a while with no location before setDeviceLocation, so Pia's row has
        // to come from the later location update.
        settle(1000);

        setDeviceLocation(here[0], here[1]);
        ListView list = (ListView) main.findViewById(R.id.wingmen_list);
        waitFor("Pia listed", () -> anyRowContains(list, "Pia, 30"));
    }
}
