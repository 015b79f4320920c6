/*
 * Shows one club's profile, read from the local ProfileDao table through a cursor loader, and
 * fills its text, image and website views. afterViews styles the views and calls
 * doParseInitAndGetCurrentUser. The afterViewsAndParseIsReady override then prepares the query for
 * the row with userid objectIdForProfile and userType 1. It fetches that user from Parse into the
 * database when no local row exists, and starts loader 111. onLoadFinished maps the first cursor
 * row to a ProfileDB, which showProfileData renders, while Background and UiThread methods keep
 * database writes off and view changes on the main thread.
 */
package com.fenretec.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolor.android.utils.common.Utils;
import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.nineoldandroids.view.ViewHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.RatingNew;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.ui.adapter.RatingsAdapter;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import net.appkraft.parallax.ParallaxScrollView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_club_profile)
public class ClubProfileActivity extends TBAbstractFragmentActivity
    implements LoaderManager.LoaderCallbacks<Cursor>{

    private final static String TAG = ClubProfileActivity.class.getSimpleName();

    @ViewById(R.id.scrollView1)
    protected ParallaxScrollView paralax;

    @ViewById(R.id.profile_image)
    protected ImageView profileImage;

    @ViewById(R.id.main_info_background_alpha)
    protected View mainInfoBackground;

    @ViewById(R.id.name)
    protected TextView nameView;

    @ViewById(R.id.distance)
    protected TextView distance;

    @ViewById(R.id.address_text)
    protected TextView clubAddressText;

    @ViewById(R.id.clubAddress)
    protected TextView clubAddressView;

    @ViewById(R.id.clubCourts)
    protected TextView clubCourtsView;

    @ViewById(R.id.clubCourts_text)
    protected TextView clubCourtsText;

    @ViewById(R.id.clubMembershipFee)
    protected TextView clubMembershipFeeView;

    @ViewById(R.id.clubMembershipFee_text)
    protected TextView clubMembershipFeeText;

    @ViewById(R.id.clubWebsite)
    protected TextView clubWebsite;

    @ViewById(R.id.clubWebsite_text)
    protected TextView clubWebsiteText;

    @ViewById(R.id.club_icon)
    protected ImageView clubImageView;

    // ---- rating stars imageviews -----

    @ViewById(R.id.star1)
    protected ImageView star1;

    @ViewById(R.id.star2)
    protected ImageView star2;

    @ViewById(R.id.star3)
    protected ImageView star3;

    @ViewById(R.id.star4)
    protected ImageView star4;

    @ViewById(R.id.star5)
    protected ImageView star5;

    // ------------------------------------

    @ViewById(R.id.rating_score)
    protected TextView ratingScoreView;

    @ViewById(R.id.btn_edit)
    protected TextView editBtn;

    @ViewById(R.id.btn_rating)
    protected TextView ratingBtn;

    @ViewById(R.id.ratings_list)
    protected ListView ratingsList;

    @ViewById(R.id.no_ratings)
    protected TextView noRatings;

    @ViewById(R.id.progress_bar)
    protected ProgressBar ratingsProgress;

    @StringRes(R.string.message_text)
    protected String messageText;

    private Context ctx;

    /**
     * Filled from the "identifier" intent extra and kept across recreation; every query and fetch
     * in this activity is keyed by it.
     */
    @Extra("identifier")
    @InstanceState
    protected  String objectIdForProfile = "";

    @InstanceState
    protected String name = "";

    /**
     * Stays null until showProfileData stores the profile's image URL, so taps on the image
     * wrapper do nothing before the first load.
     */
    @InstanceState
    protected String imageBlobKey = null;

    private RatingsAdapter adapter;
    private ProfileDao profileDao;
    private PreparedQuery<ProfileDB> preparedQuery = null;

    @StringRes(R.string.scores)
    protected String scoresText;

    private Typeface tf;

    @AfterViews
    protected void afterViews() {
        // One typeface loaded from the app assets is shared by all the labelled text views below.
        tf  = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
        paralax.setImageViewToParallax(profileImage);

        ViewHelper.setAlpha(mainInfoBackground, 0.5f);
        nameView.setTypeface(tf);

        distance.setTypeface(tf);

        clubAddressView.setTypeface(tf);
        clubAddressText.setTypeface(tf);
        clubMembershipFeeView.setTypeface(tf);
        clubMembershipFeeText.setTypeface(tf);
        clubWebsite.setTypeface(tf);
        clubWebsiteText.setTypeface(tf);
        clubCourtsView.setTypeface(tf);
        clubCourtsText.setTypeface(tf);

        clubCourtsText.setTypeface(tf);

        // Database setup and the loader are started from the afterViewsAndParseIsReady override,
        // not from here.
        doParseInitAndGetCurrentUser();

    }

    @Override
    protected void afterViewsAndParseIsReady() {
        // setupDB must come before initLoader, because onCreateLoader reads profileDao and
        // preparedQuery.
        setupDB();

        setupProfileData();

        Log.d(TAG, "afterViewsAndParseIsReady: objectIdForProfile="+objectIdForProfile);

        /* initialize the loader */
        getSupportLoaderManager().initLoader(111, null, this);
    }

    @Click(R.id.imageViewWrapper)
    protected void clickProfileImageWrapper() {
        Log.d(TAG, "clickProfileImageWrapper");
        // click on the image opens it in full screen
        if (Utils.isNotEmpty(imageBlobKey)) {
            Intent intent = new Intent(this, ShowImageFullScreen_.class);
            intent.putExtra("identifier", objectIdForProfile);
            intent.putExtra("image_blob_key", imageBlobKey);

            startActivity(intent);
            CommonUtilities.doActivityTransitionForward(this);
        }
    }

    @Background
    protected void fetchClub(String objectId) {
        Log.d(TAG, "fetchClub: objectId="+objectId);
        try {
            ParseUser club = ServerUtilities.fetchUser(objectId);
            // Writes without notifying and then notifies URI_PROFILES once, the same URI the
            // loader in onCreateLoader is built with, so the new row can reach the screen.
            profileDao.createOrUpdateWithoutNotifyChange(ProfileDB.getInstanceFromParseUser(club, 0.0));
            // here we notify the change
            profileDao.notifyChange(this, ProfileDao.URI_PROFILES);
        }
        catch (com.parse.ParseException e) {
            // On a Parse failure the database is left as it was and the failure only reaches the
            // log.
            Log.e(TAG, "fetchClub: objectId=" + objectId + ", ERROR , e=" + e.getMessage());
        }
    }

    /**
     * Exposes each star view through the base class's overridable getter; star2 to star5 follow
     * the same pattern.
     */
    @Override
    public ImageView getStar1() {
        return star1;
    }

    @Override
    public ImageView getStar2() {
        return star2;
    }

    @Override
    public ImageView getStar3() {
        return star3;
    }

    @Override
    public ImageView getStar4() {
        return star4;
    }

    @Override
    public ImageView getStar5() {
        return star5;
    }

    /**
     * Runs on the main thread through UiThread, so background code can hide the progress bar
     * safely.
     */
    @UiThread
    protected void hideProgressBarOnUIThread() {
        ratingsProgress.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        finish();
        CommonUtilities.doActivityTransitionBackwards(this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.d(TAG, "onCreateLoader: ");
        return new OrmLiteCursorLoader<ProfileDB>(this, profileDao,
                preparedQuery, ProfileDao.URI_PROFILES);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases loader 111 and its cursor together with the activity.
        getSupportLoaderManager().destroyLoader(111);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished:");
        // A null or empty cursor leaves the views unchanged; otherwise only the first row is used,
        // matching the single club the query selects.
        if ((cursor != null) && cursor.moveToFirst()) {
            // Wraps the raw cursor so ORMLite's mapRow can build a ProfileDB from the current row;
            // the null second argument means no object cache.
            AndroidDatabaseResults someMoreResults = new AndroidDatabaseResults(cursor, null);
            try {
                ProfileDB profile = preparedQuery.mapRow(someMoreResults);
                showProfileData(profile);

            }
            catch (SQLException e) {
                Log.e(TAG, "onLoadFinished: ERROR mapping cursor to profile: e="+e.getMessage());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: userid="+objectIdForProfile);
        ctx = this;
    }

    /**
     * Appends an HTML line break for Html.fromHtml, so "a" becomes "a<br>".
     */
    public String addLineFeed(String text) {
        return text+"<br>";
    }

    /**
     * Wraps text in bold markup for Html.fromHtml, so "Courts" becomes "<b>Courts</b>".
     */
    public String makeBold(String text) {
        return "<b>"+text+"</b>";
    }

    private void setClubInfo(ProfileDB profile) {
        // A null profile clears and hides the club logo instead of loading one.
        if (profile != null) {
            String clubBlobKey = profile.getClubLogoURL();
            Log.d(TAG, "showProfileData: clubBlobKey="+clubBlobKey);
            getTennisBuddyApplication().displayImage(clubBlobKey, clubImageView);
            clubImageView.setVisibility(View.VISIBLE);
        }
        else {
            clubImageView.setImageBitmap(null);
            clubImageView.setVisibility(View.GONE);
        }

    }
    private void setupDB() {
        profileDao = getDBHelper().getProfileDao();
        try {
            // Both conditions are built on the same Where and joined by and(), giving userid equal
            // to objectIdForProfile AND userType equal to 1.
            Where<ProfileDB, Integer> where = profileDao.queryBuilder().where();
            // club profile with the given user id
            preparedQuery = where.and(where.eq("userid", objectIdForProfile),
                    where.eq("userType", 1)).prepare();
            Log.d(TAG, "setupDB: sql="+preparedQuery.getStatement());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setupProfileData() {
        Log.d(TAG, "setupProfileData user: objectIdForProfile="+objectIdForProfile);
        ProfileDao profileDao = getDBHelper().getProfileDao();
        // Any row with this userid, whatever its userType, skips the Parse fetch, so this method
        // never refreshes an existing row.
        List<ProfileDB> existingList = profileDao.queryForEq("userid", objectIdForProfile);
        if (Utils.isNotEmpty(existingList)) {
            Log.d(TAG, "setupProfileData user: objectIdForProfile="+objectIdForProfile+" already in db.");
        } else {
            Log.d(TAG, "setupProfileData user: objectIdForProfile="+objectIdForProfile+" fetching user data");
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // getInBackground returns immediately; done is called later with either the user or an
            // exception.
            query.getInBackground(objectIdForProfile, new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "setupProfileData: ERROR fetching from parse=" + e.getMessage());
                    }
                    else {
                        ProfileDB temp = ProfileDB.getInstanceFromParseUser(object, 0.0);
                        // Distance is set only when currentUser, the fetched object and
                        // currentUser's geoPoint are all present; otherwise temp keeps what
                        // getInstanceFromParseUser gave it.
                        if ((currentUser != null) && (object != null) && (currentUser.getParseGeoPoint("geoPoint") != null)) {
                            // USA uses miles instead of KM
                            if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())){
                                temp.setDistance(currentUser.getParseGeoPoint("geoPoint").
                                        distanceInMilesTo(object.getParseGeoPoint("geoPoint")));
                            } else {
                                temp.setDistance(currentUser.getParseGeoPoint("geoPoint").
                                        distanceInKilometersTo(object.getParseGeoPoint("geoPoint")));
                            }
                        }

                        // we update the DB data in background, and let the GUI get notified of changed data
                        updateProfileInDBInBackground(temp);
                    }
                }
            });
        }
    }

    private void showProfileData(ProfileDB profile) {
        // Assumes a non-null profile: the formatted distance is followed by a space and the
        // R.string.away text.
        distance.setText(CommonUtilities.getDecimalValueFormatted(profile.getDistance()) + " " + getString(R.string.away));
        nameView.setText(profile.getName());

        nameView.setText(profile.getName());
        clubCourtsView.setText(Html.fromHtml(makeBold(getString(R.string.courts))));
        clubCourtsText.setText(Utils.toStringForGUINullSafe(profile.getClubCourts()));

        clubMembershipFeeView.setText(Html.fromHtml(makeBold(getString(R.string.membership_fee))));
        clubMembershipFeeText.setText(Utils.toStringForGUINullSafe(profile.getClubPriceMembership()));

        clubAddressView.setText(Html.fromHtml(makeBold(getString(R.string.address))));
        clubAddressText.setText(Utils.toStringForGUINullSafe(profile.getLocation()));

        // averageRating is not declared in this class; it is set here but not drawn by this
        // method.
        averageRating = profile.getAverageRating();

        clubWebsite.setText(Html.fromHtml(makeBold(getString(R.string.website))));
        clubWebsiteText.setText(Utils.toStringForGUINullSafe(profile.getClubWebsite()));
        // ORs in the underline flag so the paint flags already set are kept.
        clubWebsiteText.setPaintFlags(clubWebsiteText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        clubWebsiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String siteUrl = Utils.toStringForGUINullSafe(profile.getClubWebsite());
                if (!siteUrl.startsWith("https://") && !siteUrl.startsWith("http://")){
                    siteUrl = "http://" + siteUrl;
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(siteUrl));
                startActivity(browserIntent);
            }
        });
        imageBlobKey = profile.getImageURL();
        // Without an image URL the header image keeps whatever it showed before.
        if (CommonUtilities.isNotEmpty(imageBlobKey)) {
            getTennisBuddyApplication().displayImage(imageBlobKey, profileImage);
        }

        setClubInfo(profile);
    }

    @Background
    protected void updateProfileInDBInBackground(ProfileDB profile) {
        Log.d(TAG, "updateProfileInDBInBackground: profile="+ Utils.toStringNullSafe(profile));
        // updateProfileInDB is not declared in this class; this wrapper only runs it on a
        // background thread.
        updateProfileInDB(profile);
    }

    @UiThread
    protected void updateRatingsAdapterOnUIThread(List<RatingNew> newFetchedGUIRatings) {
        ratingsProgress.setVisibility(View.GONE);
        ratingsList.setVisibility(View.VISIBLE);

        // A null or empty list shows the no-ratings text, yet the adapter is still rebuilt with
        // that list.
        if (CommonUtilities.isNotEmpty(newFetchedGUIRatings)) {
            noRatings.setVisibility(View.GONE);
        }
        else {
            noRatings.setVisibility(View.VISIBLE);
        }
        // Each call replaces the list's adapter with a new one instead of updating the previous
        // adapter.
        adapter = new RatingsAdapter(this, newFetchedGUIRatings);

        ratingsList.setAdapter(adapter);
    }


}
