/*
 * Shows one conversation with another user and lets the current user reply. Once Parse setup and
 * the current user are ready, the partner is fetched in the background, and its result drives
 * updateAfterReceiverUserIsObtained. That method marks the partner's stored messages read, sets
 * the title and builds the list adapter. Messages come from MessageProvider through a cursor
 * loader, and the latest cursor is held in currentCursor until the adapter exists. Sending a reply
 * may also show an invite or rating dialog, with its odds kept in the "tmp" shared preferences.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.adapter.ConversationAdapter;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * This is the message list activity.
 * 
 * 
 */
@EActivity(R.layout.activity_conversation)
public class SettingsActivity extends TBAbstractFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AppMessageNotificationService.MessageNofificationListener {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	@ViewById(R.id.message_list)
	protected ListView msgList;

	@ViewById(R.id.profile_icon)
	protected ImageView image;
	
	@ViewById(R.id.title)
	protected TextView titleView;

	@SystemService
	protected LayoutInflater inflater;

	@StringRes(R.string.conversation_title)
	protected String title;

	/**
	 * Filled from the "identifier" extra and kept across recreation; it keys the partner fetch,
	 * the loader's userid filter, markMessagesRead and the profile link.
	 */
	@InstanceState
	@Extra("identifier")
	protected String receiverObjectId = "";

	/**
	 * Null until the partner fetch succeeds; the send button and the UI update depend on it.
	 */
	private ParseUser receiverUser = null;

	@InstanceState
	protected String name = "";

	/**
	 * Thumbnail URLs of the partner and of the current user, empty when the user has no picture;
	 * both go to the adapter.
	 */
	private String blobKeyConversationPartner = "";
	private String blobKeyMySelf = "";
	
	@Bean
	protected AppMessageNotificationService appMessageNotificationService;

	/**
	 * Latest cursor from the loader, kept so the adapter can be built with it once the partner is
	 * known.
	 */
	private Cursor currentCursor = null;

	private SettingsActivity ctx;

	private SharedPreferences mPrefs;

	/**
	 * Only logs and tags an analytics event when the id or name is empty; setup carries on either
	 * way.
	 */
	@AfterInject
	protected void afterInject() {
		Log.d(TAG, "afterInject: PUSH_KEY_SENDER_USER_OBJECT_ID="
				+ receiverObjectId + ", name=" + name);
		if (!Utils.isEachElementNotEmpty(Arrays.asList(receiverObjectId, name))) {
			Log.e(TAG, "afterInject: touserid or name not set!");
			tagLocalytics("conversion_init_error_userid_or_name_empty");
		}
	}

	@AfterViews
	protected void afterViews() {
		doParseInitAndGetCurrentUser();
	}

	/**
	 * Runs only after the base class has finished Parse init and set currentUser.
	 */
	@Override
	protected void afterViewsAndParseIsReady() {
		super.afterViewsAndParseIsReady();

		ctx = this;
		setupDB();
		imageLoader = ((TennisBuddyApplication) getApplication())
				.getImageLoader();
		
		// Get the conversation partner
		ParseUser.getQuery().getInBackground(receiverObjectId,
				new GetCallback<ParseUser>() {
					@Override
					public void done(ParseUser object, ParseException e) {
						// On an error nothing is shown for the partner, and send stays without effect.
						if (e != null) {
							Log.e(TAG, "afterInject: ERROR=" + e.getMessage());
							e.printStackTrace();
							return;
						}
						// This callback is not on the UI thread, so the view work is done by the
						// @UiThread method.
						receiverUser = object;
						updateAfterReceiverUserIsObtained();
					}
				});

		// Get blobkey for myself
		ParseFile parseFile = (ParseFile) currentUser
				.get("profileThumbnail");
		// Only a non-empty URL replaces the empty default, so an empty key means no picture.
		if (parseFile != null && Utils.isNotEmpty(parseFile.getUrl())) {
			blobKeyMySelf = parseFile.getUrl();
		}

		// setup header
		((RelativeLayout) findViewById(R.id.header))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingsActivity.this,
								ProfileActivity_.class);
						// CLEAR_TOP reuses a profile activity already in the task and drops the
						// activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("identifier",
								receiverObjectId);
						startActivity(intent);
						CommonUtilities.doActivityTransitionBackwards(SettingsActivity.this);
					}
				});
		
		mPrefs = ctx.getSharedPreferences("tmp", Context.MODE_PRIVATE);
		mPrefs.getInt("rated", 1);
		mPrefs.getInt("friends", 1);

		TextView sendBtn = (TextView) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before the partner has loaded, or after its fetch failed, do nothing.
				if (receiverUser == null) return;

				EditText responseField = (EditText) findViewById(R.id.response);
				String strResp = responseField.getText().toString();
				responseField.setText("");

				hideSoftInputFromWindow(0);

				ParseQuery<ParseUser> queryPush = ParseUser.getQuery();

				// The query matches the partner only if their blockedUsers list lacks the current
				// user's id, so a partner who blocked us matches no user; the same query goes to
				// both server calls.
				List<String> blockedUsers = new ArrayList<String>();
				blockedUsers.add(currentUser.getObjectId());
				queryPush.whereNotContainedIn("blockedUsers", blockedUsers);
				queryPush.whereEqualTo("objectId", receiverUser.getObjectId());

				// Empty text sends nothing, but the prompt draw below still runs.
				if (strResp != null && strResp.length() > 0) {
					ServerUtilities.createMessage(getContext(), currentUser, strResp,
							receiverUser, 1, queryPush);
					ServerUtilities.sendPushNotification(ctx, currentUser, strResp, queryPush);
				}
				
				//Rate/Invite
				SharedPreferences.Editor editor = mPrefs.edit();
		    	// promptChoice picks invite or rating half the time, then promptDraw shows it with
		    	// chance one over the stored value. With nothing stored, n is 3: the invite shows
		    	// when promptChoice < 0.5 and promptDraw < 1/3, about one send in six, and
		    	// "friends" becomes 15, so the next chance is 1/15. Rating starts at m = 2 and is
		    	// stored as 10 once shown.
		    	int n = mPrefs.getInt("friends", 3); 

		    	int m = mPrefs.getInt("rated",2);
		    	double promptChoice = Math.random();
		    	double promptDraw= Math.random();
		    	if(promptChoice < 0.5){
		    		if(promptDraw < (double) 1/n){
		    			// showDialog builds the dialog through onCreateDialog on the first use of
		    			// an id and reuses it afterwards.
		    			showDialog(55);
		    			editor.putInt("friends", 5*n);
		    			editor.commit();
		    		}
		    	}
		    	else if (promptDraw < (double) 1/m){
		    		showDialog(65);
		    		editor.putInt("rated", 5*m);
		    		editor.commit();
		    	}

			}
		});

		// Started last; its results may arrive before or after the partner, which onLoadFinished
		// handles.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Sets status READ on every stored row whose userid equals the given id, on a new thread so
	 * the provider update stays off the UI thread. sqlEscapeString quotes the id as one SQL
	 * literal.
	 */
	private void markMessagesRead(final String userid) {
		final Context context = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentResolver cr = context.getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("status", MessageProvider.READ);
				cr.update(MessageProvider.CONTENT_URI, cv, "userid"
						+ "=" + DatabaseUtils.sqlEscapeString(userid), null);
			}
		}).start();
	}

	@Override
	public void onAppMessageNotificationReceived(WMMessage msg) {
		Log.d(TAG, "onAppMessageNotificationReceived: message=" + msg);
		// Matches the single type registered in onStart.
		if (msg.getType() == 44) {
			String blobKey = null;
			if (Utils.isNotEmpty(blobKey)) {
				String imageUrl = "https://app.example/mobile/serve_image?blob-key=" + blobKey;
				imageLoader.displayImage(imageUrl, image);
			} else {
				Log.w(TAG,
						"onAppMessageNotificationReceived: onPostExecute: no blobKey found.");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonUtilities.doActivityTransitionBackwards(this);
	}
	
	/**
	 * Id 55 builds the invite dialog and 65 the rating dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog de = null;
		AlertDialog.Builder editalert = new AlertDialog.Builder(this);
		switch (id) {
		case 55:
			editalert.setTitle("Let your friends know about us")
			.setMessage("Do you have friends who play tennis and who our app could be useful to?") 
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												tagLocalytics("No friends");
											}
										})
								.setCancelable(true)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												tagLocalytics("Invited friends");
												// Yes multiplies the stored "friends" value by four,
												// on top of the times five applied when the dialog
												// was shown: 15 becomes 60, so the next chance is
												// 1/60.
												SharedPreferences.Editor editor = mPrefs.edit();
												int n = mPrefs.getInt("friends", 1); 
										    	editor.putInt("friends", 4*n);
										    	editor.commit(); 
												Bundle params = new Bundle();
										        params.putString("message", "Check out this app, it shows you all tennis partners available in your area!");
											}
										});
				AlertDialog alert = editalert.create();
				de = alert;
		break;
		
		case 65:
			editalert.setTitle("Ratings needed!")
			.setMessage("If you like Tennis Buddy, please give us a 5 star rating so that we can keep improving the app and add more features. That would be amazing!")
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												tagLocalytics("No rating");
											}
										})
								.setCancelable(true)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												tagLocalytics("Rating given");
												SharedPreferences.Editor editor = mPrefs.edit();
												// Yes multiplies "rated" by 30 before the store
												// opens; for example, 10 becomes 300.
												int n = mPrefs.getInt("rated", 1); 
										    	n *= 30;
										    	editor.putInt("rated", n);
										    	editor.commit();	
										    	
												// Opens the app's market details page through
												// ACTION_VIEW.
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("market://details?id=com.fenretec.mobile"));
												startActivity( i);
											}
										});
				AlertDialog alertRated = editalert.create();
				de = alertRated;
				break;
	}
		return de;
	}


	/**
	 * This base dialog listener does nothing but catch errors For successful
	 * requests, you should override the function
	 */
	public abstract class BaseDialogListener implements FacebookCallback<LoginResult> {



		@Override
		public void onSuccess(LoginResult loginResult) {
			
		}



		@Override
		public void onError(FacebookException error) {
			error.printStackTrace();

		}

		@Override
		public void onCancel() {
			
		}
	}


	/**
	 * The partner's messages, oldest first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id argument is ignored because this activity runs a single loader; only rows for the
		// partner are selected.
		return new CursorLoader(this, MessageProvider.CONTENT_URI, new String[] { "_id", "name", "msg",
				"timestamp", "userid", "self", "status" }, "userid=?", new String[] { receiverObjectId },
				"timestamp ASC");
	}

	private ProfileDao profileDao;
	private ImageLoader imageLoader;

	/**
	 * Takes the profile DAO from the base class's helper, so it needs afterViewsAndParseIsReady to
	 * have run.
	 */
	private void setupDB() {
		profileDao = getDBHelper().getProfileDao();
	}

	public ProfileDao getProfileDao() {
		return profileDao;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Detaches the cursor from the adapter so the adapter no longer reads one the loader is
		// releasing; with no adapter yet, the case is only tagged.
		if (adapter != null) {
			adapter.swapCursor(null);
		} else {
			tagLocalytics("Adapter reset = null!");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		if (cursor != null) {
			Log.d(TAG,
					"onLoadFinished: cursor count=" + cursor.getCount()
							+ ", getColumnCount" + cursor.getColumnCount());
		}

		// If a second cursor arrives before the adapter exists, the earlier one is closed because
		// nothing else holds it.
		if (adapter == null && currentCursor != null) {
			// We are just setting up, close current cursor, this should probably
			// never execute.
			currentCursor.close();
		}
		currentCursor = cursor;
		// Before the partner loads, the cursor is only stored and is later passed to the adapter's
		// constructor.
		if (adapter != null) {
			adapter.swapCursor(currentCursor);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered only between onStart and onStop, for type 44.
		appMessageNotificationService
				.registerListener(
						this,
						Arrays.asList(44));
	}

	@Override
	public void onStop() {
		super.onStop();
		appMessageNotificationService.unregisterListener(this);
	}

	@Background
	protected void sendMessageInBackground(String message, ParseUser currentUser,
			ParseUser receiverUser, String name, int self, long timestamp, int status) {

		Log.d(TAG, "sendMessage: touserid=" + receiverObjectId + ", name="
				+ name + ", message=" + message);
		if (!Utils.isEachElementNotEmpty(Arrays.asList(receiverObjectId, name))) {
			Log.e(TAG, "sendMessage: objectId or name not set!");
			tagLocalytics("conversion_send_message_error_userid_or_name_empty");
			Toast.makeText(this,
					getResources().getString(R.string.conversation_error_messge),
					Toast.LENGTH_LONG).show();
		} else {
			tagLocalytics("conversion_send_message");
		}
	}
	
	/**
	 * Replaces name with the partner's "name" field, then hides the reply footer when that name
	 * equals "Tennis Buddy".
	 */
	@UiThread
	protected void updateAfterReceiverUserIsObtained() {
		markMessagesRead(receiverObjectId);
		name = receiverUser.getString("name");

		// do not show message footer
		if (Utils.equalsNullSafe(name, "Tennis Buddy")) {
			((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
		}

		// Retrieve blobkey of conversation partner
		ParseFile parseFile = (ParseFile) receiverUser
				.get("profileThumbnail");
		// The URL itself serves as the partner's key for the adapter and the header image.
		if (parseFile != null && Utils.isNotEmpty(parseFile.getUrl())) {
			blobKeyConversationPartner = parseFile.getUrl();
		}

		// Set the title
		titleView.setText(name);

		// Bind and display the list
		adapter = new ConversationAdapter(this, currentCursor, 0, blobKeyMySelf,
				blobKeyConversationPartner);
		msgList.setAdapter(adapter);

		// Display the image of the conversation partner
		if (Utils.isNotEmpty(blobKeyConversationPartner)) {
			imageLoader.displayImage(blobKeyConversationPartner, image);
		}
	}

	/**
	 * Null until the partner loads; the loader callbacks check it before use.
	 */
	private ConversationAdapter adapter;
	
	public class AppRequestsListener extends BaseDialogListener {

		@Override
		public void onCancel() {
		}

		@Override
		public void onSuccess(LoginResult loginResult) {
		}

        @Override
        public void onError(FacebookException e) {
            // ctx is set in afterViewsAndParseIsReady and is null before that.
            Toast.makeText(ctx, "Facebook Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }

		
		}

}
