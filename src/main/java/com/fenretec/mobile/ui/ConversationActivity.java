/*
 * Shows a chat with one other user and sends new messages from it. Messages live in a local
 * content provider that a cursor loader reads into a list adapter. The partner's Parse user is
 * fetched asynchronously, and only then are the adapter, title and avatar set up. Sending a
 * message stores it locally and creates it on the server, with a push notification. Each send also
 * runs a series of email campaign queries over the user base. The send handler sometimes shows an
 * invite-friends or rate-the-app dialog, and the chance of it shrinks each time it is shown.
 */
package com.fenretec.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.adapter.ConversationAdapter;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;
import com.fenretec.mobile.util.TennisBuddyApplication_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity generated through AndroidAnnotations. It also acts as the loader callback for the
 * message cursor and as a listener for in-app message notifications while it is started.
 */
@EActivity(R.layout.activity_conversation)
public class ConversationActivity extends TBAbstractFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AppMessageNotificationService.MessageNofificationListener {


	private static final String TAG = ConversationActivity.class.getSimpleName();

	@Bean
	protected AppMessageNotificationService appMessageNotificationService;

	@StringRes(R.string.conversation_title)
	protected String title;

	/**
	 * Object id of the conversation partner, taken from the "identifier" extra and kept across
	 * recreation. It filters the local messages and is used to fetch the partner's Parse user.
	 */
	@Extra("identifier")
	@InstanceState
	protected String receiverObjectId = "";

    @ViewById(R.id.title)
    protected TextView titleView;
    
	/**
	 * Stays null until the background fetch in afterViewsAndParseIsReady succeeds. Code that reads
	 * its profile thumbnail assumes that fetch has already completed.
	 */
	private ParseUser receiverUser = null;

	@ViewById(R.id.profile_icon)
	protected ImageView image;
	@ViewById(R.id.message_list)
	protected ListView msgList;
	@SystemService
	protected LayoutInflater inflater;

    private SharedPreferences mPrefs;
	/**
	 * Display name from the "name" extra. updateAfterReceiverUserIsObtained overwrites it with the
	 * partner's stored name once the user is loaded.
	 */
	@Extra("name")
	@InstanceState
	protected String name = "";

	/**
	 * Thumbnail URLs for the partner and the current user. They stay empty when no thumbnail file
	 * exists and are passed to the adapter so it can draw avatars next to each message.
	 */
	private String blobKeyConversationPartner = "";
	private String blobKeyMySelf = "";

	private ImageLoader imageLoader;
	private ConversationAdapter adapter;
	/**
	 * Holds the _id of the first row of the latest loaded cursor. sendMessageInBackground uses it
	 * as the objectId when it looks up the server-side Message and its recipient list.
	 */
	private String messageObjectId;
    private  Typeface tf;
	
	/**
	 * Runs after extras are injected. A missing partner id or name is only logged and tagged, so
	 * the activity keeps going and sending is refused later.
	 */
	@AfterInject
	protected void afterInject() {
		Log.d(TAG, "afterInject: PUSH_KEY_SENDER_USER_OBJECT_ID="+receiverObjectId+", name="+name);
		
		if (!Utils.isEachElementNotEmpty(Arrays.asList(receiverObjectId, name))) {
			Log.e(TAG, "afterInject: touserid or name not set!");
            tagLocalytics("conversion_init_error_userid_or_name_empty");
		}
	}
	
	/**
	 * Starts Parse setup for the current user. The typeface loaded afterwards is applied to the
	 * response field and the title text.
	 */
	@AfterViews
	protected void afterViews() {
            doParseInitAndGetCurrentUser();

        tf= Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");

	}

	private ConversationActivity ctx;

	/**
	 * Runs once Parse and the views are ready, with currentUser available. It starts the partner
	 * fetch, wires the header and send button, and starts the message loader.
	 */
	@Override
	protected void afterViewsAndParseIsReady() {
        super.afterViewsAndParseIsReady();

		ctx = this;

		// The shared image loader comes from the application object, so avatars use its cache.
		imageLoader = ((TennisBuddyApplication) getApplication())
				.getImageLoader();

		// The partner is fetched asynchronously. Only on success does it set receiverUser and
		// continue on the UI thread to build the adapter and header.
		ParseUser.getQuery().getInBackground(receiverObjectId, new GetCallback<ParseUser>() {
			  public void done(ParseUser user, ParseException e) {
			    if (e == null && user != null) {
					receiverUser = user;
					updateAfterReceiverUserIsObtained();
			    } else {
			      // something went wrong
                    Log.e(TAG, "afterInject: ERROR="+e.getMessage());

                    e.printStackTrace();
			    }
			  }
			});


		// The current user's own thumbnail URL is read here, before the adapter exists, so the
		// adapter can receive it when it is created.
		ParseFile file = (ParseFile) currentUser.get("profileThumbnail");
		if (file!=null && Utils.isNotEmpty(file.getUrl())){
			blobKeyMySelf = file.getUrl();
		}
		
		// tapping the header opens the conversation partner's profile
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.header);
		// Opens the partner's profile with CLEAR_TOP, so an existing profile instance in the back
		// stack is reused rather than stacked again.
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ConversationActivity.this, ProfileActivity_.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("identifier", receiverObjectId);
				startActivity(i);
				CommonUtilities.doActivityTransitionBackwards(ConversationActivity.this);
			}
		});

        // A private preferences file holds the "friends" and "rated" counters that control how
        // often the prompt dialogs appear.
        mPrefs = ctx.getSharedPreferences(
                "tmp", Context.MODE_PRIVATE);

        int rated = mPrefs.getInt("rated", 1);
        int friends = mPrefs.getInt("friends", 1);

		TextView sendBtn = (TextView) findViewById(R.id.sendBtn);
		EditText responseField = (EditText) findViewById(R.id.response);
        responseField.setTypeface(tf);
		// Send handler. It clears the field and hides the keyboard even when the text is empty,
		// but only sends non-empty text. It then may show one of two prompts.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText responseField = (EditText) findViewById(R.id.response);
				String response = responseField.getText().toString();
				responseField.setText("");
				hideSoftInputFromWindow(0);
				if (response != null && response.length() > 0) {
					sendMessageInBackground(response);
				}

                // now and then ask to invite friends or to rate the app, less often each time it was shown
                SharedPreferences.Editor editor = mPrefs.edit();
                int times = mPrefs.getInt("friends", 3);
                int timesRated = mPrefs.getInt("rated", 2);

                double promptChoice = Math.random();
                double promptDraw = Math.random();

                // One random draw picks which prompt to consider, with half the chance for each. A
                // second draw decides whether it is shown, with probability 1/counter. The
                // "friends" counter defaults to 3, so the first chance is 1/2 × 1/3. After
                // showing, the counter is multiplied by 5 (3 → 15), making the next chance 1/15.
                if(promptChoice<.5){

                if (promptDraw < (1 / (double) times)) {
                    showDialog(55);
                    editor.putInt("friends", times * 5);
                    editor.commit();
                }}else
                {if (promptDraw < (1 / (double) timesRated)) {
                    showDialog(65);
                    editor.putInt("rated", timesRated * 5);
                    editor.commit();
                }}
			}




		});


        // Loader id 0 drives onCreateLoader and onLoadFinished. The first cursor may arrive before
        // the adapter exists.
        getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Marks every local message from userid as read by updating status on a separate thread, so
	 * the content provider write stays off the UI thread. It is called when the partner loads and
	 * again on destroy.
	 */
	private void markMessagesRead(final String userid) {
		ConversationActivity activity = this;

		Thread t = new Thread(new Runnable() {
			public void run() {
				ContentResolver cr = activity.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("status", MessageProvider.READ);
				// sqlEscapeString quotes the id as an SQL string literal, so an id containing
				// quotes cannot break the selection clause.
				cr.update(MessageProvider.CONTENT_URI, values, "userid" + "=" + DatabaseUtils.sqlEscapeString(userid), null);
			}
		});
		t.start();
	}

	
	/**
	 * Receives notifications of type 44, the only type registered for in onStart.
	 */
	@Override
	public void onAppMessageNotificationReceived(WMMessage appMessageNotification) {

		Log.d(TAG, "onAppMessageNotificationReceived: message="+ appMessageNotification);

		if (appMessageNotification.getType() == 44) {
			String blobKey = null;
			if (Utils.isNotEmpty(blobKey)) {
				blobKey = "https://images.example/mobile/serve_image?blob-key=" + blobKey;


			    DisplayImageOptions options = new DisplayImageOptions.Builder()
			    .displayer(new RoundedBitmapDisplayer(80))
			    .cacheOnDisc()
			    .build();
				
				imageLoader.displayImage(blobKeyConversationPartner, image,
						options);
				
			} else {
				Log.w(TAG, "onAppMessageNotificationReceived: onPostExecute: no blobKey found.");
			}


		}

	}

    /**
     * Plays the backwards transition animation after the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonUtilities.doActivityTransitionBackwards(this);
    }

    /**
     * Facebook login callback whose default handlers do nothing, except for printing errors.
     * Subclasses override only what they need.
     */
    public abstract class BaseDialogListener implements
            FacebookCallback<LoginResult> {

        public void onSuccess(LoginResult values) {

        }

        public void onError(FacebookException e) {
            e.printStackTrace();
        }

        public void onCancel() {
        }
    }

    /**
     * Reports each outcome of an app request with a short toast. It relies on ctx, which is set in
     * afterViewsAndParseIsReady.
     */
    public class AppRequestsListener extends BaseDialogListener {

        public void onCancel() {
            Toast toast = Toast.makeText(ctx, "App request cancelled",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        public void onSuccess(LoginResult values) {
            Toast toast = Toast.makeText(ctx, "App request sent",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        public void onError(FacebookException error) {
            Toast.makeText(ctx, "Facebook Error: " + error.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the managed dialogs shown through showDialog. Id 55 is the invite-friends prompt and
     * id 65 is the rating prompt. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        AlertDialog alert = null;

        switch (id) {
            case 55:
                editalert.setTitle("Let your friends know about us");
                editalert.setMessage("Do you have friends who play tennis and who our app could be useful to?");

                editalert.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                tagLocalytics("No friends");
                            }
                        });

                editalert.setCancelable(true);


                editalert.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                tagLocalytics("Invited friends");

                                SharedPreferences.Editor editor = mPrefs.edit();
                                // Accepting multiplies the stored counter by 4, on top of the ×5
                                // already applied when the prompt was shown. For example, 15
                                // becomes 60 and the next chance falls to 1/60.
                                int times = mPrefs.getInt("friends", 1) * 4;
                                editor.putInt("friends", times);
                                editor.commit();

                                Bundle params = new Bundle();
                                params.putString("message", "Check out this app, it shows you all tennis partners available in your area!");


                            }
                        }
                );

                alert = editalert.create();
                break;


            case 65:
                editalert.setTitle("Ratings needed!");
                editalert.setMessage("If you like Tennis Buddy, please give us a 5 star rating so that we can keep improving the app and add more features. That would be amazing!");
                editalert.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                tagLocalytics("No rating");
                            }
                        });

                editalert.setCancelable(true);


                editalert.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                tagLocalytics("Rating given");

                                SharedPreferences.Editor editor = mPrefs.edit();
                                // Accepting the rating multiplies the counter by 30. For example,
                                // 10 becomes 300, which makes the rating prompt very rare
                                // afterwards.
                                int times = mPrefs.getInt("rated", 1) * 30;
                                editor.putInt("rated", times);
                                editor.commit();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The market: scheme opens the app's store listing through
                                // whichever store app handles it.
                                intent.setData(Uri.parse("market://details?id=com.fenretec.mobile"));
                                startActivityForResult(intent, 0);


                            }
                        }
                );

                alert = editalert.create();
                break;
        }

        return alert;
    }

	/**
	 * Loads every stored message for the current partner, oldest first, so the list reads top to
	 * bottom in time order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		final String[] mProjection = { "_id",
				"name", "msg",
				"timestamp", "userid",
				"self", "status" };

		String mSelectionClause = "userid" + "="
				+ DatabaseUtils.sqlEscapeString(receiverObjectId);

		String sortOrder = "timestamp" + " ASC";

		return new CursorLoader(this, MessageProvider.CONTENT_URI, mProjection,
				mSelectionClause, null, sortOrder);

	}


	/**
	 * Marks the conversation read again on destroy, so messages that arrived while the screen was
	 * open are not left unread.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
		markMessagesRead(receiverObjectId);
	}
	
	/**
	 * Latest cursor from the loader. It is kept so the adapter can be built with it if the partner
	 * user loads after the data does.
	 */
	private Cursor currentCursor = null;

    /**
     * Swapping in null makes the adapter drop its reference to the cursor the loader is about to
     * release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        } else {
            tagLocalytics("Adapter reset = null!");
        }
    }

	/**
	 * Stores the new cursor and, once the adapter exists, hands it over. It then records the first
	 * row's _id for server lookups.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if ( cursor != null ) {
			Log.d(TAG, "onLoadFinished: cursor count="+cursor.getCount()+", getColumnCount"+cursor.getColumnCount());
		}
		
		// Before the adapter exists, the previous cursor is closed here because no adapter holds
		// it.
		if (adapter==null && currentCursor!=null){
			currentCursor.close();
		}

		currentCursor = cursor;
		
		if (adapter!=null){
			adapter.swapCursor(currentCursor);
		}
		
		// On an empty cursor moveToFirst fails, getString throws, and the catch leaves
		// messageObjectId unchanged.
		cursor.moveToFirst();
		
		try {
			messageObjectId = cursor.getString(cursor.getColumnIndex("_id"));
		}
		catch (Exception e) {
		}
	}
	
	
    /**
     * Notifications are received only between onStart and onStop, so a stopped screen gets no
     * updates.
     */
    @Override
    public void onStart() {
        super.onStart();

        appMessageNotificationService.registerListener(this, Arrays.asList(44));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        appMessageNotificationService.unregisterListener(this);
    }

	
	@Background
	protected void sendMessageInBackground(final String message) {

		Log.d(TAG, "sendMessage: touserid="+receiverObjectId+", name="+name+", message="+message);
		
		// Both the partner id and the name must be non-empty. Otherwise nothing is stored or sent.
		if (!Utils.isEachElementNotEmpty(Arrays.asList(receiverObjectId, name))) {
			Log.e(TAG, "sendMessage: objectId or name not set!");
            tagLocalytics("conversion_send_message_error_userid_or_name_empty");
		}
		
		else {

            tagLocalytics("conversion_send_message");

			ContentResolver cr = getContentResolver();

			ContentValues values = new ContentValues();
			values.put("msg", message);
			values.put("userid", receiverObjectId);
			values.put("name", name);
			// self = 1 marks the row as written by the current user. It is stored as READ so that
			// the user's own message never counts as unread.
			values.put("self", 1);
			values.put("timestamp", TennisBuddyApplication_.getCurrentSyncTimeMillis());
			values.put("status", MessageProvider.READ);

			// Each row stores the partner's thumbnail URL, or an empty string when there is none.
			String blobKey = "";
			ParseFile file = (ParseFile) receiverUser.get("profileThumbnail");
			if (file != null && Utils.isNotEmpty(file.getUrl())) {
				blobKey = file.getUrl();
			}

			values.put("blobKey", blobKey);

			cr.insert(MessageProvider.CONTENT_URI, values);

            ParseUser sender = currentUser;
            ParseUser receiver = receiverUser;

            // Each send runs drip steps 1 to 7. Each step queries for matching users on its own
            // and emails them asynchronously.
            startDripCampaign(1);
            startDripCampaign(2);
            startDripCampaign(3);
            startDripCampaign(4);
            startDripCampaign(5);
            startDripCampaign(6);
            startDripCampaign(7);


            // Looks up the server Message whose objectId equals the _id of the first loaded row,
            // reading only its recipient list.
            ParseQuery<ParseObject> q = ParseQuery.getQuery("Message");
            q.whereEqualTo("objectId", messageObjectId);
            q.selectKeys(Arrays.asList("recipientList"));
            q.setLimit(500);
            q.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> messageList, ParseException e) {
                    List<ParseUser> recipientList = new ArrayList<ParseUser>();
                    //Cycle through group list to get the users and store in an array
                    List<String> recipientStrings = new ArrayList<String>();

                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    // Users who list the current user in blockedUsers are excluded from the
                    // recipient query.
                    query.whereNotEqualTo("blockedUsers", currentUser.getObjectId());
                    // A null list means the lookup failed, and then no server message or push is
                    // created.
                    if (messageList != null) {
                        if (messageList.size() > 0) {
                            try {
                                // When the field is missing or not a user list, the empty list
                                // made above is kept and the query matches no one.
                                recipientList = (List<ParseUser>) messageList.get(0).get("recipientList");
                            } catch (Exception ee) {
                            }
                            for (int i = 0; i < recipientList.size(); i++) {
                                recipientStrings.add(recipientList.get(i).getObjectId());
                            }
                            query.whereContainedIn("objectId", recipientStrings);

                            // When a Message exists, the message is created with type 2 and pushed
                            // to its listed recipients. Otherwise it goes only to the partner,
                            // with type 1.
                            ServerUtilities.createMessage(getContext(), sender, message, receiver, 2,query);

                            //Sending the push notification
                            ServerUtilities.sendPushNotification(ConversationActivity.this, sender, message, query);

                        } else {
                            query.whereEqualTo("objectId", receiver.getObjectId());
                            ServerUtilities.createMessage(getContext(), sender, message, receiver, 1,query);
                            //Sending the push notification (createMessage counts messagesSent)
                            ServerUtilities.sendPushNotification(ConversationActivity.this, sender, message, query);
                        }
                    }
                }
            });
		}
	}


    /**
     * Returns the Date that lies the given number of days before the current sync time.
     */
    Date soManyDaysAgo(int days){
        long t = TennisBuddyApplication_.getCurrentSyncTimeMillis() - 1 * 24 * 60
                * 60 * 1000;
        // The 24L literal forces long arithmetic. In int, the millisecond count would overflow for
        // 25 days or more, and callers use up to 40. For example, 2 days gives 172,800,000 ms.
        t = TennisBuddyApplication_.getCurrentSyncTimeMillis() - days * 24L * 60
                * 60 * 1000;
        return new java.util.Date(t);
    }

    /**
     * Emails one campaign step. It combines a user filter and an AverageRating filter, sends one
     * templated email per matching rating row, and records the step on that row.
     */
    void startDripCampaign(final int dripNumber){

        // Every step skips one fixed address and, further down, requires an email. At most 500
        // users match.
        ParseQuery<ParseUser> userQuery= ParseUser.getQuery();
        userQuery.whereNotEqualTo("email", "excluded.user@mail.example");
        final ParseQuery<ParseObject> ratingQuery = new ParseQuery<ParseObject>("AverageRating");
        String subjectLineTemp = "";
        String templateNameTemp = "";

        switch(dripNumber){

            // Step 1 targets users who joined in the last 2 days and have no signUpDrips yet.
            // Sending sets signUpDrips to 1.
            case 1:
                userQuery.whereGreaterThan("createdAt", soManyDaysAgo(2));
                ratingQuery.whereDoesNotExist("signUpDrips");
                subjectLineTemp = "Let's onboard you for Tennis Buddy!";
                templateNameTemp = "dripWelcome";
                break;

            // Step 2 targets users who joined 1 to 3 days ago, have signUpDrips 1 and an
            // averageRating of 0.
            case 2:
                userQuery.whereLessThan("createdAt", soManyDaysAgo(1));
                userQuery.whereGreaterThan("createdAt", soManyDaysAgo(3));
                ratingQuery.whereEqualTo("signUpDrips", 1);

                ratingQuery.whereEqualTo("averageRating", 0);

                subjectLineTemp = "This is how you can now get 67% more interest from nearby Tennis Buddies";
                templateNameTemp = "dripProfilePic";
                break;

            // Step 3 targets users who joined 10 to 11 days ago, were updated in the last 4 days,
            // and have signUpDrips 2.
            case 3:
                userQuery.whereLessThan("createdAt", soManyDaysAgo(10));
                userQuery.whereGreaterThan("createdAt", soManyDaysAgo(11));
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(4));
                ratingQuery.whereEqualTo("signUpDrips", 2);

                subjectLineTemp = "We need your ideas!";
                templateNameTemp = "dripIdeas";


                break;

            // Step 4 targets users who joined 8 to 10 days ago with no drips field yet. Sending
            // sets drips to 1, which starts the chain for steps 5 to 7.
            case 4:
                userQuery.whereLessThan("createdAt", soManyDaysAgo(8));
                userQuery.whereGreaterThan("createdAt", soManyDaysAgo(10));
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(9));
                subjectLineTemp = "Follow these 4 steps to find a tennis partner in no time!";
                ratingQuery.whereDoesNotExist("drips");
                templateNameTemp = "dripBroadcast";
                break;

            // Steps 5 to 7 target users last updated 14–16, 21–23 and 28–30 days ago. They need
            // drips 1, 2 and 3, so each user gets each step at most once, in order.
            case 5:
                userQuery.whereLessThan("updatedAt", soManyDaysAgo(14));
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(16));
                subjectLineTemp = "You have 6 new tennis partners in your area";
                templateNameTemp = "drip6Partners";
                ratingQuery.whereEqualTo("drips", 1);

                break;


            case 6:
                userQuery.whereLessThan("updatedAt", soManyDaysAgo(21));
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(23));
                subjectLineTemp = "How can we improve Tennis Buddy in your opinion?";
                templateNameTemp = "dripImprove";
                ratingQuery.whereEqualTo("drips", 2);

                break;

            case 7:
                userQuery.whereLessThan("updatedAt", soManyDaysAgo(28));
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(30));
                subjectLineTemp = "Haven't found a partner yet? See how over 3,000 Tennis Buddies found one";
                templateNameTemp = "drip4Steps";

                ratingQuery.whereEqualTo("drips", 3);
                break;

            // Steps 8 to 16 order users instead of windowing most of them. After sending any of
            // them, rangerDrips is set to 8.
            case 8:
                userQuery.orderByAscending("messagesSent");
                subjectLineTemp = "Getting ready for Tennis Buddy 2.0";
                templateNameTemp = "dripDesign";

                ratingQuery.whereDoesNotExist("rangerDrips");
                break;

            case 9:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = ", we are building Tennis Buddy 2.0. Tell us what you want it to look like!";
                templateNameTemp = "dripVoting1";

                ratingQuery.whereNotEqualTo("rangerDrips", 3);

                break;

            case 10:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "Early users for the NEW Tennis Buddy";
                templateNameTemp = "newDesign";

                ratingQuery.whereNotEqualTo("rangerDrips", 4);
                break;

            case 11:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "How you can improve Tennis Buddy in 60 seconds";
                templateNameTemp = "survey";

                ratingQuery.whereNotEqualTo("rangerDrips", 5);

                break;

            // Steps 14 and 15 add no AverageRating filter. Any number outside 1 to 16 adds no step
            // filter and leaves the subject and template empty.
            case 12:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "What final touches do you want to give Tennis Buddy!";
                templateNameTemp = "survey";

                ratingQuery.whereNotEqualTo("signUpDrips", 6);
                break;

                case 13:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "What final touches do you want to give Tennis Buddy!";
                templateNameTemp = "survey";

                ratingQuery.whereNotEqualTo("signUpDrips", 6);
                break;

            case 14:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "Tennis Buddy update problems?";

                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(17));
                userQuery.whereNotEqualTo("version", "android");
                userQuery.whereLessThan("createdAt", soManyDaysAgo(17));

                templateNameTemp = "updateiOS";
                break;

            case 15:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "Learn how to use the new Hidden Feature";
                userQuery.whereGreaterThan("updatedAt", soManyDaysAgo(40));
                userQuery.whereEqualTo("deviceType", "android");
                userQuery.whereLessThan("updatedAt", soManyDaysAgo(17));
                userQuery.whereLessThan("createdAt", soManyDaysAgo(11));

                templateNameTemp = "update";
                break;

            case 16:
                userQuery.orderByAscending("createdAt");
                subjectLineTemp = "Learn how to use the new Hidden Feature in Tennis Buddy";
                userQuery.whereEqualTo("deviceType", "android");

                templateNameTemp = "hidden";

                ratingQuery.whereNotEqualTo("rangerDrips", 8);
                break;


        }



        userQuery.whereExists("email");
        userQuery.setLimit(500);

        final String subjectLine = subjectLineTemp;
        final String templateName = templateNameTemp;
        // Rating rows are matched through their user pointer. include("user") fetches that user in
        // the same response, so its name, email and interest can be read without more queries.
        ratingQuery.whereMatchesQuery("user", userQuery);
        ratingQuery.include("user");
        ratingQuery.setLimit(1000);


        ratingQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> spotList, ParseException e) {
                if (e == null) {
                    int a;
                    // One email per rating row. If the query fails, e is non-null and nothing is
                    // sent or updated.
                    for (a = 0; a<= spotList.size()-1; a++){
                        ParseObject av = spotList.get(a);
                        ParseUser thisUser = (ParseUser) av.get("user");

                        double lowInterest = 0.0;
                        double highInterest = 0.0;

                        // The SKILL merge value is the interest ±0.5. For example, "3.5" gives
                        // "3.0-4.0". A missing or non-numeric interest leaves both values at 0.0.
                        try{
                        lowInterest = Double.parseDouble(thisUser.getString("interest")) - 0.5;
                        highInterest = Double.parseDouble(thisUser.getString("interest")) + 0.5;}catch(Exception e1){}

                        try{
                        JSONObject jsonObj= null;


                        String urlEmail = getString(R.string.email_api_url);
                            JSONObject TestVar1= new JSONObject();
                            TestVar1.put("name", "NAME");
                            TestVar1.put("content", thisUser.get("name"));
                            JSONObject TestVar2= new JSONObject();
                            TestVar2.put("name", "SKILL");
                            TestVar2.put("content", String.valueOf(lowInterest) +  "-" + String.valueOf(highInterest));
                            JSONArray TestArray = new JSONArray();
                            TestArray.put(TestVar1);
                            TestArray.put(TestVar2);
                            JSONArray To2= new JSONArray();
                            JSONObject to1 = new JSONObject();
                            to1.put("email", thisUser.get("email"));
                            to1.put("name", thisUser.get("name"));
                            To2.put(to1);



                            // Inner message object: the subject, sender, tracking flags, the
                            // single recipient and the NAME/SKILL merge variables used by the
                            // template.
                            JSONObject message1 = new JSONObject();
                            message1.put("key", "YOUR_MANDRILL_API_KEY");
                            message1.put("message", "");
                            message1.put("subject", subjectLine);
                            message1.put("from_email", "team@mail.example");
                            message1.put("from_name", "App Team");
                            message1.put("important", false);
                            message1.put("track_opens", true);
                            message1.put("track_clicks", true);
                            message1.put("to", To2);
                            message1.put("global_merge_vars", TestArray);


                            // Outer request naming the step's template, wrapping the message, with
                            // async set to true.
                            JSONArray template =new JSONArray();
                            JSONObject template1 = new JSONObject();
                            template1.put("name", "ship");
                            template1.put("content", "exampleContent");
                            template.put(template1);
                            jsonObj = new JSONObject();
                            jsonObj.put("key", "YOUR_MANDRILL_API_KEY");
                            jsonObj.put("template_name", templateName);
                            jsonObj.put("template_content", template);
                            jsonObj.put("message", message1);
                            jsonObj.put("async", true);





                            // Progress is recorded by step: 1–3 set signUpDrips to the step, 4–7
                            // set drips to step−3, and 8 and above set rangerDrips to 8.
                            if (dripNumber < 4){
                                av.put("signUpDrips", dripNumber);
                            }else
                                if(dripNumber < 8){
                                    av.put("drips", dripNumber-3);
                                }

                            if(dripNumber > 7){
                                av.put("rangerDrips", 8);
                            }

                            // The row is saved before the email request is made. An exception
                            // anywhere in this try skips the rest of the work for that user only.
                            av.saveInBackground();

                            mandrillEmail(urlEmail, jsonObj);}catch(Exception e1){}
                    }
                }
            }
        });
    }

    /**
     * Posts the JSON body to the given URL on a background thread. The response is ignored and
     * exceptions are swallowed.
     */
    @Background
    void mandrillEmail(String urlEmail, JSONObject jsonObj)
    {
        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();

        try {

            HttpPost httpPost = new HttpPost(urlEmail);
            StringEntity se = new StringEntity(jsonObj.toString());
            httpPost.addHeader("content-type", "application/json");
            httpPost.setEntity(se);
            HttpResponse response = httpclient.execute(httpPost);
            response.getEntity();
        } catch (Exception e) {
        } finally {
            // Shutting down the connection manager in finally releases the client's connections
            // whether or not the post succeeded.
            httpclient.getConnectionManager().shutdown();
        }

    }

	/**
	 * Runs on the UI thread after the partner user is loaded. It must run after receiverUser is
	 * set, because it reads the thumbnail from it.
	 */
	@UiThread
	protected void updateAfterReceiverUserIsObtained() {

		markMessagesRead(receiverObjectId);
		
		if ( receiverUser != null ) {
			try {
				// The stored name replaces the extra. If reading it throws, the extra's value is
				// kept.
				name = receiverUser.getString("name");
			}
			catch ( Exception e ) {
			}
		}

        // For one fixed account name the footer is hidden, which removes the reply controls for
        // that conversation.
        if (Utils.equalsNullSafe(name, "Tennis Buddy")){
            LinearLayout rl = (LinearLayout) findViewById(R.id.footer);
            rl.setVisibility(View.GONE);

        }


		ParseFile file = (ParseFile) receiverUser.get("profileThumbnail");
		if (file!=null && Utils.isNotEmpty(file.getUrl())){
			blobKeyConversationPartner = file.getUrl();
		}
		
		
		// The title shows only the first whitespace-separated word, so "Anna Lee" becomes "Anna".
		String[] firstName = name.split("\\s+");
		titleView.setText(firstName[0]);
        titleView.setTypeface(tf);
		
		// The adapter is created with whatever cursor has arrived so far, possibly null. Later
		// loads reach it through swapCursor in onLoadFinished.
		adapter = new ConversationAdapter(this, currentCursor, 0, blobKeyMySelf, blobKeyConversationPartner); 
		msgList.setAdapter(adapter);

		// The avatar is drawn with rounded corners and cached on disc, but only when the partner
		// has a thumbnail URL.
		if ( Utils.isNotEmpty(blobKeyConversationPartner) ) {

			DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .displayer(new RoundedBitmapDisplayer(80))
		    .cacheOnDisc()
		    .build();
			
			
			imageLoader.displayImage(blobKeyConversationPartner, image, options);
		}
		
	}

}
