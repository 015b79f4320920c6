/*
 * Drives the broadcast dialog of the main screen three times as one signed-in player, with two
 * other players placed close by, and checks each outcome on the device and on the Parse server.
 * The broadcast helper opens the dialog, types the text, clears recorded toasts and saves. Because
 * of that, each toast check sees only what the latest save produced. The three sends depend on
 * their order: a too-short text, then a real broadcast whose stored message, counter and push are
 * verified, then an immediate repeat that is refused.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Broadcasting to the nearby players that the filter selects. */
public class MainActivityBroadcastTest extends AppTest {

    private static void broadcast(MainActivity_ main, String text) {
        main.findViewById(R.id.wingman).performClick();
        // The dialog is found by the tag "EditBookingDialogFragment", which the filter dialog and
        // the new-user invitation share; this wait works only because openMain has already closed
        // the invitation.
        waitFor("broadcast dialog", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") != null);
        EditFilterDialogFragment dialog = (EditFilterDialogFragment) main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText(text);
        // Cleared before saving, so getTextOfLatestToast stays null until this save shows a toast,
        // which the toast waits in the test rely on.
        ShadowToast.reset();
        dialog.getView().findViewById(R.id.btn_save).performClick();
        waitFor("dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("EditBookingDialogFragment") == null);
    }

    @Test
    public void aBroadcastReachesTheNearbyPlayersOnceInFiveMinutes() throws Exception {
        double[] here = somewhere();
        ParseUser pia = createPlayer("Pia", here[0] + 0.005, here[1], 2.5, "age", 30, "gender", 1, "interest", "4.0");
        ParseUser tom = createPlayer("Tom", here[0], here[1] + 0.005, 2.0, "age", 40, "gender", 0, "interest", "3.0");
        ParseUser me = createPlayer("Max", here[0], here[1], 2.0, "age", 35, "gender", 0, "interest", "3.5");
        setDeviceLocation(here[0], here[1]);
        MainActivity_ main = MainActivityTest.openMain(me);

        // "Hi" gets the some_more_info toast; the later checks for exactly one stored message and
        // one counted broadcast show that it is neither stored nor counted.
        broadcast(main, "Hi");
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.some_more_info), ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix makes the text unique to this run, so lastPushWith and the
        // stored-message check cannot match a push from an earlier run.
        String text = "Anyone for a match tomorrow at 10? " + System.nanoTime();
        broadcast(main, text);
        // The count 2 is Pia and Tom, each placed 0.005 off in one coordinate.
        waitFor("sent", () -> main.getString(R.string.broadcast_hitting_count_message_sorry, 2).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("stored", () -> new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).count() == 1);
        ParseObject message = new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).getFirst();
        assertEquals(text, message.getString("messageText"));
        assertEquals(2, message.getInt("pushType"));
        assertEquals(2, message.getInt("numberRecipients"));
        List<String> recipients = new ArrayList<String>();
        for (Object recipient : message.getList("recipientList")) {
            recipients.add(((ParseObject) recipient).getObjectId());
        }
        assertTrue(recipients.contains(pia.getObjectId()) && recipients.contains(tom.getObjectId()));
        waitFor("broadcast counted", () -> ParseUser.getQuery().get(me.getObjectId()).getInt("broadcastsSent") == 1);
        waitFor("pushed", () -> MessagesFragmentTest.lastPushWith(text) != null);
        assertEquals(me.getObjectId(), MessagesFragmentTest.lastPushWith(text).getJSONObject("data").getString("sender_objectId"));

        // Sent straight after the counted broadcast, so it is refused with the
        // buddy_request_limitation toast.
        broadcast(main, "And one more time, please?");
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.buddy_request_limitation), ShadowToast.getTextOfLatestToast());
    }
}
