/*
 * Shows one image full screen, taken from the "image_blob_key" extra and loaded through the
 * application's displayImage. Parse setup starts through the base class, but the image is shown
 * right away in afterViews without waiting for it. Back leaves with the backward transition.
 */
package com.fenretec.mobile.ui;

import android.util.Log;
import android.widget.ImageView;

import com.fenretec.mobile.R;
import com.fenretec.mobile.util.CommonUtilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@Fullscreen
@EActivity(R.layout.activity_show_image_full_screen)
public class ShowImageFullScreen extends TBAbstractFragmentActivity {
	private static final String TAG = ShowImageFullScreen.class.getSimpleName();

	@ViewById(R.id.profile_image)
	protected ImageView profileImageView;

	@InstanceState
	@Extra("identifier")
	protected String userid = "";

	@InstanceState
	@Extra("image_blob_key")
	protected String imageBlobKey = "";

	@AfterViews
	protected void afterViews() {
		doParseInitAndGetCurrentUser();
		Log.d(TAG, "afterViews: userid=" + userid + ", imageBlobKey=" + imageBlobKey);
		
		// An empty key leaves the image view as the layout sets it.
		if (CommonUtilities.isNotEmpty(imageBlobKey)) {
			getTennisBuddyApplication().displayImage(imageBlobKey, profileImageView);
		}
	}
	
	/**
	 * Does nothing, so Parse readiness changes nothing on this screen.
	 */
	@Override
	protected void afterViewsAndParseIsReady() {
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonUtilities.doActivityTransitionBackwards(this);
	}
}
