/*
 * Screen for rating another user with one to five stars and a comment. It loads that user by the
 * objectId passed as the "identifier" extra, then fills in the name and thumbnail. Submitting with
 * a comment longer than two characters stores the rating on a background thread. After a
 * successful save it sends the rated user a message and push notification, then shows the result
 * and closes one second later. The chosen star count survives recreation, and onStart repaints the
 * stars from it.
 */
package com.fenretec.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.customwidgets.MyScrollView;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_rating)
public class GiveRatingActivity extends TBAbstractFragmentActivity implements SurfaceHolder.Callback {

    private static final String TAG = GiveRatingActivity.class.getSimpleName();
    
    private MediaPlayer mp;
	
	private SurfaceView mSurfaceView;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private String filepath;
	
    @ViewById(R.id.root_layout)
    protected MyScrollView myScrollView;
    
	@ViewById(R.id.instructions)
    protected TextView instructions;
	
	@ViewById
	protected ImageView star1;

	@ViewById
    protected ImageView star2;

	@ViewById
    protected ImageView star3;
	
	@ViewById
	protected ImageView star4;
	
	@ViewById
	protected ImageView star5;
	
	@ViewById(R.id.btn_submit)
	protected TextView submitButton;
	
	@ViewById(R.id.name)
	protected TextView nameView;
	
	@ViewById(R.id.leave_comment)
	protected TextView comment;
	
	@ViewById(R.id.profile_image)
	protected ImageView profileImage;
	
	/**
	 * ObjectId of the user being rated; it is passed to the Parse user query in
	 * afterViewsAndParseIsReady.
	 */
	@Extra("identifier")
	protected String userToRateObjectId = "";
	
	/**
	 * 0 means no star chosen, and 1 to 5 are set by computeStarSelectionList. It is kept across
	 * recreation so onStart can repaint the matching stars.
	 */
	@InstanceState
	protected Integer currentRating = 0;
	
	private ParseUser userToRate;
	
	private Typeface tf;
	
    /**
     * Shown when a valid comment is submitted, and dismissed and cleared in finishActivity once
     * the background save returns.
     */
    private ProgressDialog progressDialogSendRatings = null;
    
    private static final int STAR_SELECTED_RESOURCE_ID =    R.drawable.star;
    private static final int STAR_UNSELECTED_RESOURCE_ID =	R.drawable.star_grey;
    
	@Override
	protected void afterViewsAndParseIsReady() {
		super.afterViewsAndParseIsReady();
		
		Log.d(TAG, "afterViewsAndParseIsReady: currentUser=" + Utils.toStringNullSafe(currentUser) + ", userToRateObjectId=" + userToRateObjectId);
		
		tf = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
		
		instructions.setTypeface(tf);
		comment.setTypeface(tf);
		// Submit stays disabled until the user to rate has loaded. updateView re-enables it.
		submitButton.setClickable(false);
		submitButton.setTypeface(tf);
		
	    getWindow().setFormat(PixelFormat.UNKNOWN);
	    
		try {
			Intent intent = getIntent();
			Uri fileuri = intent.getData();
			filepath = fileuri.getPath();
		} catch (Exception ex) {
		}

		// Asynchronous lookup. On error only a log entry is written, so submit stays unclickable
		// and the screen shows no user.
		ParseUser.getQuery().getInBackground(userToRateObjectId, new GetCallback<ParseUser>() {
			
			@Override
			public void done(ParseUser obj, ParseException e) {
				if (e != null) {
					Log.e(TAG, "afterViews: ERROR=" + e.getMessage());
				} else {
					userToRate = obj;
					updateView();
				}
			}
		});
	}
	
	@Click(R.id.btn_submit)
	protected void clickSubmitButton() {
		// Disabled first so a second tap cannot start a second save. It is re-enabled only on the
		// short-comment path. For example, "ok" (2 characters) is rejected, while "nice" (4) is
		// sent.
		submitButton.setClickable(false);
		String commentText = comment.getText().toString();
		if (commentText.length() > 2) {
			Log.d(TAG, "submitButtonClicked: userid=" + userToRateObjectId + ", userObjectIdGiveRating=" + currentUser.getObjectId()
					+ ", currentRating=" + currentRating + ", comment=" + commentText);
			progressDialogSendRatings = ProgressDialog.show(this, "", getString(R.string.posting_rating), true, false);
			sendRatingToServerInBackground(this, commentText);
		} else {
			submitButton.setClickable(true);
			Toast.makeText(this, R.string.some_more_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the UI thread one second after the call, leaving the result toast shown by
	 * finishActivity on screen before the activity finishes.
	 */
	@UiThread(delay=1000)
	protected void closeActivity() {
		finish();
		CommonUtilities.doActivityTransitionBackwards(this);
	}
	
	/**
	 * Builds the prefix of stars up to the tapped one and records its position as the rating.
	 * Tapping star3 returns [star1, star2, star3] with currentRating = 3. Any view other than
	 * star1 to star4 falls through to the full list and a rating of 5.
	 */
	private List<View> computeStarSelectionList(View selectedView) {
		List<View> list = new ArrayList<View>();
		list.add(star1);
		if (selectedView == star1) {
			currentRating = 1;
		} else {
			list.add(star2);
			if (selectedView == star2) {
				currentRating = 2;
			} else {
				list.add(star3);
				if (selectedView == star3) {
					currentRating = 3;
				} else {
					list.add(star4);
					if (selectedView == star4) {
						currentRating = 4;
					} else {
						list.add(star5);
						currentRating = 5;
					}
				}
			}
		}
		return list;
	}

	@UiThread
    protected void finishActivity(String response) {
		// The dialog is dismissed only if it is still showing, then nulled so a repeated call does
		// nothing.
		if (progressDialogSendRatings != null && progressDialogSendRatings.isShowing()) {
			progressDialogSendRatings.dismiss();
			progressDialogSendRatings = null;
		}
		// The toast appears only for a non-empty response. closeActivity is scheduled either way.
		if (CommonUtilities.isNotEmpty(response)) {
			toastMessageOnUIThread(response);
		}
		
		closeActivity();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonUtilities.doActivityTransitionBackwards(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doParseInitAndGetCurrentUser();
    }
	
	@Click({R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5})
	protected void onStarClick(View view) {
		List<View> starSelectionList = computeStarSelectionList(view);
		// Starts with all five stars and removes each selected one, so only the stars after the
		// tapped one are greyed. Tapping star2 paints star1 and star2 and greys star3 to star5.
		List<View> starUnselectionList = new ArrayList<View>();
		starUnselectionList.addAll(Arrays.asList(star1, star2, star3, star4, star5));
		
		for (View v : starSelectionList) {
			v.setBackgroundResource(STAR_SELECTED_RESOURCE_ID);
			starUnselectionList.remove(v);
		}
		
		unselectStars(starUnselectionList);
		starUnselectionList.clear();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart: userid=" + userToRateObjectId + ", currentRating=" + currentRating);
		// Replays the stored rating as a click so the stars match after recreation; 0 greys all
		// five. Values outside 0 to 5 leave the stars as they are.
		if (currentRating != null) {
			switch (currentRating) {
				case 0:
					List<View> starUnselectionList = new ArrayList<View>();
					starUnselectionList.addAll(Arrays.asList(star1, star2, star3, star4, star5));
					unselectStars(starUnselectionList);
					break;
				case 1:
					onStarClick(star1); break;
				case 2:
					onStarClick(star2); break; 
				case 3:
					onStarClick(star3); break;
				case 4:
					onStarClick(star4); break;
				case 5:
					onStarClick(star5); break;
				default:
					break;
			}
		}
	}
	
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the player to the surface before play prepares and starts it.
        mp.setDisplay(holder);
        play();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Background
    protected void sendMessageInBackground(String message) {
		// Sending needs both the receiver's objectId and name. If either is empty, the error is
		// logged and tagged and the user sees a toast.
		if (! Utils.isEachElementNotEmpty(Arrays.asList(userToRate.getObjectId(), userToRate.getString("name")))) {
			Log.e(TAG, "sendMessage: objectId or name not set!");
			tagLocalytics("conversion_send_message_error_userid_or_name_empty");
			toastMessageOnUIThread(getResources().getString(R.string.conversation_error_messge));
		} else {
			tagLocalytics("conversion_send_message");
			ParseUser sender = currentUser;
			ParseUser receiver = userToRate;
			ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
			List<String> blockedUsers = new ArrayList<String>();
			blockedUsers.add(sender.getObjectId());
			// skip receivers that have blocked the sender
			userQuery.whereNotContainedIn("blockedUsers", blockedUsers);
			// Limits the query to the receiver's objectId, so together with the block filter it
			// matches the receiver at most once. The same query targets both the stored message
			// and the push.
			userQuery.whereEqualTo("objectId", receiver.getObjectId());
			ServerUtilities.createMessage(getContext(), sender, message, receiver, 1, userQuery);
			ServerUtilities.sendPushNotification(GiveRatingActivity.this, sender, message, userQuery);
		}
    }

	@Background
	protected void sendRatingToServerInBackground(Context context, String comment) {
		Log.d(TAG, "sendRatingToServerInBackground");
		tagLocalytics("ratings_send_clicked");
		String response;
		// The success message to the rated user is sent only when storeRating reports success.
		if (ServerUtilities.storeRating(context, userToRate, currentUser, currentRating, comment)) {
			response = context.getString(R.string.give_rating_save_success);
			sendMessageInBackground(currentUser.get("name") + " just gave you a rating, please give one back if you haven't already.");
		} else {
			response = context.getString(R.string.give_rating_save_error);
		}
		// Called on both outcomes, so the dialog is always dismissed and the screen always closes
		// after a submit.
		finishActivity(response);
	}
	
	private void unselectStars(List<View> starUnselectionList) {
		for (View view : starUnselectionList) {
			view.setBackgroundResource(STAR_UNSELECTED_RESOURCE_ID);
		}
	}

	/**
	 * Called from the query callback once userToRate is set. It re-enables submit, loads the
	 * thumbnail only when the profileThumbnail file has a non-empty URL, and shows the name in the
	 * loaded font.
	 */
	private void updateView() {
		Log.d(TAG, "updateView: for user to rate=" + userToRate.getUsername());
		submitButton.setClickable(true);
		
		ImageLoader imageLoader = getTennisBuddyApplication().getImageLoader();
		
		String imageThumbnailURL = "";
		ParseFile file = (ParseFile) userToRate.get("profileThumbnail");
		if (file != null && Utils.isNotEmpty(file.getUrl())) {
			imageThumbnailURL = file.getUrl();
		}
		if (CommonUtilities.isNotEmpty(imageThumbnailURL)) {
			imageLoader.displayImage(imageThumbnailURL, profileImage);
		}
		
		String name = userToRate.getString("name");
		nameView.setText(name);
		nameView.setTypeface(tf);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	void play() {
	       try {
	           // Each failure from prepare is only printed, and execution then goes on to start.
	           mp.prepare();
	       } catch (IllegalArgumentException e) {
	           e.printStackTrace();
	       } catch (IllegalStateException e) {
	           e.printStackTrace();
	       } catch (IOException e) {
	           e.printStackTrace();
	       }
	       mp.start();
	   }
	
	@AfterViews
	protected void afterViews() {
		myScrollView.setActiveChild(comment);
	}
}
