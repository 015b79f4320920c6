/*
 * Seeds the local message table with one message from Bea, opens the conversation with her, and
 * sends one answer. The answer is followed to the list, the backend Message object, the push,
 * Anna's sent counter, Bea's welcome mail and drip count, and finally the header that opens Bea's
 * profile. mailTo reads the mails collected by a local HTTP endpoint.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.provider.MessageProvider;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reading and sending in a conversation. */
public class ConversationActivityTest extends AppTest {

    @Test
    public void theConversationIsShownReadAndAnswered() throws Exception {
        double[] here = somewhere();
        ParseUser bea = createPlayer("Bea Mueller", here[0], here[1], 0.0, "age", 30);
        createInstallation(bea);
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
        ContentValues received = new ContentValues();
        received.put(MessageProvider.KEY_USER_OBJECT_ID, bea.getObjectId());
        received.put(MessageProvider.KEY_NAME, "Bea Mueller");
        received.put(MessageProvider.KEY_MSG, "Tennis tonight?");
        // The received message is dated one minute back, so it lies before the answer typed later
        // and the list is expected to show it first.
        received.put(MessageProvider.KEY_TIMESTAMP, System.currentTimeMillis() - 60000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessageProvider.CONTENT_URI, received);

        ConversationActivity_ chat = Robolectric.buildActivity(ConversationActivity_.class,
                new Intent().putExtra("identifier", bea.getObjectId()).putExtra("name", "Bea Mueller")).setup().get();
        // The title is expected to show only "Bea", although the full name "Bea Mueller" is passed
        // in the intent.
        waitFor("partner shown", () -> "Bea".equals(((TextView) chat.findViewById(R.id.title)).getText().toString()));
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        waitFor("conversation shown", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Opening the conversation must leave no stored row for Bea with status 1; the ? in the
        // selection is bound to her object id.
        waitFor("read", () -> storedMessages("userid=? AND status=1", bea.getObjectId()) == 0);

        // The nanoTime suffix makes the text unique, so the Message query and the push lookup
        // cannot match leftovers from earlier runs.
        String text = "Yes, at 6! " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.response)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();
        waitFor("answer shown", () -> list.getChildCount() == 2);
        // The second row's texts, as joined by MainActivityTest.texts, must begin with the answer
        // followed by the "|" separator.
        assertTrue(MainActivityTest.texts(list.getChildAt(1)).startsWith(text + "|"));
        waitFor("message saved", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).count() == 1);
        ParseObject message = new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).getFirst();
        assertEquals(text, message.getString("messageText"));
        assertEquals(bea.getObjectId(), message.getParseObject("receiver").getObjectId());
        assertEquals(1, message.getInt("pushType"));
        waitFor("pushed", () -> MessagesFragmentTest.lastPushWith(text) != null);
        assertEquals(bea.getObjectId(), MessagesFragmentTest.lastPushWith(text).getJSONArray("users").getString(0));
        // The counter is first awaited at 1, then checked again after a pause, so a second
        // increment that lands late still fails the test.
        waitFor("counted", () -> ParseUser.getQuery().get(me.getObjectId()).getInt("messagesSent") == 1);
        waitFor("welcome mail", () -> mailTo(bea.getEmail()));
        waitFor("drip noted", () -> new ParseQuery<ParseObject>("AverageRating").whereEqualTo("user", bea).getFirst().getInt("signUpDrips") == 1);
        settle(500);
        assertEquals(1, ParseUser.getQuery().get(me.getObjectId()).getInt("messagesSent"));

        chat.findViewById(R.id.header).performClick();
        assertEquals(bea.getObjectId(), startedActivity(chat, ProfileActivity_.class).getStringExtra("identifier"));
    }

    /**
     * Fetches the mail list as a JSON array and stops at the first mail whose first "to" recipient
     * has this address. The result is whether that mail used the "dripWelcome" template; later
     * mails to the same address are never looked at, and an empty list or no match gives false.
     */
    private static boolean mailTo(String email) throws Exception {
        JSONArray mails = getJsonArray("http://127.0.0.1:8088/mails");
        for (int i = 0; i < mails.length(); i++) {
            if (mails.getJSONObject(i).getJSONObject("message").getJSONArray("to").getJSONObject(0).getString("email").equals(email)) {
                return "dripWelcome".equals(mails.getJSONObject(i).getString("template"));
            }
        }
        return false;
    }
}
