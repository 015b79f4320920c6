/*
 * Tests the profile screen for a coach seen by another player, for a star, for the own profile,
 * and deleting a conversation from a profile. Players and their data are created on the Parse
 * server first. open then builds ProfileActivity_ from an intent with the user's id and an action
 * number, and each check waits until the texts that fill in later appear. Buttons are checked by
 * the intent of the activity each click starts, and the full-screen picture by building that
 * activity from the captured intent. Native graphics mode lets the decoded bitmap report its real
 * width.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.util.ServerUtilities;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A player's profile, and its picture in full screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends AppTest {

    /** A picture of the given size, stored on the Parse server. */
    static ParseFile picture(int width, int height) throws Exception {
        // save is synchronous, so the file is stored and has its URL before a player is created
        // with it.
        ParseFile file = new ParseFile("picture.png", png(width, height));
        file.save();
        return file;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ProfileActivity_ open(ParseUser user, int action) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ProfileActivity_.class,
                new Intent().putExtra("identifier", user.getObjectId()).putExtra("action", action)).setup().get();
    }

    @Test
    public void aCoachsProfileShowsDetailsRatingsClubAndItsButtons() throws Exception {
        double[] here = somewhere();
        ParseUser club = createPlayer("TC Gruen", here[0], here[1] + 0.01, 0.0, "userType", 1);
        ParseUser rita = createPlayer("Rita", here[0], here[1], 1.0, "age", 25);
        ParseUser carla = createPlayer("Carla", here[0] + 0.01, here[1], 0.0, "age", 41, "userType", 3,
                "location", "Old Town", "motto", "Footwork first", "preferred", "Clay", "interest", "5.0",
                "charge", "40 EUR", "officialClub", club, "profilePic", picture(100, 50));
        ParseUser.logIn(rita.getUsername(), "secret");
        // Both ratings come from Rita, signed in just above, for Carla; the newer one, 4 with
        // "Very patient", is expected first in the list.
        ServerUtilities.storeRating(RuntimeEnvironment.getApplication(), carla, rita, 3, "Great coach");
        ServerUtilities.storeRating(RuntimeEnvironment.getApplication(), carla, rita, 4, "Very patient");

        ProfileActivity_ profile = open(carla, 11);
        waitFor("profile shown", () -> text(profile, R.id.name).equals("Carla, 41"));
        waitFor("ratings shown", () -> ((ListView) profile.findViewById(R.id.ratings_list)).getAdapter() != null
                && ((ListView) profile.findViewById(R.id.ratings_list)).getAdapter().getCount() == 2);
        // (3 + 4) / 2 / 2 + 0.2 for the picture, shown to one decimal
        waitFor("score shown", () -> text(profile, R.id.rating_score).equals("Score: " + new DecimalFormat("#.#").format(1.95)));
        // Carla is 0.01 off in the first coordinate, shown as 0.7 mi, as on the main list.
        assertEquals("0.7 mi away", text(profile, R.id.distance));
        assertTrue(text(profile, R.id.last_seen).startsWith(", last seen "));
        assertEquals("Old Town", text(profile, R.id.location_text));
        // Layout bounds: the label must end at or above the top of its value.
        assertTrue("label above value", profile.findViewById(R.id.location).getBottom() <= profile.findViewById(R.id.location_text).getTop());
        assertEquals("Footwork first", text(profile, R.id.motto));
        assertEquals("5.0", text(profile, R.id.interest_text));
        assertTrue(text(profile, R.id.charge).contains("40 EUR"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.badge).getVisibility());
        // On another player's profile the edit button reads "message" and opens a chat, as the
        // click below checks.
        assertEquals(profile.getString(R.string.message), text(profile, R.id.btn_edit));
        ListView ratings = (ListView) profile.findViewById(R.id.ratings_list);
        String newest = MainActivityTest.texts(ratings.getAdapter().getView(0, null, ratings));
        // The row's flattened text is passed as the failure message.
        assertTrue(newest, newest.startsWith("Rita, 25|") && newest.endsWith("|\"Very patient\"|"));

        // Each click is checked by the intent it starts: the rating row opens the rater's profile,
        // the edit button the chat with Carla, the rating button GiveRatingActivity_ for Carla and
        // the club icon the club's profile.
        ratings.performItemClick(ratings.getAdapter().getView(0, null, ratings), 0, 0);
        assertEquals(rita.getObjectId(), startedActivity(profile, ProfileActivity_.class).getStringExtra("identifier"));
        profile.findViewById(R.id.btn_edit).performClick();
        assertEquals(carla.getObjectId(), startedActivity(profile, ConversationActivity_.class).getStringExtra("identifier"));
        profile.findViewById(R.id.btn_rating).performClick();
        assertEquals(carla.getObjectId(), startedActivity(profile, GiveRatingActivity_.class).getStringExtra("identifier"));
        profile.findViewById(R.id.club_icon).performClick();
        assertEquals(club.getObjectId(), startedActivity(profile, ClubProfileActivity_.class).getStringExtra("identifier"));

        profile.findViewById(R.id.profile_image).performClick();
        Intent full = startedActivity(profile, ShowImageFullScreen_.class);
        // The full-screen activity gets the picture by its server URL under "image_blob_key".
        assertEquals(carla.getParseFile("profilePic").getUrl(), full.getStringExtra("image_blob_key"));
        ShowImageFullScreen_ image = Robolectric.buildActivity(ShowImageFullScreen_.class, full).setup().get();
        ImageView picture = (ImageView) image.findViewById(R.id.profile_image);
        // The picture was saved at 100 by 50, so a width of 100 shows that the stored file itself
        // was loaded.
        waitFor("picture shown", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 100);
    }

    @Test
    public void aStarShowsItsOwnFollowersAndTheOwnProfileOffersEditing() throws Exception {
        double[] here = somewhere();
        // For this player the preferred text carries the follower count, checked below to end in
        // 42.
        ParseUser star = createPlayer("Steffi", here[0], here[1], 0.0, "age", 30, "userType", 5, "preferred", "Grass",
                "numberFollowers", 42);
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30, "numberFollowers", 3, "preferred", "Hard court");

        ProfileActivity_ profile = open(star, 11);
        waitFor("profile shown", () -> text(profile, R.id.preferred).contains("Number of Followers"));
        assertTrue(text(profile, R.id.preferred), text(profile, R.id.preferred).endsWith("42"));

        // Action 1 opens the profile as the own one: no rating button, and the edit button leads
        // to EditProfileActivity_ with action 1.
        ProfileActivity_ own = open(me, 1);
        waitFor("own profile shown", () -> text(own, R.id.name).equals("Anna, 30"));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.btn_rating).getVisibility());
        // a player with no club: the preferred text stands under its label
        assertEquals(own.getString(R.string.profile_preferred), text(own, R.id.preferred));
        assertEquals("Hard court", text(own, R.id.preferred_text));
        // isShown together with a positive height means the text is laid out visibly, not only
        // set.
        assertTrue(own.findViewById(R.id.preferred_text).isShown() && own.findViewById(R.id.preferred_text).getHeight() > 0);
        own.findViewById(R.id.btn_edit).performClick();
        assertEquals(1, startedActivity(own, EditProfileActivity_.class).getIntExtra("action", 0));
    }

    @Test
    public void theDeleteButtonDeletesTheConversationOnTheOwnSideOnly() throws Exception {
        double[] here = somewhere();
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
        ParseUser bea = createPlayer("Bea", here[0], here[1], 1.0, "age", 30);
        MessagesFragmentTest.send(bea, me, "Hi Anna");
        ParseUser.logIn(me.getUsername(), "secret");
        // Sent as the signed-in Anna, so the two queries below each find exactly one message.
        MessagesFragmentTest.send(ParseUser.getCurrentUser(), bea, "Hi Bea");
        ParseQuery<ParseObject> toMe = new ParseQuery<ParseObject>("Message").whereEqualTo("receiver", me);
        ParseQuery<ParseObject> fromMe = new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me);
        waitFor("messages saved", () -> toMe.count() == 1 && fromMe.count() == 1);
        ContentValues row = new ContentValues();
        row.put(MessageProvider.KEY_USER_OBJECT_ID, bea.getObjectId());
        // A local row for Bea, so the delete also has local rows to remove.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessageProvider.CONTENT_URI, row);

        ProfileActivity_ profile = open(bea, 11);
        waitFor("profile shown", () -> text(profile, R.id.name).equals("Bea, 30"));
        profile.findViewById(R.id.deleteMessages).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Own side only: Anna receives the first message and sends the second, so only
        // deletedReceiver on the one and deletedSender on the other may be set, and the opposite
        // flags stay unset.
        waitFor("flagged", () -> toMe.getFirst().getBoolean("deletedReceiver") && fromMe.getFirst().getBoolean("deletedSender"));
        assertNull(toMe.getFirst().get("deletedSender"));
        assertNull(fromMe.getFirst().get("deletedReceiver"));
        // The server also records Bea in Anna's deletedMessages.
        assertEquals(Arrays.asList(bea.getObjectId()), ParseUser.getQuery().get(me.getObjectId()).getList("deletedMessages"));
        waitFor("rows removed", () -> storedMessages("userid=?", bea.getObjectId()) == 0);
    }
}
