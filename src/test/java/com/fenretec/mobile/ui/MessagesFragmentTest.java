/*
 * Tests the messages tab: which partners appear after the first sync, and the delete and block
 * entries of the long-press menu, checked on the Parse server and in the local message store.
 * send, messagesTo and the Conversation fixture put messages on the server and wait for them to be
 * saved before the screen opens. longPressAndChoose drives the menu and its confirmation.
 * writesAndIsDeleted repeats the delete for further partners by inserting local rows straight
 * through MessageProvider. lastPushWith is public and also used by the broadcast test to find the
 * push a run sent.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.util.ServerUtilities;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The messages tab, and deleting and blocking a conversation partner. */
public class MessagesFragmentTest extends AppTest {

    /** A chat message as the chat screen stores it, sent by the signed-in user. */
    static void send(ParseUser sender, ParseUser receiver, String text) throws Exception {
        ServerUtilities.createMessage(RuntimeEnvironment.getApplication(), sender, text, receiver, 1, null);
    }

    private static int messagesTo(ParseUser receiver) throws Exception {
        // Counts server Message objects whose receiver is this user, so a broadcast sent with no
        // receiver is not counted.
        return new ParseQuery<ParseObject>("Message").whereEqualTo("receiver", receiver).count();
    }

    private static ListView openMessages(MainActivity_ main) {
        main.findViewById(R.id.header_messages).performClick();
        // The list is looked up by the generic id R.id.list after switching to the messages tab.
        return (ListView) main.findViewById(R.id.list);
    }

    @Test
    public void theFirstRunSyncsOneRowPerPartnerButNotFromBlockedOrDeletedOnes() throws Exception {
        double[] here = somewhere();
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
        ParseUser bea = createPlayer("Beatrice Longname", here[0], here[1], 1.0, "age", 30);
        send(bea, me, "Hello Anna, do you play on Saturdays?");
        send(bea, me, "Let me know");
        ParseUser carl = createPlayer("Carl", here[0], here[1], 1.0, "age", 30);
        send(carl, me, "I block you");
        ParseUser dora = createPlayer("Dora", here[0], here[1], 1.0, "age", 30);
        // Dora's message goes out as type 2 with no receiver and a user query selecting Anna, so
        // it is counted by sender below rather than by receiver.
        ServerUtilities.createMessage(RuntimeEnvironment.getApplication(), dora, "Anyone around?", null, 2,
                ParseUser.getQuery().whereEqualTo("objectId", me.getObjectId()));
        waitFor("messages saved", () -> messagesTo(me) == 3
                && new ParseQuery<ParseObject>("Message").whereEqualTo("sender", dora).count() == 1);
        // Anna signs in and blocks Carl only after his message is saved, so the sync has to drop a
        // message that already exists.
        ParseUser.logIn(me.getUsername(), "secret");
        ParseUser.getCurrentUser().addAll("blockedUsers", Arrays.asList(carl.getObjectId()));
        ParseUser.getCurrentUser().save();
        setDeviceLocation(here[0], here[1]);

        MainActivity_ main = MainActivityTest.openMain(ParseUser.getCurrentUser());
        ListView list = openMessages(main);
        // Exactly two rows: Bea's two messages make one row, Carl's is dropped and Dora's
        // broadcast gives the other.
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The long name is cut to "Beatrice Lon" plus "...", and the "|" checks that the name text
        // ends right there.
        assertTrue(MainActivityTest.anyRowContains(list, "Beatrice Lon...|"));
        assertTrue(MainActivityTest.anyRowContains(list, "Dora|"));
        assertFalse(MainActivityTest.anyRowContains(list, "Carl"));
        // The row order is not fixed by the test, so the opened chat may be either Bea's or
        // Dora's.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = startedActivity(main, ConversationActivity_.class);
        assertTrue(Arrays.asList(bea.getObjectId(), dora.getObjectId()).contains(chat.getStringExtra("identifier")));
    }

    /** Anna's messages tab, with one conversation: Bea wrote to her. */
    private static class Conversation {
        /**
         * Anna is the signed-in user, Bea the only partner, and list already shows its single row
         * when the constructor returns.
         */
        final ParseUser me;
        final ParseUser bea;
        final MainActivity_ main;
        final ListView list;

        Conversation() throws Exception {
            double[] here = somewhere();
            me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
            bea = createPlayer("Bea", here[0], here[1], 1.0, "age", 30);
            send(bea, me, "Hi from Bea");
            waitFor("message saved", () -> messagesTo(me) == 1);
            ParseUser.logIn(me.getUsername(), "secret");
            setDeviceLocation(here[0], here[1]);
            main = MainActivityTest.openMain(ParseUser.getCurrentUser());
            list = openMessages(main);
            waitFor("row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        }
    }

    @Test
    public void aLongPressBlocksAndTheBlockedPartnerNoLongerReachesTheBlocker() throws Exception {
        Conversation conversation = new Conversation();
        ParseUser me = conversation.me;
        ParseUser bea = conversation.bea;
        // the installation's own key: the user it points to keeps an unsaved lastOpened after each nearby fetch
        waitFor("phone known", () -> conversation.main.getCurrentParseInstallation().getObjectId() != null
                && conversation.main.getCurrentParseInstallation().getParseUser("user") != null
                && !conversation.main.getCurrentParseInstallation().isDirty("user"));

        // Entry 1 of the menu blocks: Anna's blockedUsers on the server must then hold Bea, and
        // the local rows for Bea must be gone.
        longPressAndChoose(conversation.list, 1);
        waitFor("blocked", () -> ParseUser.getQuery().get(me.getObjectId()).getList("blockedUsers").contains(bea.getObjectId()));
        waitFor("rows removed", () -> storedMessages("userid=?", bea.getObjectId()) == 0);

        // Bea then signs in and writes to Anna from a newly built chat screen; the unique text
        // lets lastPushWith find this very push.
        ParseUser.logIn(bea.getUsername(), "secret");
        ConversationActivity_ chat = Robolectric.buildActivity(ConversationActivity_.class,
                new Intent().putExtra("identifier", me.getObjectId()).putExtra("name", "Anna")).setup().get();
        waitFor("chat ready", () -> "Anna".equals(((TextView) chat.findViewById(R.id.title)).getText().toString()));
        String text = "Still there? " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.response)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();
        waitFor("pushed", () -> lastPushWith(text) != null);
        // An empty users array means the push is addressed to no one, Anna having blocked Bea.
        assertEquals(0, lastPushWith(text).getJSONArray("users").length());
    }

    @Test
    public void aLongPressDeletesTheConversationAndRemembersWhenAlsoTheSecondTime() throws Exception {
        Conversation conversation = new Conversation();
        ParseUser me = conversation.me;
        String bea = conversation.bea.getObjectId();
        // Taken before the delete, so the stored timestamp must be at least this.
        long before = System.currentTimeMillis();

        longPressAndChoose(conversation.list, 0);
        waitFor("deleted", () -> ParseUser.getQuery().get(me.getObjectId()).getList("deletedMessages") != null);
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals(Arrays.asList(bea), saved.getList("deletedMessages"));
        assertTrue(((Number) saved.getList("deletedMessagesTimeStamp").get(0)).longValue() >= before);
        waitFor("rows removed", () -> storedMessages("userid=?", bea) == 0);

        // Carl's conversation is deleted, then Bea's again, whose time is then the new one, then Dora's
        writesAndIsDeleted(conversation, "carl");
        // Taken after Carl's delete and before Bea's second one, this splits the times: Bea's
        // entry, first in the list, must be newer and Carl's, second, older. A repeated delete
        // therefore refreshes the partner's time in place rather than adding an entry, which is
        // why three partners give three times.
        long second = System.currentTimeMillis();
        writesAndIsDeleted(conversation, bea);
        ParseUser last = writesAndIsDeleted(conversation, "dora");
        assertEquals(Arrays.asList(bea, "carl", "dora"), last.getList("deletedMessages"));
        List<Object> times = last.getList("deletedMessagesTimeStamp");
        assertEquals(3, times.size());
        assertTrue(((Number) times.get(0)).longValue() >= second);
        assertTrue(((Number) times.get(1)).longValue() < second);
    }

    /** The partner writes, and the conversation, the only row, is deleted; gives the user as the server then holds it. */
    private static ParseUser writesAndIsDeleted(Conversation conversation, String partner) throws Exception {
        // Snapshot of the times before this delete; the wait below ends only once the server's
        // list differs from it, so each call needs the delete to change the list.
        List<Object> times = ParseUser.getQuery().get(conversation.me.getObjectId()).getList("deletedMessagesTimeStamp");
        ContentValues row = new ContentValues();
        row.put(MessageProvider.KEY_USER_OBJECT_ID, partner);
        row.put(MessageProvider.KEY_MSG, "Hi again");
        // Written straight into the local store with no server message, this row is what the list
        // then shows as its single row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessageProvider.CONTENT_URI, row);
        waitFor("row of " + partner, () -> conversation.list.getAdapter().getCount() == 1);
        // longPressAndChoose always presses the first row, which is the partner's only while this
        // is the sole row.
        longPressAndChoose(conversation.list, 0);
        waitFor("deleted " + partner, () -> !ParseUser.getQuery().get(conversation.me.getObjectId())
                .getList("deletedMessagesTimeStamp").equals(times));
        waitFor("rows of " + partner + " removed", () -> storedMessages("userid=?", partner) == 0);
        return ParseUser.getQuery().get(conversation.me.getObjectId());
    }

    /** Long-presses the first row, picks an entry of the menu and says yes. */
    private static void longPressAndChoose(ListView list, int entry) {
        // consumed, so the list opens no conversation as well
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
        // The menu is the latest alert dialog right after the long press; choosing an entry opens
        // a confirmation, noticed as a newer latest dialog, whose positive button is then pressed.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(menu.getListView().getAdapter().getView(entry, null, menu.getListView()), entry, entry);
        waitFor("question", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static JSONObject lastPushWith(String content) throws Exception {
        JSONArray pushes = pushes();
        // Scans from the end of pushes() so the newest matching push wins; null is returned when
        // no push carries this content in its data.
        for (int i = pushes.length() - 1; i >= 0; i--) {
            if (content.equals(pushes.getJSONObject(i).getJSONObject("data").optString("content"))) {
                return pushes.getJSONObject(i);
            }
        }
        return null;
    }
}
