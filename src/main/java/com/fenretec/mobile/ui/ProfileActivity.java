/*
 * Shows one user's profile, chosen by the "identifier" extra, with an "action" of 1 marking the
 * viewer's own profile. Once the views are bound and Parse is ready, setupDB prepares the ORMLite
 * query for that user's row, and setupProfileData fetches the user from Parse and stores it if no
 * row is cached. A cursor loader built on that query then hands the row to showProfileData.
 * Ratings are fetched in the background from onStart, listed through a RatingsAdapter, and their
 * average comes back through onFetchedRatingsFinished to be written onto the stored row. setupDB
 * has to run before the loader starts, because onCreateLoader reads profileDao and preparedQuery.
 */
package com.fenretec.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dalnolor.android.utils.common.Utils;
import com.dalnolor.android.utils.database.OrmLiteCursorLoader;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.nineoldandroids.view.ViewHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.RatingNew;
import com.fenretec.mobile.data.TBParseMessage;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.ui.adapter.RatingsAdapter;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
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

/**
 * AndroidAnnotations generates the subclass ProfileActivity_ from this class, with the view
 * binding, extras, saved state and thread hops filled in. Intents therefore target
 * ProfileActivity_, as the rating list click does.
 */
@EActivity(R.layout.activity_profile)
public class ProfileActivity extends TBAbstractFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate {

    /**
     * Base Facebook login callback: success and cancel do nothing, and an error only prints its
     * stack trace, so subclasses override only the cases they need.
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
     * Reports Facebook errors as a toast through ctx, which is only assigned in onStart.
     */
    public class AppRequestsListener extends BaseDialogListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess(LoginResult values) {
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(ctx, "Facebook Error: " + error.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private final static String TAG = ProfileActivity.class.getSimpleName();
    /**
     * 1 means the signed-in user is viewing their own profile. Any other value, including the
     * default -1, is treated as someone else's profile, and the value is kept across recreation.
     */
    @Extra(value = "action")
    @InstanceState
    protected int action = -1;
    /**
     * Set from the shown profile in showProfileData and passed to the club screen when the club
     * icon is clicked.
     */
    @InstanceState
    protected String clubObjectId;
    @ViewById(R.id.club_icon)
    protected ImageView clubImageView;
    @ViewById(R.id.badge)
    protected ImageView badge;
    @ViewById(R.id.name)
    protected TextView nameView;
    @ViewById(R.id.profile_image)
    protected ImageView profileImage;
    @ViewById(R.id.btn_rating)
    protected TextView ratingBtn;
    @ViewById(R.id.btn_edit)
    protected TextView editBtn;
    @ViewById(R.id.scrollView1)
    protected ParallaxScrollView paralax;
    @ViewById(R.id.motto)
    protected TextView mottoView;
    @ViewById(R.id.preferred)
    protected TextView prefView;
    @ViewById(R.id.preferred_text)
    protected TextView prefViewText;
    @ViewById(R.id.no_ratings)
    protected TextView noRatings;
    /**
     * Prefix placed before the formatted average in displayRatingOnUIThread.
     */
    @StringRes(R.string.scores)
    protected String scoresText;
    @ViewById(R.id.rating_score)
    protected TextView ratingScoreView;
    /**
     * The five star views are exposed through the getStar overrides below.
     */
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
    @ViewById(R.id.charge)
    protected TextView chargeView;
    @ViewById(R.id.interest)
    protected TextView interestView;
    /**
     * The Parse object id of the shown user. It serves as the userid in the local query, the Parse
     * fetch, the ratings fetch and message deletion. It stays empty if no extra is given.
     */
    @Extra(value = "identifier")
    @InstanceState
    protected String objectIdForProfile = "";
    @InstanceState
    protected String name = "";
    /**
     * Stays null until showProfileData reads the profile, and clickProfileImageWrapper ignores
     * clicks while it is empty.
     */
    @InstanceState
    protected String imageBlobKey = null;
    @ViewById(R.id.divider5)
    protected View divider5;
    @ViewById(R.id.interest_text)
    protected TextView interestTextView;
    @ViewById(R.id.location)
    protected TextView locationView;
    @ViewById(R.id.location_text)
    protected TextView locationTextView;
    @ViewById(R.id.distance)
    protected TextView distance;
    @ViewById(R.id.about_text)
    protected TextView aboutMe;
    @ViewById(R.id.main_info_background_alpha)
    protected View mainInfoBackground;
    @ViewById(R.id.ratings_list)
    protected ListView ratingsList;
    @ViewById(R.id.progress_bar)
    protected ProgressBar ratingsProgress;
    @ViewById(R.id.block)
    protected ImageView block;
    @ViewById(R.id.deleteMessages)
    protected ImageView deleteMessages;
    @StringRes(R.string.message_text)
    protected String messageText;
    @ViewById(R.id.last_seen)
    protected TextView lastSeen;
    /**
     * Request code for the edit screen. It only has to match inside onActivityResult, so it does
     * not clash with dialog id 55.
     */
    private static final int REQUEST_CODE_EDIT_PROFILE = 55;
    private RatingsAdapter adapter;
    /**
     * The list last given to the adapter. onStart reuses it instead of fetching again when the
     * list already shows items.
     */
    private List<RatingNew> fetchedGUIRatings = new ArrayList<RatingNew>();
    private Typeface tf;
    /**
     * Built in setupDB. The same query drives the cursor loader and maps its rows back to
     * ProfileDB, and it stays null if preparation throws.
     */
    private PreparedQuery<ProfileDB> preparedQuery = null;
    private ProfileDao profileDao;
    /**
     * Copied from the shown profile in showProfileData. Types 3 and 4 change styling and badges,
     * and type 5 shows a follower count.
     */
    private int userType;

    /**
     * Set when the billing service connects and cleared to null when it disconnects.
     */
    IInAppBillingService mService;
    private Context ctx;
    /**
     * Becomes true right after bindService, so onDestroy unbinds only after a bind was requested.
     */
    private boolean isBound;
    private String kek;
    private String bubu;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Appends an HTML line break for Html.fromHtml. For example, addLineFeed(makeBold("X")) gives
     * "<b>X</b><br>", which puts the next text on a new line.
     */
    public String addLineFeed(String text) {
        return text + "<br>";
    }

    @AfterViews
    protected void afterViews() {
        // Loads the font once and applies it to every text view. The rest of setup waits for Parse
        // and continues in afterViewsAndParseIsReady.
        tf = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
        paralax.setImageViewToParallax(profileImage);
        noRatings.setTypeface(tf);
        editBtn.setTypeface(tf);
        ratingBtn.setTypeface(tf);
        aboutMe.setTypeface(tf);
        distance.setTypeface(tf);
        lastSeen.setTypeface(tf);
        chargeView.setTypeface(tf);
        ratingScoreView.setTypeface(tf);
        locationView.setTypeface(tf);
        locationTextView.setTypeface(tf);
        prefView.setTypeface(tf);
        mottoView.setTypeface(tf);
        chargeView.setTypeface(tf);
        interestView.setTypeface(tf);
        interestTextView.setTypeface(tf);
        nameView.setTypeface(tf);
        aboutMe.setTypeface(tf);
        prefViewText.setTypeface(tf);

        // Draws the main info background at half opacity, so the profile image behind it stays
        // visible.
        ViewHelper.setAlpha(mainInfoBackground, 0.5f);

        doParseInitAndGetCurrentUser();
    }

    /**
     * Runs once Parse and the current user are ready. The order matters: setupDB fills profileDao
     * and preparedQuery before initLoader makes onCreateLoader use them.
     */
    @Override
    protected void afterViewsAndParseIsReady() {
        setupDB();
        setupProfileData();

        Log.d(TAG, "afterViewsAndParseIsReady: userid=" + objectIdForProfile + ", action=" + action);
        // On the own profile the button opens the editor for a result and passes the current
        // userType. Otherwise it becomes a message button.
        if (action == 1) {

            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, EditProfileActivity_.class);
                    intent.putExtra("action", 1);
                    intent.putExtra("userType", userType);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
                    CommonUtilities.doActivityTransitionForward(ProfileActivity.this);
                }
            });
        } else {
            makeEditButtonToMessaging();
            editBtn.setVisibility(View.VISIBLE);
        }

        ratingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Log.v(TAG, "rating list: clicked on position: " + position);
                // Each row's tag is a RatingsAdapter.ViewHolder holding the sender's id. The
                // rater's profile is opened with action 1 only when the rater is the current user.
                RatingsAdapter.ViewHolder viewHolder = (RatingsAdapter.ViewHolder) view.getTag();
                String fromUserId = viewHolder.senderOjectId;
                if (CommonUtilities.isNotEmpty(fromUserId)) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileActivity_.class);
                    intent.putExtra("identifier", fromUserId);
                    if (Utils.equalsNullSafe(currentUser.getObjectId(), fromUserId)) {
                        intent.putExtra("action", 1);
                    }
                    startActivity(intent);
                } else {
                    Log.e(TAG, "rating list: fromUserId not found for position: " + position);
                }

            }
        });

        // Raises the delete icon above overlapping siblings so that it is drawn on top and
        // receives the touch.
        deleteMessages.bringToFront();
        deleteMessages.invalidate();
        deleteMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 7 is handled in onCreateDialog as the delete-messages confirmation.
                showDialog(7);
            }
        });

        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        checkIsRatingPossible();

        kek = "YOUR_BASE64_PUBLIC_KEY_PART_2";
        bubu = "YOUR_BASE64_PUBLIC_KEY_PART_1";

        // Binds to the in-app billing service. isBound is set whatever bindService returns.
        Intent IAPintent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        IAPintent.setPackage("com.android.vending");
        bindService(IAPintent, mServiceConn, Context.BIND_AUTO_CREATE);
        isBound = true;

        // Loader id 99 with this activity as callbacks. The loader is created in onCreateLoader
        // and delivers to onLoadFinished.
        getSupportLoaderManager().initLoader(99, null, this);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return super.checkCallingOrSelfPermission(permission);
    }

    /**
     * On the own profile, rating is hidden and the current user's ownProfileViewed counter is
     * incremented and saved in the background each time this runs. Other profiles get a button
     * that opens the rating screen for objectIdForProfile.
     */
    protected void checkIsRatingPossible() {
        Log.d(TAG, "adoptRatingButton: userid=" + objectIdForProfile + ", action=" + action);
        if (action == 1) {
            ratingBtn.setVisibility(View.INVISIBLE);
            ratingBtn.setOnClickListener(null);
            currentUser.increment("ownProfileViewed");
            currentUser.saveInBackground();
        } else {
            ratingBtn.setVisibility(View.VISIBLE);
            ratingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    tagLocalytics("profile_rate_clicked");
                    Intent intent = new Intent(ProfileActivity.this, GiveRatingActivity_.class);
                    intent.putExtra("identifier", objectIdForProfile);
                    startActivity(intent);
                    CommonUtilities.doActivityTransitionForward(ProfileActivity.this);
                }
            });
        }

    }

    @Click(R.id.club_icon)
    protected void clickClubIcon() {
        tagLocalytics("profile_club_button_clicked");
        Intent intent = new Intent(this, ClubProfileActivity_.class);
        intent.putExtra("identifier", clubObjectId);
        startActivity(intent);
        CommonUtilities.doActivityTransitionForward(this);
    }

    @Click(R.id.profile_image_wrapper)
    protected void clickProfileImageWrapper() {
        Log.d(TAG, "clickProfileImageWrapper");
        if (Utils.isNotEmpty(imageBlobKey)) {
            Intent intent = new Intent(this, ShowImageFullScreen_.class);
            intent.putExtra("identifier", objectIdForProfile);
            intent.putExtra("image_blob_key", imageBlobKey);
            startActivity(intent);
            CommonUtilities.doActivityTransitionForward(this);
        }
    }

    /**
     * Runs off the UI thread, which lets it call the blocking find. The other user's id is
     * recorded on the current user with a timestamp. Messages in both directions between the two
     * users are then fetched, and only the current user's side of each is marked deleted.
     */
    @Background
    protected void deleteMessages() {
        currentUser.add("deletedMessages", objectIdForProfile);
        currentUser.add("deletedMessagesTimeStamp", System.currentTimeMillis());
        currentUser.saveInBackground();

        final List<ParseQuery<TBParseMessage>> queries = new ArrayList<>();
        final List<ParseQuery<TBParseMessage>> queries2 = new ArrayList<>();

        ParseQuery<TBParseMessage> query1 = new ParseQuery<>("Message");
        query1.whereEqualTo("receiver", ParseUser.createWithoutData(ParseUser.class, objectIdForProfile));
        query1.whereEqualTo("sender", currentUser);

        ParseQuery<TBParseMessage> query2 = new ParseQuery<>("Message");
        query2.whereEqualTo("sender", ParseUser.createWithoutData(ParseUser.class, objectIdForProfile));
        query2.whereEqualTo("receiver", currentUser);

        ParseQuery<TBParseMessage> query3 = new ParseQuery<>("Message");
        query3.whereContains("recipientList", currentUser.getObjectId());
        query3.whereEqualTo("sender", objectIdForProfile);

        queries.add(query1);
        queries.add(query2);

        // ORs the sent and received queries, so one find returns both directions of the
        // conversation.
        final ParseQuery<TBParseMessage> mainQuery = ParseQuery.or(queries);
        // Sorting is ascending by createdAt, so with more than 1000 matching messages only the
        // oldest 1000 are flagged.
        mainQuery.setLimit(1000);
        mainQuery.include("receiver");
        mainQuery.include("sender");
        mainQuery.orderByAscending("createdAt");

        try {
            List<TBParseMessage> messagesList = mainQuery.find();

            for (int i = 0; i < messagesList.size(); i++) {

                // Only the current user's side of each message is flagged.
                if (currentUser.getObjectId().equals(((ParseUser) messagesList.get(i).get("receiver")).getObjectId())) {
                    messagesList.get(i).put("deletedReceiver", true);
                }

                if (currentUser.getObjectId().equals(((ParseUser) messagesList.get(i).get("sender")).getObjectId())) {
                    messagesList.get(i).put("deletedSender", true);
                }

                // Removes the current user from a group message's recipient list when they are on
                // it.
                if (messagesList.get(i).getList("recipientList") != null && messagesList.get(i).getList("recipientList").contains(currentUser.getObjectId())) {
                    messagesList.get(i).getList("recipientList").remove(currentUser.getObjectId());
                }

                messagesList.get(i).saveInBackground();

            }
        } catch (ParseException e) {
            // A failed find is only printed, and the local delete below still runs.
            e.printStackTrace();
        }
        // Deletes the cached messages whose userid is the shown user from the content provider.
        getContentResolver().delete(MessageProvider.CONTENT_URI, "userid=?", new String[] { objectIdForProfile });

    }

    /**
     * Writes the formatted average that is currently held in averageRating, then calls
     * displayRating.
     */
    @UiThread
    protected void displayRatingOnUIThread() {
        Log.d(TAG, "displayRatingOnUIThread: averageRating=" + averageRating);
        ratingScoreView.setText(scoresText + " " + CommonUtilities.getDecimalValueFormatted(averageRating));
        displayRating();
    }

    /**
     * Runs in the background. The club user is fetched from Parse and converted with an average
     * rating of 0. Distance is set only when both the club and the current user have a geoPoint.
     */
    @Background
    protected void fetchClub(String objectId) {
        Log.d(TAG, "fetchClub: objectId=" + objectId);
        try {
            ParseUser club = ServerUtilities.fetchUser(objectId);
            ProfileDB clubProfileDB = ProfileDB.getInstanceFromParseUser(club, 0d);
            ParseGeoPoint clubGeoPoint = club.getParseGeoPoint("geoPoint");
            if (clubGeoPoint != null && currentUser != null && currentUser.getParseGeoPoint("geoPoint") != null) {
                ParseGeoPoint myGeoPoint = currentUser.getParseGeoPoint("geoPoint");
                // The default locale's country decides the unit: "US" stores miles, and any other
                // country stores kilometres.
                if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
                    clubProfileDB.setDistance(clubGeoPoint.distanceInMilesTo(myGeoPoint));
                } else {
                    clubProfileDB.setDistance(clubGeoPoint.distanceInKilometersTo(myGeoPoint));
                }
            }

            // Saves without notifying and then notifies URI_PROFILES once. The loader is built on
            // that URI, and a reload lets showProfileData find the club row locally.
            profileDao.createOrUpdateWithoutNotifyChange(clubProfileDB);
            profileDao.notifyChange(this, ProfileDao.URI_PROFILES);
        } catch (ParseException e) {
            Log.e(TAG, "fetchClub: objectId=" + objectId + ", ERROR , e=" + e.getMessage());
        }
    }

    /**
     * Clears the cached list, then fetches all ratings for the shown user synchronously on this
     * background thread. The results are posted to the UI thread in order: hide progress, fill the
     * adapter, show the average. The average shown is whatever averageRating already holds,
     * because this method does not change it.
     */
    @Background
    protected void fetchRatings() {
        fetchedGUIRatings.clear();
        String receiverObjectId = objectIdForProfile;
        Log.d(TAG, "fetchRatings: for receiverObjectId=" + receiverObjectId);
        List<RatingNew> newRatingList = ServerUtilities.getAllRatings(receiverObjectId);
        hideProgressBarOnUIThread();
        updateRatingsAdapterOnUIThread(newRatingList);
        displayRatingOnUIThread();
    }

    /**
     * Calling through the generated subclass still moves fetchRatings onto a background thread.
     */
    private void fetchRatingsWrapper() {
        fetchRatings();
    }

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

    @UiThread
    protected void hideProgressBarOnUIThread() {
        ratingsProgress.setVisibility(View.GONE);
    }

    public String makeBold(String text) {
        return "<b>" + text + "</b>";
    }

    @UiThread
    protected void makeBookingButtonInvisible() {
        ratingBtn.setVisibility(View.INVISIBLE);
    }

    @UiThread
    protected void makeEditButtonToMessaging() {
        Log.d(TAG, "makeEditButtonToMessaging:");
        editBtn.setText(R.string.message);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                Intent intent = new Intent(ProfileActivity.this, ConversationActivity_.class);
                intent.putExtra("identifier", objectIdForProfile);
                startActivity(intent);
                CommonUtilities.doActivityTransitionForward(ProfileActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode +
                ", resultCode=" + resultCode +
                ", data=" + (data != null ? data.toString() : "null"));
        if (requestCode == REQUEST_CODE_EDIT_PROFILE) {
            if (data != null) {
                String editProfileActivityResponse = data.getStringExtra("EditProfileActivityKey");
                if ("profile_changed".equals(editProfileActivityResponse)) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the backward transition after the activity has been finished by super.
        super.onBackPressed();
        CommonUtilities.doActivityTransitionBackwards(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Through showDialog, the platform calls this only on the first request for each id and
        // reuses that dialog after that.
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        AlertDialog alert2 = null;

        // Ids 65 and 55 are the ones shown at random from showProfileData, 7 the delete-messages
        // button's. Any other id yields no dialog.
        switch (id) {
        case 7:
            editalert.setTitle("Delete Messages")
                    .setMessage("Would you like to delete all messages with this user?")
                    .setNegativeButton("No", null)
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // deleteMessages is a background method, so the click returns at once
                            // while the deletion runs.
                            deleteMessages();
                        }
                    });
            alert2 = editalert.create();
            break;

        case 65:
            editalert.setTitle("Ratings needed!").
                    setMessage("Did you like our app? Then please give us a rating on the play store so that we can keep improving the app and add more features!").
                    setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // analytics
                            tagLocalytics("No rating");
                        }
                    }).
                    setCancelable(true).
                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // analytics
                            tagLocalytics("Rating given");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Opens this app's own store page by its package name.
                            intent.setData(Uri.parse("market://details?id=com.fenretec.mobile"));
                            startActivity(intent);
                        }
                    });
            alert2 = editalert.create();
            break;

        case 55:
            editalert.setTitle("Let your friends know about us").
                    setMessage("Do you have friends who play tennis and who our app could be useful to?").
                    setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // analytics
                            tagLocalytics("No friends");
                        }
                    }).
                    setCancelable(true).
                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // analytics
                            tagLocalytics("Invite friends");
                            Bundle params = new Bundle();
                            params.putString("message", "Check out this app, it shows you all tennis partners available in your area!");


                        }
                    });
            alert2 = editalert.create();
            break;

        default:
            alert2 = null;
        }
        return alert2;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.d(TAG, "onCreateLoader: ");
        // The loader gets ProfileDao.URI_PROFILES, the same URI that fetchClub notifies after
        // writing.
        return new OrmLiteCursorLoader<>(this, profileDao, preparedQuery, ProfileDao.URI_PROFILES);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isBound) {
            if (mServiceConn != null) {
                unbindService(mServiceConn);
                isBound = false;
            }
        }
    }

    @Override
    public void onFetchedRatingsFinished(ParseUser user, Double averageRating) {
        Log.d(TAG, "onFetchedRatingsFinished: user=" + Utils.toStringNullSafe(user) + ", averageRating=" + averageRating);
        ProfileDB profile;
        List<ProfileDB> queryForEq = profileDao.queryForEq("userid", user.getObjectId());
        if (Utils.isNotEmpty(queryForEq)) {
            profile = queryForEq.get(0);
            profile.setAverageRating(averageRating);
        } else {
            profile = ProfileDB.getInstanceFromParseUser(user, averageRating);
        }
        updateProfileInDBInBackground(profile);
    }

    public void onFinishEditDialog(String inputText) {
        // Greets with the text passed back from an edit dialog.
        Toast.makeText(this, "Hi, " + inputText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished:");
        if (cursor != null && cursor.getCount() != 0) {
            AndroidDatabaseResults androidDatabaseResults = new AndroidDatabaseResults(cursor, null);
            try {
                ProfileDB profile = preparedQuery.mapRow(androidDatabaseResults);
                showProfileData(profile);
            } catch (SQLException e) {
                Log.e(TAG, "onLoadFinished: ERROR mapping cursor to profile: e=" + e.getMessage());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: userid=" + objectIdForProfile + ", action=" + action);

        // A non-empty list means the activity is returning with ratings already loaded, so the
        // cached list and average are shown again. On a first start the progress bar shows while
        // fetchRatings runs.
        if (ratingsList.getCount() > 0) {
            ratingsProgress.setVisibility(View.GONE);
            ratingsList.setVisibility(View.VISIBLE);
            updateRatingsAdapterOnUIThread(fetchedGUIRatings);
            displayRatingOnUIThread();
        } else {
            ratingsList.setVisibility(View.GONE);
            ratingsProgress.setVisibility(View.VISIBLE);
            fetchRatingsWrapper();
        }

        // Assigned here so the Facebook error toast has a context.
        ctx = this;
    }

    /**
     * A null club hides the club icon. userType must already be set from the shown profile: type 3
     * or 4 shows its own badge and hides the club icon even when a club is found.
     */
    private void setClubInfo(ProfileDB club) {
        if (club != null) {
            String clubBlobKey = club.getClubLogoURL();
            Log.d(TAG, "showProfileData: clubObjectId=" + club.getUserId() + ", clubBlobKey=" + clubBlobKey);
            getTennisBuddyApplication().displayImage(clubBlobKey, clubImageView);
            prefView.setText(Html.fromHtml(makeBold(getString(R.string.club))));
            prefViewText.setVisibility(View.VISIBLE);
            prefViewText.setText(Utils.toStringForGUINullSafe(club.getName()));
            clubImageView.setVisibility(View.VISIBLE);
        } else {
            clubImageView.setVisibility(View.GONE);
        }

        if (userType == 3) {
            badge.setBackgroundResource(R.drawable.badge_coach);
            clubImageView.setVisibility(View.GONE);
            prefView.setVisibility(View.VISIBLE);
            badge.setVisibility(View.VISIBLE);

        } else if (userType == 4) {

            badge.setBackgroundResource(R.drawable.badge_stringer);
            clubImageView.setVisibility(View.GONE);
            prefView.setVisibility(View.VISIBLE);
            badge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares "userid = objectIdForProfile" once. If preparation throws, preparedQuery stays
     * null.
     */
    private void setupDB() {
        profileDao = getDBHelper().getProfileDao();
        try {
            Where<ProfileDB, Integer> where = profileDao.queryBuilder().where();
            // only the profile with the requested user id
            where.eq("userid", objectIdForProfile);
            // prepare our sql statement
            preparedQuery = where.prepare();
            Log.d(TAG, "setupDB: sql=" + preparedQuery.getStatement());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the profile is not cached, it is fetched from Parse. It is stored with its distance and
     * an average rating of 0 before the ratings are fetched, so that the real average, which this
     * activity receives later as the delegate, is written onto that stored row.
     */
    private void setupProfileData() {
        Log.d(TAG, "setupProfileData user: objectIdForProfile=" + objectIdForProfile);

        // Looks up the row through its own DAO from the same helper, because only the absence of a
        // row matters here.
        ProfileDao profileDao = getDBHelper().getProfileDao();
        List<ProfileDB> queryForEq = profileDao.queryForEq("userid", objectIdForProfile);
        if (Utils.isNotEmpty(queryForEq)) {
            Log.d(TAG, "setupProfileData user: objectIdForProfile=" + objectIdForProfile + " already in db.");
        } else {
            Log.d(TAG, "setupProfileData user: objectIdForProfile=" + objectIdForProfile + " fetching user data");
            // Fetch from server in background
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.getInBackground(objectIdForProfile, new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "setupProfileData: ERROR fetching from parse=" + e.getMessage());
                    } else {
                        // The 0 average is only a start value, replaced later by
                        // onFetchedRatingsFinished.
                        ProfileDB instanceFromParseUser = ProfileDB.getInstanceFromParseUser(user, 0d);

                        // Any exception while computing the distance, for example when either user
                        // has no geoPoint, falls back to a distance of 1.0.
                        if (currentUser != null && user != null) {
                            try {
                                if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
                                    instanceFromParseUser.setDistance(
                                            currentUser.getParseGeoPoint("geoPoint")
                                                    .distanceInMilesTo(user.getParseGeoPoint("geoPoint"))
                                    );
                                } else {
                                    instanceFromParseUser.setDistance(
                                            currentUser.getParseGeoPoint("geoPoint")
                                                    .distanceInKilometersTo(user.getParseGeoPoint("geoPoint"))
                                    );
                                }
                            } catch (Exception e2) {
                                instanceFromParseUser.setDistance(1.0);
                            }
                        }
                        // The row is stored first so that the rating fetch, with this activity as
                        // delegate, can update it afterwards.
                        updateProfileInDB(instanceFromParseUser);
                        getRatingInBackgroundAndSetAverageRating(user, ProfileActivity.this);
                    }
                }
            });
        }
    }

    private void showProfileData(ProfileDB profile) {
        // The branches below and setClubInfo read the type of the profile shown. The edit button's
        // click handler also passes it to the edit screen.
        userType = profile.getUserType();
        // Picks the unit label from the configuration locale's display name. For example, "English
        // (United States)" gives " mi away", and any name containing "Deutsch" gives " km entf.".
        // The stored number's unit was chosen by the default locale's country, not by this name.
        String locale = getResources().getConfiguration().locale.getDisplayName();
        if (locale.contains("Deutsch")) {
            distance.setText(CommonUtilities.getDecimalValueFormatted(profile.getDistance()) + " km entf.");
        } else if (locale.contains("United States")) {
            distance.setText(CommonUtilities.getDecimalValueFormatted(profile.getDistance()) + " mi away");
        } else {
            distance.setText(CommonUtilities.getDecimalValueFormatted(profile.getDistance()) + " km away");
        }

        // Shows how long ago the profile row was last updated, as a relative date after the
        // distance.
        lastSeen.setText(", " + getString(R.string.last_seen) + " " + CommonUtilities.getRelativeDateString(this, profile.getUpdateAt()));

        nameView.setText(profile.getName() + ", " + profile.getAge());
        locationView.setText(Html.fromHtml(makeBold(getString(R.string.profile_district))));
        aboutMe.setText(Html.fromHtml(makeBold(getString(R.string.profile_about_me))));


        locationTextView.setText(Utils.toStringForGUINullSafe(profile.getLocation()));

        // The preferred block appears only when the preference is non-empty. Type 5 shows a bold
        // "Number of Followers" heading followed by the follower count, instead of the preference.
        if (Utils.isNotEmpty(profile.getPreferred())) {
            if (profile.getUserType() == 5) {
                prefView.setVisibility(View.VISIBLE);
                prefView.setText(Html.fromHtml(addLineFeed(makeBold("Number of Followers")) + " " + profile.getNumberFollowers()));
            } else {
                prefView.setVisibility(View.VISIBLE);
                prefView.setText(Html.fromHtml(makeBold(getString(R.string.profile_preferred))));
                prefViewText.setText(profile.getPreferred());
            }
        }
        // Type 3 gets a red bar and a charge line. It also gets a different button background, but
        // only when someone else's profile is shown.
        if (userType == 3) {
            mottoView.setText(Utils.toStringForGUINullSafe(profile.getMotto()));

            if (action != 1) {
                editBtn.setBackgroundResource(R.drawable.btn_book_default);
            }
            mainInfoBackground.setBackgroundResource(R.drawable.bar_red);

            chargeView.setText(Html.fromHtml(addLineFeed(makeBold(getString(R.string.profile_charge)))
                    + Utils.toStringForGUINullSafe(profile.getCharge())));
            chargeView.setVisibility(View.VISIBLE);
            prefView.setLineSpacing(0, 1);


        } else if (userType == 4) {
            mottoView.setText(Utils.toStringForGUINullSafe(profile.getMotto()));
            mainInfoBackground.setBackgroundResource(R.drawable.bar_yellow);
            prefView.setText(Html.fromHtml(addLineFeed(makeBold(getString(R.string.profile_about_me))) + " " + Utils.toStringForGUINullSafe(profile.getPreferred())));
            prefView.setLineSpacing(0, 1);
        } else {
            mottoView.setText(Utils.toStringForGUINullSafe(profile.getMotto()));
        }

        interestView.setText(Html.fromHtml(makeBold(getString(R.string.profile_skill_level))));
        interestTextView.setText(Utils.toStringForGUINullSafe(profile.getInterest()));
        // Stores the cached average in the shared field, which displayRatingOnUIThread then
        // formats.
        averageRating = profile.getAverageRating();
        imageBlobKey = profile.getImageURL();

        if (CommonUtilities.isNotEmpty(imageBlobKey)) {
            getTennisBuddyApplication().displayImage(imageBlobKey, profileImage);
        }

        clubObjectId = profile.getClubObjectId();

        Log.d(TAG, "showProfileData: clubObjectId=" + clubObjectId);
        // A locally cached club is shown at once. Otherwise the club is fetched in the background
        // and the icon stays hidden until the reload runs showProfileData again.
        if (Utils.isNotEmpty(clubObjectId)) {
            try {
                List<ProfileDB> query = profileDao.queryBuilder().where().eq("userid", clubObjectId).query();
                if (Utils.isNotEmpty(query)) {
                    ProfileDB club = query.iterator().next();
                    setClubInfo(club);
                } else {
                    fetchClub(clubObjectId);
                    setClubInfo(null);
                }
            } catch (SQLException e) {
                if (e != null) {
                    Log.e(TAG, "showProfileData: ERROR fetching club with object id=" + clubObjectId);
                }
                setClubInfo(null);
            }
        } else {
            setClubInfo(null);
        }

        displayRatingOnUIThread();

        // occasionally ask for inviting friends or for a store rating
        double promptDraw = Math.random();
        if (promptDraw < 0.02) {
            if (promptDraw < 0.01) {
                showDialog(55);
            } else {
                showDialog(65);
            }
        }
    }

    @Background
    protected void updateProfileInDBInBackground(ProfileDB profile) {
        Log.d(TAG, "updateProfileInDBInBackground: profile=" + Utils.toStringNullSafe(profile));
        updateProfileInDB(profile);
    }

    @UiThread
    protected void updateRatingsAdapterOnUIThread(List<RatingNew> newFetchedGUIRatings) {
        ratingsProgress.setVisibility(View.GONE);
        ratingsList.setVisibility(View.VISIBLE);
        if (CommonUtilities.isNotEmpty(newFetchedGUIRatings)) {
            noRatings.setVisibility(View.GONE);
        } else {
            noRatings.setVisibility(View.VISIBLE);
        }
        adapter = new RatingsAdapter(this, newFetchedGUIRatings);
        ratingsList.setAdapter(adapter);
        fetchedGUIRatings = newFetchedGUIRatings;
    }
}
