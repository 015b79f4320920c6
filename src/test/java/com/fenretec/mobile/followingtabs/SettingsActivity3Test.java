/*
 * Checks the top stars and followers tabs of SettingsActivity3_. Two stars with userType 5 and
 * large follower counts are placed just north and south of the user, and a fan whose following
 * list holds the user just east. After the main screen is opened, the stars list must put B above
 * A and show A's distance, and the followers tab must list the fan. Two clicks on A's tick must
 * toast Followed and leave the user's server following list holding only A. Clicking A's row must
 * start ProfileActivity_ with A's id and action 11.
 */
package com.fenretec.mobile.followingtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.MainActivityTest;
import com.fenretec.mobile.ui.ProfileActivity_;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The top stars and the following tabs, with the follow tick. */
@Config(qualifiers = "en-rGB")
public class SettingsActivity3Test extends AppTest {

    /**
     * Returns the first row index whose text contains the given text, or -1 when none does;
     * matching is by containment, so the tag is what keeps names apart.
     */
    private static int rowOf(List<String> rows, String text) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void starsAreRankedFollowersListedAndTheTickFollows() throws Exception {
        double[] here = somewhere();
        // The modulo keeps the tag to at most five digits while still differing between runs.
        String tag = String.valueOf(System.nanoTime() % 100000);
        // Star A has 1000010 followers and Star B 1000020; their latitudes are 0.01 degrees north
        // and south of the user.
        createPlayer("Star A" + tag, here[0] + 0.01, here[1], 2.0, "age", 30, "userType", 5, "numberFollowers", 1000010);
        createPlayer("Star B" + tag, here[0] - 0.01, here[1], 2.0, "age", 31, "userType", 5, "numberFollowers", 1000020);
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30, "interest", "3.5");
        ParseUser fan = createPlayer("Fan" + tag, here[0], here[1] + 0.01, 1.0, "age", 22, "interest", "3.0",
                "following", Arrays.asList(me.getObjectId()));
        ParseUser.logIn(me.getUsername(), "secret");
        setDeviceLocation(here[0], here[1]);
        MainActivityTest.openMain(ParseUser.getCurrentUser());

        SettingsActivity3_ tabs = Robolectric.buildActivity(SettingsActivity3_.class).setup().get();
        waitFor("pages shown", () -> TopStarsFragment.getInstance().getView() != null);
        ListView stars = (ListView) TopStarsFragment.getInstance().getView().findViewById(R.id.wingmen_list);
        waitFor("stars listed", () -> rowOf(MainActivityTest.rows(stars), "Star A" + tag) >= 0);
        List<String> rows = MainActivityTest.rows(stars);
        // B, with more followers, must be listed above A.
        assertTrue(rowOf(rows, "Star B" + tag) < rowOf(rows, "Star A" + tag));
        // 0.01 degrees of latitude is about 1.11 km, which the row shows rounded as 1.1 km.
        assertTrue(rows.get(rowOf(rows, "Star A" + tag)).contains("|1.1 km away|"));

        tabs.findViewById(R.id.header_messages).performClick();
        ListView following = (ListView) FollowersFragment.getInstance().getView().findViewById(R.id.wingmen_list);
        waitFor("fan listed", () -> rowOf(MainActivityTest.rows(following), "Fan" + tag + ", 22") >= 0);

        int star = rowOf(MainActivityTest.rows(stars), "Star A" + tag);
        // getView with a null convertView builds a fresh row bound to A's position, so the tick
        // clicks act on that row.
        android.view.View row = stars.getAdapter().getView(star, null, stars);
        row.findViewById(R.id.tick).performClick();
        // The toast checked is the one left after both clicks.
        row.findViewById(R.id.tick).performClick();
        assertEquals("Followed Star A" + tag + ", 30", ShadowToast.getTextOfLatestToast());
        // The star's object id is read from the row's ViewHolder tag.
        String starId = ((com.fenretec.mobile.ui.adapter.SettingsListAdapter.ViewHolder) row.getTag()).parseUserObjectId;
        // Polled until the saved following list is exactly this one id.
        waitFor("followed", () -> Arrays.asList(starId).equals(ParseUser.getQuery().get(me.getObjectId()).getList("following")));
        stars.performItemClick(row, star, 0);
        Intent profile = startedActivity(tabs, ProfileActivity_.class);
        assertEquals(starId, profile.getStringExtra("identifier"));
        assertEquals(11, profile.getIntExtra("action", 0));
    }
}
