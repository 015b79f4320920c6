/*
 * Shows a fixed HTML text with tappable links and, when an image key arrives in the intent, that
 * user's profile picture. Both of its buttons tag the same event and close the screen. The two
 * extras are also kept in saved state, so a recreated screen still has them.
 */
package com.fenretec.mobile.ui;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretec.mobile.R;
import com.fenretec.mobile.util.CommonUtilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_become_a_coach)
public class BecomeACoachActivity extends TBAbstractActivity{
		
	private static final String TAG = BecomeACoachActivity.class.getSimpleName();
	
	@StringRes(R.string.become_a_coach_text)
	protected String becomeACoachText;
	
	@ViewById(R.id.text)
	protected TextView textView;

	@ViewById(R.id.profile_image)
	protected ImageView profileImage;
		
	/**
	 * Empty by default. Only the log line in afterBindingViews reads it.
	 */
	@Extra("identifier")
	@InstanceState
	protected String userid = "";
	
	@Extra("image_blob_key")
	@InstanceState
	protected String imageBlobKey = "";
	
	@AfterViews
	public void afterBindingViews() {
		textView.setText(Html.fromHtml(becomeACoachText));
		// Without this movement method, links parsed from the HTML would be drawn but would not
		// respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		Log.d(TAG, "afterBindingViews: userid=" + userid + ", imageBlobKey=" + imageBlobKey);
		// An empty or absent key skips loading and leaves the image view as the layout defines it.
		if (CommonUtilities.isNotEmpty(imageBlobKey)) {
			getWingmanApplication().displayImage(imageBlobKey, profileImage);
		}
	}
		    		
    @Click(R.id.button)
    protected void backButtonClicked() {
    	tagLocalytics("become_a_coach_go_home_clicked");
		finish();
	}
    
    @Click(R.id.header_back_button_touch_area)
	protected void homeBackButtonClicked() {
    	tagLocalytics("become_a_coach_go_home_clicked");
		finish();
	}	

}
