/*
 * Tests two ServerUtilities queries against players placed around a point from somewhere().
 * nearbyBuddies must keep a near player whose "interest" lies in the skill range, and drop one
 * below that range and one far away. sendBuddyBroadcastRequestAndStoreOnCloud with a "club" filter
 * must count one recipient and store a Message whose text names the club. Both tests use filter(),
 * which fixes distance and ages and varies only the skill bounds, and both share one FilterData
 * instance.
 */
package com.fenretec.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.ui.MainActivity_;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The query rules that the nearby list and the broadcast rest on. */
public class ServerUtilitiesTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FilterData filterData = FilterData_.getInstance_(context);

    private static Map<String, String> filter(String skillMin, String skillMax) {
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("distance", "3");
        filter.put("skill_level_min", skillMin);
        filter.put("skill_level_max", skillMax);
        filter.put("ageMin", "18");
        filter.put("ageMax", "100");
        return filter;
    }

    @Test
    public void nearbyPlayersAreThoseInTheSkillRangeAndNotUsersFarAway() throws Exception {
        double[] here = somewhere();
        // 0.01 degrees of latitude is about 1.1 km from Me and 20 degrees about 2,200 km, so only
        // Distant lies far beyond the filter's distance of 3.
        createPlayer("Upper", here[0] + 0.01, here[1], 1.0, "age", 30, "interest", "4.5");
        createPlayer("Lower", here[0] + 0.01, here[1], 1.0, "age", 30, "interest", "3.0");
        createPlayer("Distant", here[0] + 20, here[1], 1.0, "age", 30, "interest", "4.0");
        ParseUser me = createPlayer("Me", here[0], here[1], 1.0, "age", 30, "interest", "4.0");

        List<String> names = new ArrayList<String>();
        // Built without setup(), so none of the activity's lifecycle methods run.
        for (TBParseAverageRating row : ServerUtilities.nearbyBuddies(Robolectric.buildActivity(MainActivity_.class).get(),
                context, me, filter("3.6", "4.5"), filterData, "English (United States)")) {
            names.add(row.getParseUser("user").getString("name"));
        }

        assertTrue(names.contains("Upper"));
        assertFalse(names.contains("Lower"));
        assertFalse(names.contains("Distant"));
    }

    @Test
    public void aTargetedBroadcastNamesTheTargetedClub() throws Exception {
        double[] here = somewhere();
        ParseUser target = createPlayer("TC Target", here[0] + 0.5, here[1], 0.0, "userType", 1);
        ParseUser home = createPlayer("TC Home", here[0] - 0.5, here[1], 0.0, "userType", 1);
        createPlayer("Member", here[0] + 0.001, here[1], 1.0, "age", 30, "interest", "4.0", "officialClub", target);
        ParseUser me = createPlayer("Me", here[0], here[1], 1.0, "age", 30, "interest", "4.0", "officialClub", home);
        // The stored text at the end expects this display name for the club's id.
        filterData.putclubForGUI("TC Target", target.getObjectId());
        // 1.5 to 7.0 keeps Member's 4.0, so only the club filter decides who is reached.
        Map<String, String> filter = filter("1.5", "7.0");
        filter.put("club", target.getObjectId());

        int count = ServerUtilities.sendBuddyBroadcastRequestAndStoreOnCloud(me, "Who plays on Sunday?",
                new ParseGeoPoint(here[0], here[1]), null, context, filter, filterData, "English (United States)");

        assertEquals(1, count);
        waitFor("stored", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).count() == 1);
        assertEquals("Targeted Broadcast to within TC Target: Who plays on Sunday?",
                new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).getFirst().getString("messageText"));
    }
}
