/*
 * Turns incoming push messages for a signed-in user into a stored message row, an in-app
 * notification and a system notification. onReceive parses the JSON payload and passes its fields
 * to storeMessage, to appMessageNotificationService and to generateNotification. storeMessage and
 * generateNotification each do their provider and network work on a new thread, so onReceive can
 * return before the message is stored or shown. The context field is set in onReceive and read
 * later by storeMessage's thread.
 */
package com.fenretec.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnolor.android.utils.common.Utils;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.MainActivity_;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@EReceiver
public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = ParsePushReceiver.class.getSimpleName();
    /**
     * The same resource serves as both the small icon and the decoded large icon.
     */
    private static int tennisBuddyIcon = R.mipmap.ic_launcher;
    @Bean
    AppMessageNotificationService appMessageNotificationService;
    /**
     * This is overwritten on every onReceive, and the thread started by storeMessage reads
     * whatever value it holds when that thread runs.
     */
    Context context;
    
    // Present a notification with given parameters
    private static void generateNotification(final Context context, final String message, final int type, final String userid) {
        // The content-provider query and the notification build run off the calling thread, while
        // the vibration below starts at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String projection[] = { "_id" };
                String selection = "status=1";
                int count = 0;
                Log.d(TAG, "generateNotification: message=" + message);
                Cursor unreadMessagesCursor = context.getContentResolver().query(MessageProvider.CONTENT_URI, projection,
                        selection, null, null);
                if (unreadMessagesCursor != null) {
                    count = unreadMessagesCursor.getCount();
                    unreadMessagesCursor.close();
                }

                TennisBuddyApplication_.getCurrentSyncTimeMillis();
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String appName = context.getString(R.string.app_name);
                Log.d(TAG, "generateNotification type: " + type + ", count: " + count);
                
                Intent i = null;
                PendingIntent contentIntent = null;
                android.support.v4.app.NotificationCompat.Builder mBuilder = null;
                
                i = new Intent(context, MainActivity_.class);
                i.putExtra("action", 3);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity_ on top of the task
                // receives the intent instead of a new copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(context, 0, i, 0);
                
                Bitmap lgIcon = BitmapFactory.decodeResource(context.getResources(), tennisBuddyIcon);                    
                mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(appName).setContentText(message).setSmallIcon(tennisBuddyIcon)
                        .setLargeIcon(lgIcon)
                        .setSound(soundURI).setAutoCancel(true)
                        .setContentIntent(contentIntent);

                // The fixed id 0 makes each new push replace the previous notification instead of
                // adding another.
                mNotificationManager.notify(0, mBuilder.build());
            }
        }).start();
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for one second
        long pattern[] = { 0, 1000 };
        // A repeat index of -1 plays the pattern once: a 0 ms delay, then 1000 ms of vibration.
        v.vibrate(pattern, -1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // With no signed-in user, nothing is tracked, stored or shown.
        if (ParseUser.getCurrentUser() == null)
            return;

        this.context = context;
        ParseAnalytics.trackAppOpened(intent);
        String action = intent.getAction();
        // These broadcasts carry no push payload, so they stop here before any JSON parsing.
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.USER_PRESENT"))
            return;
        JSONObject data;
        String name = "";
        String userid = "";
        String msg = "";
        String extraData = "";
        String timestamp = "";
        int type = -1;
        int pushType = -1;
        try {
            // The payload is read from the com.parse.Data extra, and malformed JSON is caught by
            // the outer catch.
            data = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            Log.d(TAG, "onReceive: data=" + data);

            try {
                // pushType, content, name and sender_objectId are required. If any is missing,
                // getInt or getString throws, the inner catch logs the fields read so far, and
                // nothing is stored or shown.
                pushType = data.getInt("pushType");
                msg = data.getString("content");
                name = data.getString("name");
                if (name.equals(""))
                    name = "Tennis Buddy Team";
                String message = name + ": " + msg;
                
                // Only pushType 1 or 2 is passed through. Any other value, for example 5, leaves
                // type at -1.
                if (1 == pushType)
                    type = 1;
                else if (2 == pushType)
                    type = 2;
                userid = data.getString("sender_objectId");                
                try {
                    // The timestamp is optional, and any failure leaves it as an empty string.
                    timestamp = data.getString("timestamp");
                } catch (Exception e) {                    
                }
                // An empty sender id is replaced with a fixed literal id, so storeMessage still
                // has a user to look up.
                if (userid.equals(""))
                    userid = "MvNcI1zc61";
                Log.d(TAG, "onMessage: name=" + name + ", timestamp=" + timestamp + ", userid=" + userid + ", msg=" + msg
                        + " type=" + type + ", extraData=" + extraData);

                CommonUtilities.displayMessage(context, msg);
                
                // storeMessage and generateNotification return after starting their threads, so
                // the row insert and the system notification finish later, in no set order.
                storeMessage(name, userid, msg, timestamp, type);
                appMessageNotificationService.notifyForMessage(new WMMessage(name, msg, msg, userid, timestamp, type, extraData));
                generateNotification(context, message, type, userid);                
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "onMessage: name=" + name + ", timestamp=" + timestamp + ", userid=" + userid + ", msg=" + msg + " type=" + type);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a thread that builds the message row, adds the sender's profileThumbnail URL as
     * blobKey when it is present and non-empty, and inserts the row. A ParseException leaves
     * blobKey empty, and the row is still inserted.
     */
    private void storeMessage(final String name, final String userId, final String msg, final String timestamp, final int type) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("userid", userId);
                values.put("msg", msg);
                values.put("timestamp", timestamp);
                values.put("type", type);               
                String blobKey = "";
                try {
                    ParseQuery<ParseUser> userQ = ParseUser.getQuery();
                    // ParseQuery.get is a blocking network call, which is why this work runs on
                    // its own thread.
                    ParseUser user = userQ.get(userId);
                    ParseFile fileObject = (ParseFile) user.get("profileThumbnail");
                    if(fileObject != null)
                        if (Utils.isNotEmpty(fileObject.getUrl()))
                            blobKey = fileObject.getUrl();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                values.put("blobKey", blobKey);
                context.getContentResolver().insert(MessageProvider.CONTENT_URI, values);
            }
        }).start();
    }
}
