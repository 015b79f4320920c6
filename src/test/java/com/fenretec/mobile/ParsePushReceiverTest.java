/*
 * Drives one push from Bea to Anna through the running app and checks each place it lands. The
 * push is sent through ServerUtilities, and its stored payload is read back. The test then signs
 * in as Anna, opens the main screen and the messages page with one read row, and broadcasts the
 * Parse receive intent carrying that payload. In order, it expects the registered listener to be
 * told, the provider to hold the row, the unread badge to read 1, and one notification after the
 * pager is back on the players page. Tapping that notification's saved intent must bring the
 * messages page back.
 */
package com.fenretec.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.MainActivity_;
import com.fenretec.mobile.ui.MainActivityTest;
import com.fenretec.mobile.ui.MessagesFragmentTest;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.AppMessageNotificationService_;
import com.fenretec.mobile.util.ServerUtilities;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push arrives while the app runs. */
public class ParsePushReceiverTest extends AppTest {

    @Test
    public void aPushIsStoredToldAndNotifiedAndItsNotificationOpensTheMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        double[] here = somewhere();
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);
        ParseUser bea = createPlayer("Bea", here[0], here[1], 1.0, "age", 30);
        // The nanoTime suffix makes the text unique, so lastPushWith finds this push rather than
        // one left by an earlier run.
        String text = "Court 3 is free " + System.nanoTime();
        ServerUtilities.sendPushNotification(app, bea, text, ParseUser.getQuery().whereEqualTo("objectId", me.getObjectId()));
        waitFor("pushed", () -> MessagesFragmentTest.lastPushWith(text) != null);
        // The push's data object is what the broadcast below carries as com.parse.Data, the extra
        // the Parse receive intent uses for its payload.
        String data = MessagesFragmentTest.lastPushWith(text).getJSONObject("data").toString();
        ParseUser.logIn(me.getUsername(), "secret");
        setDeviceLocation(here[0], here[1]);
        // a phone that is used by touch: the list then keeps no selection
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = MainActivityTest.openMain(me, controller);
        // an older conversation, read, so that the messages list shows a row when the push comes
        ContentValues read = new ContentValues();
        read.put(MessageProvider.KEY_USER_OBJECT_ID, "carl");
        read.put(MessageProvider.KEY_MSG, "See you");
        read.put(MessageProvider.KEY_TIMESTAMP, 1);
        read.put(MessageProvider.KEY_STATUS, 0);
        app.getContentResolver().insert(MessageProvider.CONTENT_URI, read);
        main.findViewById(R.id.header_messages).performClick();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Exactly one child means the carl row is listed and nothing else, so a later change comes
        // from the push.
        waitFor("row shown", () -> list.getChildCount() == 1);
        List<WMMessage> told = new ArrayList<WMMessage>();
        AppMessageNotificationService_.getInstance_(app).registerListener(new AppMessageNotificationService.MessageNofificationListener() {
            @Override
            public void onAppMessageNotificationReceived(WMMessage message) {
                told.add(message);
            }
        }, Arrays.asList(1));

        // setPackage keeps the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));

        waitFor("told", () -> told.size() == 1);
        assertEquals(bea.getObjectId(), told.get(0).getUserId());
        assertEquals(text, told.get(0).getMsg());
        // Polled because storing may finish after the listener is told; the trailing 1 is the
        // status column, the value the provider test counts as unread with status=1.
        waitFor("stored", () -> stored(bea).equals("Bea|" + text + "|1"));
        TextView badge = (TextView) main.findViewById(R.id.unread_messages);
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        main.findViewById(R.id.header_wingmen).performClick();
        waitFor("players page", () -> ((ViewPager) main.findViewById(R.id.simplepager)).getCurrentItem() == 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification count is awaited only after the pager has moved to page 0.
        waitFor("notified", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Tennis Buddy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bea: " + text, notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is the one the PendingIntent would fire; it is replayed by hand below.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        // the platform pauses an activity before handing it a new intent
        controller.pause().newIntent(tap).resume();
        // Page index 1 is the messages page that header_messages opened earlier.
        waitFor("messages page", () -> ((ViewPager) main.findViewById(R.id.simplepager)).getCurrentItem() == 1);
    }

    /**
     * Returns name|msg|status of the first provider row whose userid is the sender's object id, or
     * an empty string when there is no such row. waitFor polls until it matches, and the cursor is
     * closed on each call.
     */
    private static String stored(ParseUser sender) {
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(MessageProvider.CONTENT_URI,
                new String[] { "name", "msg", "status" }, "userid=?", new String[] { sender.getObjectId() }, null);
        String row = rows.moveToFirst() ? rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getInt(2) : "";
        rows.close();
        return row;
    }
}
