/*
 * Seeds the legacy backend on port 8088 with profiles, ratings and a picture, under names unique
 * to the run. It then drives the splash activity's migration steps and checks what lands on the
 * Parse server. A second test sets up two conversations from one broadcaster, only one of them
 * answered, and checks that removeConos marks only the unanswered one. The checks poll the server
 * with waitFor, since the migration works in the background.
 */
package com.fenretec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.fenretec.mobile.util.ServerUtilities;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Moving the users, ratings and conversations of the legacy backend to Parse. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MigrationTest extends AppTest {

    /**
     * One legacy profile as the backend stores it. Coordinates are strings, and averageRating is
     * 1.5 for every profile built here.
     */
    private static JSONObject profile(String account, String oldId, String name, String interest) throws Exception {
        return new JSONObject().put("account", account).put("userid", oldId).put("name", name).put("gender", 1).put("age", 28)
                .put("interest", interest).put("lat", "48.1").put("lng", "11.5").put("location", "Munich").put("motto", "Go")
                .put("preferred", "Mornings").put("photo", "").put("averageRating", 1.5);
    }

    @Test
    public void legacyUsersAndRatingsMoveToParse() throws Exception {
        // nanoTime makes the emails and old ids unique, so users left over from earlier runs do
        // not match the queries below.
        String tag = String.valueOf(System.nanoTime());
        String rated = "rated-" + tag + "@example.com";
        // Gaby's photo names the blob holding a 300x200 PNG, and Boris rates Gaby 4, referring to
        // her by her old id.
        assertEquals(200, post("http://127.0.0.1:8088/store", new JSONObject()
                .put("profiles", new JSONArray().put(profile(rated, "old-a-" + tag, "Gaby", "intermediate").put("photo", "blob-" + tag))
                        .put(profile("rater-" + tag + "@example.com", "old-b-" + tag, "Boris", "advanced")))
                .put("ratings", new JSONObject().put("old-a-" + tag, new JSONArray().put(new JSONObject().put("id", 1)
                        .put("comment", "Fair play").put("rating", 4).put("timestamp", 1000).put("ratingFromUserId", "old-b-" + tag))))
                .put("images", new JSONObject().put("blob-" + tag, Base64.encodeToString(png(300, 200), Base64.NO_WRAP)))));
        ParseSplashActivity_ splash = Robolectric.buildActivity(ParseSplashActivity_.class).setup().get();

        splash.signUpAllUsersInBackground();
        // Both moved users carry the tag in oldUserId, so a count of 2 means the user step is
        // done.
        waitFor("users moved", () -> ParseUser.getQuery().whereContains("oldUserId", tag).count() == 2);
        ParseUser gaby = ParseUser.getQuery().whereEqualTo("email", rated).getFirst();
        assertEquals("Gaby", gaby.getString("name"));
        // The legacy interest "intermediate" is expected to arrive as "3.5".
        assertEquals("3.5", gaby.getString("interest"));
        assertEquals(0, gaby.getInt("userType"));
        assertEquals(48.1, gaby.getParseGeoPoint("geoPoint").getLatitude(), 1e-9);
        // Both the picture and its thumbnail must be set from the one legacy blob; they are polled
        // separately from the user row.
        waitFor("picture moved", () -> ParseUser.getQuery().get(gaby.getObjectId()).getParseFile("profilePic") != null
                && ParseUser.getQuery().get(gaby.getObjectId()).getParseFile("profileThumbnail") != null);
        waitFor("rating moved", () -> new ParseQuery<ParseObject>("AverageRating").whereEqualTo("user", gaby).count() == 1);
        assertEquals(1.5, new ParseQuery<ParseObject>("AverageRating").whereEqualTo("user", gaby).getFirst().getDouble("averageRating"), 1e-9);

        // Started only after the users are on Parse, so the rating's sender and receiver exist to
        // point at.
        splash.signUpAllRatingsInBackground();
        waitFor("ratings moved", () -> new ParseQuery<ParseObject>("UserRatings").whereEqualTo("receiver", gaby).count() == 1);
        ParseObject rating = new ParseQuery<ParseObject>("UserRatings").whereEqualTo("receiver", gaby).include("sender").getFirst();
        assertEquals("Fair play", rating.getString("comment"));
        assertEquals(4, rating.getInt("rating"));
        assertEquals("Boris", rating.getParseObject("sender").getString("name"));
    }

    @Test
    public void conversationsThatWereNeverAnsweredAreMarkedAsBroadcasts() throws Exception {
        ParseUser silent = signUp("Silent");
        ParseUser broadcaster = signUp("Broadcaster");
        broadcaster.put("lastBroadcast", new Date());
        broadcaster.save();
        ParseUser answered = signUp("Answerer");
        // The answerer's reply to the broadcaster. The wait below makes sure it is saved before
        // removeConos runs.
        ServerUtilities.createMessage(RuntimeEnvironment.getApplication(), answered, "Count me in", broadcaster, 1, null);
        ParseObject toSilent = ParseObject.create("Conversation");
        toSilent.put("user1", broadcaster);
        toSilent.put("user2", ParseObject.createWithoutData(ParseUser.class, silent.getObjectId()));
        ParseObject toAnswered = ParseObject.create("Conversation");
        toAnswered.put("user1", broadcaster);
        toAnswered.put("user2", ParseObject.createWithoutData(ParseUser.class, answered.getObjectId()));
        ParseObject.saveAll(java.util.Arrays.asList(toSilent, toAnswered));
        waitFor("answer saved", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("receiver", broadcaster).count() == 1);

        Robolectric.buildActivity(ParseSplashActivity_.class).setup().get().removeConos();

        // The unanswered conversation gets the broadcaster's object id in its broadcaster field.
        waitFor("marked", () -> broadcaster.getObjectId().equals(ParseQuery.getQuery("Conversation").get(toSilent.getObjectId()).getString("broadcaster")));
        // An absent field gives nothing to wait for, so the test lets the background work run for
        // half a second before checking it.
        settle(500);
        assertFalse(ParseQuery.getQuery("Conversation").get(toAnswered.getObjectId()).has("broadcaster"));
    }
}
