/*
 * Rates a player on the rating screen; open builds it for the player's id and waits until a name
 * appears. A four-star rating with a comment must store a UserRatings row from Rita to Carla, set
 * Carla's average, write an announcement Message, push it, and close the screen. A comment of "ok"
 * is refused with a toast and stores nothing. A screen that loads its player while only created
 * must have a clickable submit button once started and resumed.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Giving a rating. */
public class GiveRatingActivityTest extends AppTest {

    private static GiveRatingActivity_ open(ParseUser toRate) {
        GiveRatingActivity_ rating = Robolectric.buildActivity(GiveRatingActivity_.class,
                new Intent().putExtra("identifier", toRate.getObjectId())).setup().get();
        waitFor("user to rate shown", () -> ProfileActivityTest.text(rating, R.id.name).length() > 0);
        return rating;
    }

    @Test
    public void aRatingIsStoredAveragedAndAnnouncedToTheRatedPlayer() throws Exception {
        double[] here = somewhere();
        ParseUser carla = createPlayer("Carla", here[0], here[1], 0.0, "age", 41);
        // Carla gets an installation, and the push check below looks for her id among the users.
        createInstallation(carla);
        ParseUser rita = createPlayer("Rita", here[0], here[1], 1.0, "age", 25);
        GiveRatingActivity_ rating = open(carla);

        // Four stars are expected to be stored as rating 4.
        rating.findViewById(R.id.star4).performClick();
        ((EditText) rating.findViewById(R.id.leave_comment)).setText("Great lesson");
        rating.findViewById(R.id.btn_submit).performClick();

        waitFor("thanked", () -> rating.getString(R.string.give_rating_save_success).equals(ShadowToast.getTextOfLatestToast()));
        ParseObject stored = new ParseQuery<ParseObject>("UserRatings").whereEqualTo("receiver", carla).getFirst();
        assertEquals(4, stored.getInt("rating"));
        assertEquals("Great lesson", stored.getString("comment"));
        assertEquals(rita.getObjectId(), stored.getParseObject("sender").getObjectId());
        // After this single rating of 4, Carla's stored average is expected to be 2.0.
        assertEquals(2.0, new ParseQuery<ParseObject>("AverageRating").whereEqualTo("user", carla).getFirst().getDouble("averageRating"), 1e-9);
        // The announcement names the rater, Rita, who is the sender stored in the rating.
        String announcement = "Rita just gave you a rating, please give one back if you haven't already.";
        waitFor("announced", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("receiver", carla)
                .whereEqualTo("messageText", announcement).count() == 1);
        waitFor("pushed", () -> MessagesFragmentTest.lastPushWith(announcement) != null
                && MessagesFragmentTest.lastPushWith(announcement).getJSONArray("users").toString().contains(carla.getObjectId()));
        waitFor("closed", () -> rating.isFinishing());
    }

    @Test
    public void aTooShortCommentIsRefused() throws Exception {
        double[] here = somewhere();
        ParseUser carla = createPlayer("Carla", here[0], here[1], 0.0, "age", 41);
        createPlayer("Rita", here[0], here[1], 1.0, "age", 25);
        GiveRatingActivity_ rating = open(carla);

        rating.findViewById(R.id.star2).performClick();
        ((EditText) rating.findViewById(R.id.leave_comment)).setText("ok");
        rating.findViewById(R.id.btn_submit).performClick();

        // The refusal toast is checked right after the click without waiting, so it must be shown
        // synchronously.
        assertEquals(rating.getString(R.string.some_more_info), ShadowToast.getTextOfLatestToast());
        // The pause gives a late send the chance to arrive, so a count of zero shows that nothing
        // was stored.
        settle(500);
        assertEquals(0, new ParseQuery<ParseObject>("UserRatings").whereEqualTo("receiver", carla).count());
    }

    @Test
    public void aPlayerLoadedWhileTheScreenWasAwayCanBeRatedOnReturn() throws Exception {
        double[] here = somewhere();
        ParseUser carla = createPlayer("Carla", here[0], here[1], 0.0, "age", 41);
        createPlayer("Rita", here[0], here[1], 1.0, "age", 25);
        // Only create runs here, so the player loads while the screen is not yet started or
        // resumed.
        ActivityController<GiveRatingActivity_> away = Robolectric.buildActivity(GiveRatingActivity_.class,
                new Intent().putExtra("identifier", carla.getObjectId())).create();
        waitFor("user to rate shown", () -> ProfileActivityTest.text(away.get(), R.id.name).length() > 0);
        away.start().resume();
        // The submit button must still be clickable once the screen comes back after loading while
        // away.
        assertTrue(away.get().findViewById(R.id.btn_submit).isClickable());
    }
}
