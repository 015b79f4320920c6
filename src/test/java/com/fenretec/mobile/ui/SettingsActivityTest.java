/*
 * Drives the conversation screen, SettingsActivity_, opened for a partner's object id in the
 * "identifier" extra. A message from Bea is stored through MessageProvider first. The screen must
 * then show her name, leave no row matching status=1 and list the message. A reply must then exist
 * both as a Message from Anna to Bea and as a push naming her, and the header must open her
 * profile.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.provider.MessageProvider;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The settings conversation screen. */
public class SettingsActivityTest extends AppTest {

    @Test
    public void thePartnerIsShownTheConversationReadAndAMessageSent() throws Exception {
        double[] here = somewhere();
        ParseUser bea = createPlayer("Bea", here[0], here[1], 0.0, "age", 30, "profileThumbnail", ProfileActivityTest.picture(20, 20));
        createInstallation(bea);
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
        ContentValues unread = new ContentValues();
        // Keyed by Bea's id and stored before the screen is built; the status=1 wait below expects
        // the screen to mark it read.
        unread.put(MessageProvider.KEY_USER_OBJECT_ID, bea.getObjectId());
        unread.put(MessageProvider.KEY_MSG, "Are you free?");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessageProvider.CONTENT_URI, unread);

        SettingsActivity_ screen = Robolectric.buildActivity(SettingsActivity_.class,
                new Intent().putExtra("identifier", bea.getObjectId())).setup().get();
        waitFor("partner shown", () -> ProfileActivityTest.text(screen, R.id.title).equals("Bea"));
        waitFor("read", () -> storedMessages("status=1") == 0);
        ListView list = (ListView) screen.findViewById(R.id.message_list);
        waitFor("conversation listed", () -> MainActivityTest.rows(list).size() == 1);
        assertTrue(MainActivityTest.rows(list).get(0).startsWith("Are you free?|"));

        // The nanoTime suffix makes the text unique, so the queries and lastPushWith below match
        // this run's message and not an earlier one.
        String text = "Yes, at 5 " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.response)).setText(text);
        screen.findViewById(R.id.sendBtn).performClick();
        waitFor("sent", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).whereEqualTo("messageText", text).count() == 1);
        // Filters by sender alone, which finds the right row only while Anna has sent just this
        // one message.
        assertEquals(bea.getObjectId(), new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).getFirst()
                .getParseObject("receiver").getObjectId());
        waitFor("pushed", () -> MessagesFragmentTest.lastPushWith(text) != null);
        assertEquals(bea.getObjectId(), MessagesFragmentTest.lastPushWith(text).getJSONArray("users").getString(0));

        screen.findViewById(R.id.header).performClick();
        assertEquals(bea.getObjectId(), startedActivity(screen, ProfileActivity_.class).getStringExtra("identifier"));
        // a partner who cannot be fetched: nothing is shown, and send keeps the text
        SettingsActivity_ unknown = Robolectric.buildActivity(SettingsActivity_.class,
                new Intent().putExtra("identifier", "nobody")).setup().get();
        // A fixed settle instead of waitFor: with no partner there is no change on screen to poll
        // for.
        settle(1000);
        ((EditText) unknown.findViewById(R.id.response)).setText("Hello?");
        unknown.findViewById(R.id.sendBtn).performClick();
        // The unchanged text shows that send did not clear the field for a partner that could not
        // be fetched.
        assertEquals("Hello?", ProfileActivityTest.text(unknown, R.id.response));
    }
}
