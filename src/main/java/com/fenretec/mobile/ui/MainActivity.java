/*
 * Runs the app's main screen: a two-page pager with a buddy list and a message list, a header
 * showing the signed-in user's name, motto and star rating, and a summary of the active search
 * filter. Setup happens in two steps: afterViews styles the views and opens the profile DAO, and
 * afterViewsAndParseIsReady builds the filter, wires every click listener and the pager, and
 * starts the first fetches. Locations from the network provider and from LocationService update
 * the shared lat and lng fields. Those coordinates feed an AsyncTask that rebuilds the cached
 * nearby-player profiles through ProfileDao, guarded by two AtomicBooleans. Message history is
 * downloaded from Parse into MessageProvider until a download succeeds, and delete, block and
 * broadcast actions go through numbered managed dialogs.
 */
package com.fenretec.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolor.android.utils.common.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.TBParseAverageRating;
import com.fenretec.mobile.data.TBParseMessage;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.ServerUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication_;
import com.fenretec.mobile.util.location.LocationService;
import com.fenretec.mobile.util.rangeseekbar.RangeSeekBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Implements three callback roles: EditFilterDialogFragment reports new filters to
 * onFilterChanged, LocationService delivers fixes to onLocationChanged, and the base class's
 * rating fetch reports back through onFetchedRatingsFinished.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends TBAbstractFragmentActivity implements EditFilterDialogFragment.OnFilterChangedListener, LocationService.LocationUpdateListener, TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate
{
    private static final int ONE_SECOND = 1000;
    private static final int TEN_METERS = 10;
    /**
     * Age gap in milliseconds (2 × 60 × 1000) beyond which getBetterLocation takes the newer fix,
     * or keeps the older one, without comparing accuracy.
     */
    private static final int TWO_MINUTES = 120000;
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * afterViewsAndParseIsReady compares this id by value with the three constants below, in the
     * order production, dev, temp. The first one that is equal picks the target suffix of the
     * debug label, so when two of them hold the same text, the earlier branch wins.
     */
    private static final String PARSE_APPLICATION_ID            = "YOUR_PARSE_APPLICATION_ID";
    private static final String PARSE_APPLICATION_ID_PRODUCTION = "YOUR_PARSE_APPLICATION_ID";
    private static final String PARSE_APPLICATION_ID_DEV        = "YOUR_PARSE_APPLICATION_ID_DEV";
    private static final String PARSE_APPLICATION_ID_TEMP       = "YOUR_PARSE_APPLICATION_ID_TEMP";

    /**
     * Prefix placed before the formatted average rating in ratingScoreView by
     * displayRatingOnUIThread.
     */
    @StringRes(R.string.scores_profile)
    protected String scoresText;

    @ViewById(R.id.tabs)
    protected LinearLayout tabs;

    /**
     * Pager adapter created in afterViewsAndParseIsReady; it supplies the buddy fragment at
     * position 0 and the messages fragment at position 1.
     */
    private SimplePagerAdapter   simpleAdapter;

    @ViewById(R.id.display)
    protected TextView           mDisplay;

    @ViewById(R.id.simplepager)
    protected ViewPager          simplePager;

    @ViewById(R.id.header_wingmen)
    protected TextView           wingmenHeader;

    @ViewById(R.id.header_wingmen_rel)
    protected RelativeLayout     wingmenHeaderRel;

    @ViewById(R.id.header_messages)
    protected TextView           messagesHeader;

    @ViewById(R.id.header_messages_box)
    protected View               headerMessagesBox;

    @ViewById(R.id.header_wingmen_box)
    protected View               headerWingmenBox;

    @ViewById(R.id.settings)
    protected View               settings;

    /**
     * Default shared preferences, loaded in afterViews.
     */
    SharedPreferences            preferences;

    // Bar markers at the top of the screen
    @ViewById(R.id.bar_messages)
    protected View               messagesBar;

    @ViewById(R.id.bar_wingmen)
    protected View               wingmenBar;

    @ViewById(R.id.name)
    protected TextView           nameView;

    @ViewById(R.id.motto)
    protected TextView           mottoView;

    @ViewById(R.id.rating_score)
    protected TextView           ratingScoreView;

    @ViewById(R.id.profile_icon)
    protected ImageView          profileIcon;

    @Bean
    protected LocationService    locationService;

    /**
     * Cancelled in onDestroy when it is not null.
     */
    private AsyncTask<Void, Void, Void>  mRegisterTask;
    /**
     * The nearby-buddies task that is running now, if any. It is cleared in onPostExecute, or when
     * a forced request cancels it and replaces it.
     */
    private AsyncTask<Void, Void, String> mNearbyBuddiesTask;

    /**
     * Private preferences file that supplies the saved filter values; afterViewsAndParseIsReady
     * falls back to defaults for any missing key.
     */
    private SharedPreferences    selectedFilterPreferences;
    /**
     * Filter as string key/value pairs: distance, skill_level_min, skill_level_max, ageMin and
     * ageMax, plus the optional "Gender: " and "club". The background fetch reads it from another
     * thread, so it is replaced as a whole map and not edited in place.
     */
    private Map<String, String>  selectedFilter;

    /**
     * The "wingmanPrefs" file. It holds the messagesRefreshed flag that gates the history download
     * and the lastRequestSent time used to rate-limit broadcasts.
     */
    private SharedPreferences mPrefs;

    /**
     * Set by publishProgress(true, …) and dismissed by publishProgress(false, …), so a dismiss
     * needs an earlier show.
     */
    private ProgressDialog progressDialog;

    protected @ViewById(R.id.edit_filter) ImageView editFilterButton;

    /**
     * Set by a nearby fetch that ran without coordinates. onPostExecute reads it to keep
     * fetchedNearbyBuddies false, then resets it.
     */
    private boolean noGPS           = false;

    /**
     * 0.0 means no fix has arrived yet; the fetch, club lookup and broadcast code treat a zero
     * latitude or longitude as having no location.
     */
    private double                    lat                     = 0.0;
    private double                    lng                     = 0.0;

    @Bean protected FilterData filterData;

    /**
     * Opened in afterViews; the nearby task and the club callbacks use it for writes and change
     * notifications.
     */
    private ProfileDao                       profileDao   = null;
    /**
     * Used as a lock: sendNearbyBuddiesRequest claims it with compareAndSet(false, true), and
     * onPostExecute releases it.
     */
    private AtomicBoolean                    fetchingNearbyIsRunning = new AtomicBoolean(false);
    /**
     * True after a fetch that had coordinates has completed. It stops onLocationChanged and the
     * initial run from fetching again, so only a filter change refreshes the list after that.
     */
    private AtomicBoolean                    fetchedNearbyBuddies = new AtomicBoolean(false);

    /**
     * The five star views handed to the inherited rating display through the getStar overrides.
     */
    @ViewById protected ImageView star1;
    @ViewById protected ImageView star2;
    @ViewById protected ImageView star3;
    @ViewById protected ImageView star4;
    @ViewById protected ImageView star5;

    /**
     * The buddy-list fragment, also told about filter text changes. It is taken from
     * TBFragment.getInstance() when Parse is ready.
     */
    private TBFragment tbFragment = null;

    protected @ViewById(R.id.wingman) ImageView wingman;

    /**
     * Created lazily in onResume and reused; onPause removes the listener from it.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Josefin Sans regular face, applied to the headers, unread badge and filter text.
     */
    private Typeface tf;
    private int unreadCountMain;
    /**
     * Last unread count passed to setUnread.
     */
    private int unreadCountMainView;
    protected @ViewById(R.id.unread_messages) TextView unread_messages;
    /**
     * Looked up at the end of afterViewsAndParseIsReady. Until then updateFilterTextOnGUI finds it
     * null and changes no text.
     */
    private TextView filterTextView;

    /**
     * Object id of the user whose messages blockUser and deleteMessagesAll act on. The "No/Yes"
     * dialogs 8 and 9 use whatever value it holds when the user confirms.
     */
    String deletionIdentifer = "";

    @AfterViews
    protected void afterViews()
    {
        Typeface tf1 = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
        tf = Typeface.create(tf1, Typeface.NORMAL);
        wingmenHeader.setTypeface(tf);
        wingmenHeader.setText(R.string.top_buddies);
        messagesHeader.setTypeface(tf);
        messagesHeader.setText(R.string.messages);
        unread_messages.setTypeface(tf);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float density = metrics.density;
        headerWingmenBox.getHeight();
        // Fixes the buddy header box at 40 dp. For example, a density of 2.0 gives 80 pixels.
        headerWingmenBox.getLayoutParams().height = (int)(40*density);

        // The DAO must be open before any nearby fetch, because the background task deletes and
        // writes profiles through it.
        profileDao = getDBHelper().getProfileDao();
        doParseInitAndGetCurrentUser();

        // Holds the saved filter values that afterViewsAndParseIsReady reads when it builds the
        // first filter.
        selectedFilterPreferences = getSharedPreferences("fenretec", MODE_PRIVATE);

        // filterTextView is still null here, so this call only logs and stores the current filter.
        updateFilterTextOnGUI(this.selectedFilter, -1);
    }

    /**
     * Exposes the broadcast button to code in the same package.
     */
    View getWingman(){return wingman;}

    /**
     * Second setup step, once Parse has a current user. It builds the filter, starts the push
     * subscription, the first nearby fetch and the message download, fills the header, wires the
     * click listeners and pager, requests the rating, links the installation to the user, and may
     * open the broadcast dialog.
     */
    @Override
    protected void afterViewsAndParseIsReady()
    {
        super.afterViewsAndParseIsReady();

        Log.v(TAG, "afterViewsAndParseIsReady 1:");

        tbFragment = TBFragment.getInstance();

        Map<String, String> filter = new HashMap<String, String>();

        // Defaults apply when a key is missing. With empty preferences the filter is distance "7",
        // skill "1.5" to "7.0" and age "18" to "100". Float.toString(7.0f) gives "7.0", which
        // matches the default check in updateFilterTextOnGUI, so no NTRP line appears for
        // untouched preferences.
        filter.put("distance", Integer.toString(selectedFilterPreferences.getInt("distance", 7)));
        filter.put("skill_level_min", Float.toString(selectedFilterPreferences.getFloat("skill_level_min", 1.5f)));
        filter.put("skill_level_max", Float.toString(selectedFilterPreferences.getFloat("skill_level_max", 7.0f)));
        filter.put("ageMin", Integer.toString(selectedFilterPreferences.getInt("ageMin", 18)));
        filter.put("ageMax", Integer.toString(selectedFilterPreferences.getInt("ageMax", 100)));

        // Wrapped read-only so the background fetch never sees a half-changed map.
        this.selectedFilter = Collections.unmodifiableMap(filter);

        initializeInstallationInBackground();

        Log.v(TAG, "afterViewsAndParseIsReady 2:");

        // initial run of the thread
        if (isLocationServicesEnabled() && !fetchingNearbyIsRunning.get() && !fetchedNearbyBuddies.get()) {
            sendNearbyBuddiesRequest(currentUser, false);
        }

        // delete old messages
        final String[] selectionArgs = {};
        // The flag is set only after a download succeeds, so each start repeats the clear and
        // refetch until one download has worked.
        mPrefs = getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE);

        boolean messagesRefreshed = mPrefs.getBoolean("messagesRefreshed", false);
        if (!messagesRefreshed) {
            // Clears the local message store with an empty selection before sendMessagesRequest
            // bulk-inserts the downloaded history.
            getContentResolver().delete(MessageProvider.CONTENT_URI, "", selectionArgs);
            // refresh all messages
            sendMessagesRequest();
        }

        // Fills the header and, because the flag is true, also saves the user's own profile row in
        // the background; onResume passes false.
        initMyProfileData(currentUser, true);
        // Shows whatever averageRating the base class already holds; onFetchedRatingsFinished
        // redraws it after the request at the end of this method.
        displayRatingOnUIThread(currentUser);
        final ImageView profileimage = (ImageView)findViewById(R.id.profile_icon);
        profileimage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                // userType 1 opens the club profile screen. Every other type opens the player
                // profile with action 1; both receive the user's object id.
                if(currentUser.getInt("userType")==1){
                    intent = new Intent(MainActivity.this, ClubProfileActivity_.class);
                    intent.putExtra("identifier", currentUser.getObjectId());
                }else{
                    intent = new Intent(MainActivity.this, ProfileActivity_.class);
                    intent.putExtra("action", 1);
                    intent.putExtra("identifier", currentUser.getObjectId());
                }
                startActivity(intent);
                CommonUtilities.doActivityTransitionForward(MainActivity.this);
            }
        });

        // Seeds lat and lng from LocationService's last fix and, when there is one, starts the
        // club lookup.
        updateLocation(locationService.getLastLocation());

        Log.v(TAG, "afterViewsAndParseIsReady 3:");

        // The label becomes "Debug version=" plus the package's versionName plus a target suffix.
        // If the package lookup fails, the version part is left out.
        String buildVersionName = "Debug version=";
        try {
            buildVersionName = buildVersionName + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (PARSE_APPLICATION_ID.equals(PARSE_APPLICATION_ID_PRODUCTION)) {
            buildVersionName = buildVersionName + ", targeting PRODUCTION" ;
        } else if (PARSE_APPLICATION_ID.equals(PARSE_APPLICATION_ID_DEV)) {
            buildVersionName = buildVersionName + ", targeting DEV";
        } else if (PARSE_APPLICATION_ID.equals(PARSE_APPLICATION_ID_TEMP)) {
            buildVersionName = buildVersionName + ", targeting TEMP";
        }

        // see if another user was requested
        String userId = null ;
        // The "identifier" extra is only logged here.
        userId = getIntent().getStringExtra("identifier");
        Log.d(TAG, "afterViews: userId form intent=" + userId);

        // listener for the wingman call
        wingman.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The analytics event is recorded even when location is off. The dialog opens only
                // when a provider is on, after managed dialog 0 is dropped from the activity's
                // cache.
                tagLocalytics("main_buddy_broadcast_clicked");
                if(isLocationServicesEnabled()) {
                    removeDialog(0);
                    showEditFilterDialog("broadCast");
                }
            }
        });

        Log.v(TAG, "afterViewsAndParseIsReady 4:");

        // swallow taps on the settings view
        settings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            }
        });

        // The buddy tab needs a location provider; the messages tab below switches without that
        // check.
        wingmenHeader.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(isLocationServicesEnabled()) {
                    setActivePage(0);
                }
            }
        });

        messagesHeader.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setActivePage(1);
            }
        });

        simpleAdapter = new SimplePagerAdapter(getSupportFragmentManager());
        simplePager.setAdapter(simpleAdapter);
        // Keeps the header highlight in step when the user swipes between pages instead of tapping
        // a header.
        simplePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setBar(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Log.v(TAG, "afterViewsAndParseIsReady 5:");

        // Starts on the buddy page and pushes the current filter text to the buddy fragment.
        setActivePage(0);
        tbFragment.updateFilterTextOnGUI(selectedFilter, -1);

        // Passing this makes the base class report back through onFetchedRatingsFinished.
        getRatingInBackgroundAndSetAverageRating(currentUser, this);

        Log.v(TAG, "afterViewsAndParseIsReady 6 END:");

        // Runs only when a fix was already stored.
        if (lat != 0.0 && lng != 0.0) {
            triggerPopulateTennisClubs(lat, lng);
        }

        // Ties this device's installation to the user and sender id so pushes can reach it; the
        // save is asynchronous.
        if (currentParseInstallation != null) {
            currentParseInstallation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            currentParseInstallation.put("user", currentUser);
            currentParseInstallation.saveInBackground();
        }

        // An account created less than 100000 ms (100 seconds) before the synced clock counts as
        // new and always gets the broadcast dialog. Any other user gets it on about 15% of starts,
        // when Math.random() is below 0.15.
        if(TennisBuddyApplication_.getCurrentSyncTimeMillis()-currentUser.getCreatedAt().getTime()<100000){
            // alert first time user for broadcast options
            showEditFilterDialog("broadCast");
        }else if(Math.random()<.15){
            showEditFilterDialog("broadCast");
        }

        // The filter button opens the same dialog in "nearby" mode, whose result arrives through
        // onFilterChanged.
        editFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isLocationServicesEnabled()){
                    showEditFilterDialog("nearby");
                }
            }
        });

        filterTextView = (TextView)findViewById(R.id.filter_text);
        // filterTextView now exists, so this call renders the summary for the first time.
        updateFilterTextOnGUI(selectedFilter, -1);
        wingman.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_out));

        filterTextView.setTypeface(tf);
    }

    /**
     * Calls the cloud function "hello" synchronously with no parameters and logs its result; a
     * ParseException is printed.
     */
    private void parsecloudtest(){
        Map<String, String> params = new HashMap<String, String>();
        try {
            Object result = ParseCloud.callFunction("hello", params);
            Log.d(TAG, "parsecloudtest return=" + result.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void updateFilterTextOnGUI(Map<String, String> selectedFilter, int numberResult) {
        Log.d(TAG, "updateFilterTextOnGUI: fragment is added: " + isAdded() + ", selected filters: " + (Utils.isNotEmpty(selectedFilter) ? selectedFilter.toString() : ""));

        if(filterTextView!=null){
            this.selectedFilter = selectedFilter;

            if (!Utils.isNotEmpty(selectedFilter)) {
            }

            StringBuilder sb = new StringBuilder();

            if (numberResult >= 0) {
                sb.append(getResources().getString(R.string.hits));
                sb.append(" ");
                sb.append(numberResult);
            }

            String value = selectedFilter.get("distance");
            if (Utils.isNotEmpty(value)) {
                sb.append("\n");
                sb.append(getResources().getString(R.string.filter_distance));
                sb.append(" ");

                // Miles only when the resources locale equals en_US exactly; any other locale,
                // including other English ones, gets kilometres.
                if(getResources().getConfiguration().locale.equals(Locale.US)){
                    sb.append(RangeSeekBar.getDistanceFromSeekBar(value) + " mi");
                }else {
                    sb.append(RangeSeekBar.getDistanceFromSeekBar(value) + " km");
                }

                String valueMin = selectedFilter.get("ageMin");
                String valueMax = selectedFilter.get("ageMax");
                // The age line appears only when either bound differs from the defaults "18" and
                // "100".
                if(!valueMin.equals("18") || !valueMax.equals("100")){
                    sb.append("\n");
                    sb.append(getResources().getString(R.string.age));
                    sb.append(" ");
                    sb.append(valueMin+"-"+valueMax);
                }

                value = selectedFilter.get("Gender: ");
                if (Utils.isNotEmpty(value)) {
                    sb.append("\n");
                    sb.append(getResources().getString(R.string.gender));
                    sb.append(" ");
                    // The stored gender value is an index into FilterData's position-to-text map.
                    sb.append(filterData.getPos2GenderFilterTextForGUI().get(Integer.valueOf(value)));
                }

                valueMin = selectedFilter.get("skill_level_min");
                valueMax = selectedFilter.get("skill_level_max");
                // The skill line appears only when either bound differs from the defaults.
                if(!valueMin.equals("1.5") || !valueMax.equals("7.0")){

                    // Rounds each bound down to a multiple of 0.5 for display. For example, "3.75"
                    // gives 3.75 − (3.75 % 0.5) = 3.75 − 0.25 = 3.5.
                    String min = Double.parseDouble(valueMin) - Double.parseDouble(valueMin)%0.5 +"";
                    String max = Double.parseDouble(valueMax) - Double.parseDouble(valueMax)%0.5 +"";
                    sb.append("\n");
                    sb.append("NTRP:");
                    sb.append(" ");
                    sb.append(min+"-"+max);
                }

                value = selectedFilter.get("club");
                if (Utils.isNotEmpty(value)) {
                    sb.append("\n");
                    sb.append(getResources().getString(R.string.display_best_buddy_in_club));
                    sb.append(" ");
                    // The filter stores a club object id, which FilterData maps to the club's
                    // display name.
                    sb.append(filterData.getObjectId2clubNameForGUI().get(value));
                }
            }

            filterTextView.setText(sb.toString());
        }
    }

    private boolean isAdded() {
        return false;
    }

    /**
     * Clears the cached nearby profiles before a new fetch. The where condition is attached to the
     * builder, so delete() removes only rows whose userid differs from the user's object id, and
     * the user's own row stays. On SQLException the trace is printed and the rows are kept.
     */
    protected void deleteAllNearByBuddies(ParseUser user)
    {
        // remove all stored profiles except the user's own
        DeleteBuilder<ProfileDB, Integer> deleteBuilder = profileDao.deleteBuilder();
        try
        {
            Where<ProfileDB, Integer> where = deleteBuilder.where().ne("userid", user.getObjectId());
            deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the inherited averageRating, not the user passed in. Any exception while formatting or
     * drawing is reported as an analytics tag and swallowed.
     */
    @UiThread
    protected void displayRatingOnUIThread(ParseUser user) {
        try{
            ratingScoreView.setText(scoresText + " " + CommonUtilities.getDecimalValueFormatted(averageRating));
            displayRating();
        }catch(Exception e){
            tagLocalytics("Rating in UI exception!");
        }
    }

    /**
     * Chooses between two fixes. A missing current fix gives the new one. A gap of more than two
     * minutes either way settles it by time alone. Otherwise the more accurate fix wins; on equal
     * accuracy the newer one wins; a newer fix that is at most 200 m less accurate wins only from
     * the same provider. Example: the new fix is 30 s newer with accuracy 50 against 20, so the
     * delta is 30. It is kept from the same provider; from another provider the current fix stays.
     */
    protected Location getBetterLocation(Location newLocation, Location currentBestLocation)
    {
        if (currentBestLocation != null)
        {
            // see if it is newer and more accurate
            long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer)
            {
                return newLocation;
            } else if (isSignificantlyOlder)
            {
                return currentBestLocation;
            }
            // The accuracy difference is cut to whole metres before the comparisons below.
            int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = Utils.equalsNullSafe(newLocation.getProvider(), currentBestLocation.getProvider());
            if (isMoreAccurate)
            {
                return newLocation;
            } else if (isNewer && !isLessAccurate)
            {
                return newLocation;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            {
                return newLocation;
            }
            return currentBestLocation;
        }
        return newLocation;
    }

    public Map<String, String> getSelectedFilter()
    {
        return selectedFilter;
    }

    /**
     * Stores the map as given, without the read-only wrapper that onFilterChanged applies.
     */
    public void setSelectedFilter(Map<String, String> selectedFilter)
    {
        this.selectedFilter = selectedFilter;
    }

    /**
     * These getters hand the injected star views to the inherited displayRating, which fills them
     * according to the average rating.
     */
    @Override
    public ImageView getStar1()
    {
        return star1;
    }

    @Override
    public ImageView getStar2()
    {
        return star2;
    }

    @Override
    public ImageView getStar3()
    {
        return star3;
    }

    @Override
    public ImageView getStar4()
    {
        return star4;
    }

    @Override
    public ImageView getStar5()
    {
        return star5;
    }

    @Background
    protected void initializeInstallationInBackground()
    {
        Log.d(TAG, "initializeInstallationInBackground");
        // Subscribes to a push channel
        ParsePush.subscribeInBackground("Buddies");
        // Tracks app opens, including those triggered by a push notification
        ParseAnalytics.trackAppOpened(getIntent());
    }

    /**
     * Appends deletionIdentifer to the user's blockedUsers array, and a repeated block appends it
     * again. It then refetches the user, swallowing any error, and removes that user's local
     * messages. The id is escaped into a quoted SQL literal for the selection. Later downloads in
     * sendMessagesRequest drop messages from any blocked id.
     */
    @Background
    protected void blockUser()
    {
        currentUser.add("blockedUsers", deletionIdentifer);
        currentUser.saveInBackground();
        try {
            currentUser.fetch();
        } catch (Exception e) {
        }

        String[] selectionArgs = {};
        getContentResolver().delete(MessageProvider.CONTENT_URI, "userid=" + DatabaseUtils.sqlEscapeString(deletionIdentifer), selectionArgs);
    }

    /**
     * Touches views directly, so it must be called on the UI thread. A count above zero shows the
     * badge with the number; zero or less hides it with INVISIBLE, which keeps its layout space.
     */
    public void setUnread(int unreadCount) {
        unreadCountMainView = unreadCount;
        if(unreadCountMainView>0){
            unread_messages.setVisibility(View.VISIBLE);
            unread_messages.setText(""+unreadCountMainView);
        }else{
            unread_messages.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fixed two-page adapter. FragmentPagerAdapter calls getItem only when it has no fragment for
     * a position, so these factories run once per page until the pager rebuilds it.
     */
    private class SimplePagerAdapter extends FragmentPagerAdapter
    {

        public SimplePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            switch (position)
            {
                case 0:
                    fragment = TBFragment_.getInstance();
                    break;
                case 1:
                    fragment = MessagesFragment_.getInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // This makes the fragment update itself when notifyDataSetChanged() is called
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            // Positions 0 and 1 are the only ones getItem fills, so the count must stay in step
            // with its switch.
            return 2;
        }
    }

    /**
     * Returns true when either the GPS or the network provider is on; an exception while checking
     * counts as off. When both are off it shows a dialog whose positive button opens the location
     * settings and returns false. Each call made while disabled shows another dialog.
     */
    private boolean isLocationServicesEnabled()
    {
        boolean enabled = true;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex)
        {
        }
        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex)
        {
        }

        if (!gps_enabled && !network_enabled)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.location_services_disabled_dialog_message));
            dialog.setPositiveButton(getResources().getString(R.string.location_services_disabled_dialog_positive_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    tagLocalytics("main_buddy_no_location_broadcast_dialog_ok_clicked");
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }

            });
            dialog.setNegativeButton(getString(R.string.location_services_disabled_dialog_negative_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    tagLocalytics("main_buddy_no_location_broadcast_dialog_cancel_clicked");
                }
            });
            dialog.show();
            enabled = false;
        }

        return enabled;
    }

    private void setActivePage(int selectPageNumber)
    {
        // About one call in ten replays the zoom animation on the broadcast button.
        if(Math.random()<.1)wingman.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_out));

        Log.d(TAG, "setActivePage: page=" + selectPageNumber);
        this.simplePager.setCurrentItem(selectPageNumber);
        // Called directly because ViewPager reports no page selection when the requested page is
        // already current, so onPageSelected would not restyle the headers.
        setBar(selectPageNumber);
    }

    /**
     * Page 0 highlights the buddy header and shows the filter button. Page 1 hides the filter
     * button with GONE and highlights the messages header. Any other value changes nothing. Each
     * switch records an analytics event, swipes included.
     */
    private void setBar(int pageNumber)
    {
        Log.d(TAG, "setBar: page=" + pageNumber);
        switch (pageNumber)
        {
            case 0:
                this.wingmenBar.setBackgroundResource(R.color.white);
                this.messagesBar.setBackgroundResource(R.color.translucent);
                this.wingmenHeader.setTextColor(getResources().getColor(R.color.pale_orange));
                this.wingmenHeader.setBackgroundResource(R.drawable.round_drawable_left_active);
                this.messagesHeader.setTextColor(getResources().getColor(R.color.white));
                this.messagesHeader.setBackgroundResource(R.drawable.round_drawable_right_pasive);
                editFilterButton.setVisibility(View.VISIBLE);
                tagLocalytics("main_switched_to_wingmen_list");
                break;
            case 1:
                editFilterButton.setVisibility(View.GONE);
                this.wingmenBar.setBackgroundResource(R.color.translucent);
                this.messagesBar.setBackgroundResource(R.color.white);
                this.wingmenHeader.setTextColor(getResources().getColor(R.color.white));
                this.wingmenHeader.setBackgroundResource(R.drawable.round_drawable_left_passive);
                this.messagesHeader.setTextColor(getResources().getColor(R.color.pale_orange));
                this.messagesHeader.setBackgroundResource(R.drawable.round_drawable_right_active);
                tagLocalytics("main_switched_to_messages_list");
                break;
            default:
                break;
        }
    }

    /**
     * Gender 0 shows the masculine text and any other value the feminine one. The header reads
     * "name, age, gender" and the motto is wrapped in quotes. The ProfileDB is built with a rating
     * of 0.0 and saved in the background only when updateInDB is true. Any exception is reported
     * as an analytics tag, and the default profile icon is then skipped.
     */
    protected void initMyProfileData(final ParseUser user, boolean updateInDB)
    {
        Log.d(TAG, "initMyProfileData: updateInDB=" + updateInDB);
        try{
            int iGender = user.getInt("gender");
            String sGender;
            if (iGender == 0)
            {
                sGender = getResources().getString(R.string.profile_text_gender_masculin);
            } else
            {
                sGender = getResources().getString(R.string.profile_text_gender_feminin);
            }
            String name = user.getString("name");
            int age = user.getInt("age");
            nameView.setText(name + ", " + age + ", " + sGender);
            mottoView.setText("\"" + user.getString("motto") + "\"");

            ProfileDB profile = ProfileDB.getInstanceFromParseUser(user, 0.0);
            if (updateInDB)
            {
                updateProfileInDBInBackground(profile);
            }

            profileIcon.setImageResource(R.drawable.profile_icon);

        }catch(Exception e){
            tagLocalytics("currentUser exception!");
        }
    }

    public void initiateBroadcast()
    {
    }

    @Override
    protected void onDestroy()
    {
        if (mRegisterTask != null)
        {
            // cancel(true) also interrupts the task's thread if it is running.
            mRegisterTask.cancel(true);
        }
        super.onDestroy();
    }

    /***
     * Called when the ratings of the user have been fetched.
     */
    @Override
    public void onFetchedRatingsFinished(ParseUser user, Double averageRating)
    {
        Log.d(TAG, "onFetchedRatingsFinished: averageRating=" + averageRating);
        displayRatingOnUIThread(currentUser);
        updateRatingInDBInBackground(currentUser);
    }

    /**
     * The dialog gets the current filter, the mode string ("broadCast" or "nearby" in this
     * activity) and the user, with this activity as the listener for its result. An exception from
     * addFragment is swallowed, and the dialog then does not appear.
     */
    public void showEditFilterDialog(String type)
    {
        // Create the fragment and show it as a dialog.
        EditFilterDialogFragment newFragment = new EditFilterDialogFragment_();
        newFragment.setSelectedFilter(this.selectedFilter);
        newFragment.setType(type);
        newFragment.setCurrentUser(currentUser);
        newFragment.setDistanceListener(this);
        try{
            addFragment(newFragment);
        }catch(Exception e){}
    }

    @Override
    public void onFilterChanged(Map<String, String> newFilterData)
    {
        Log.d(TAG, "onFilterChanged: new filter data=" + newFilterData.toString());

        // A new filter is wrapped read-only and forces a fresh fetch, which cancels any fetch
        // still running under the old filter.
        this.selectedFilter = Collections.unmodifiableMap(newFilterData);
        if (currentUser != null)
        {
            sendNearbyBuddiesRequest(currentUser, true);
        }
        tbFragment.updateFilterTextOnGUI(newFilterData, -1);

        updateFilterTextOnGUI(newFilterData, -1);

    }

    /**
     * Returns true only when it started a task. forceNewThread cancels the running task and
     * releases the lock. A cancelled AsyncTask skips onPostExecute, so the old task never resets
     * the flags; the new task's onPostExecute does. Without force, the compareAndSet lets only one
     * fetch run at a time.
     */
    private boolean sendNearbyBuddiesRequest(ParseUser user, boolean forceNewThread)
    {
        Log.d(TAG, "sendNearbyBuddiesRequest: user id=" + user.getObjectId() + ", email=" + user.getEmail() + ", lat=" +lat + ", lng=" + lng + ", forceNewThread=" + forceNewThread);

        boolean started = false;
        if (forceNewThread)
        {
            // cancel running thread
            if (mNearbyBuddiesTask != null)
            {
                mNearbyBuddiesTask.cancel(true);
                mNearbyBuddiesTask = null;
            }

            fetchingNearbyIsRunning.set(false);
        }

        if (fetchingNearbyIsRunning.compareAndSet(false, true))
        {
            final MainActivity activity = this;
            mNearbyBuddiesTask = new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    long startPoint = TennisBuddyApplication_.getCurrentSyncTimeMillis();
                    // The old cache is cleared before the location check, so a run without
                    // coordinates still empties the list.
                    deleteAllNearByBuddies(user);
                    if (lat != 0.0 && lng != 0.0){
                        ParseGeoPoint parseUserGeoPoint = new ParseGeoPoint(lat, lng);
                        // The fix is stored on the user as geoPoint and saved asynchronously; the
                        // distance code below reads it back from the user object.
                        user.put("geoPoint", parseUserGeoPoint);
                        user.saveInBackground();
                        // Synchronous server call on the task thread. It applies the filter and
                        // passes the locale's display name, for example "English (United States)".
                        List<TBParseAverageRating> nearByBuddies = ServerUtilities.nearbyBuddies(activity, (Context) activity, user, selectedFilter, filterData, getResources().getConfiguration().locale.getDisplayName());
                        Log.d(TAG, "sendNearbyBuddiesRequest: #=" + nearByBuddies.size());

                        tbFragment.updateFilterTextOnGUI(selectedFilter, nearByBuddies.size());
                        updateFilterTextOnGUI(selectedFilter, nearByBuddies.size());

                        // Walks the results, checking cancellation before and after building each
                        // profile so a forced restart stops the loop early.
                        if (Utils.isNotEmpty(nearByBuddies))
                        {
                            String userid = user.getObjectId();
                            ParseGeoPoint userGeopoint = user.getParseGeoPoint("geoPoint");
                            int index = 0;
                            for (TBParseAverageRating wRating : nearByBuddies)
                            {
                                if(isCancelled()){
                                    break;
                                }
                                String wUserId = wRating.getObjectId();
                                // Skips any entry whose own object id equals the user's id.
                                if (!wUserId.equals(userid))
                                {
                                    ParseUser parseUser = wRating.getParseUser("user");

                                    // Each profile is built from the entry's user and its
                                    // averageRating; image and thumbnail URLs are set only when
                                    // the file exists and its URL is non-empty.
                                    ProfileDB profile = ProfileDB.getInstanceFromParseUser(parseUser, wRating.getDouble("averageRating"));
                                    ParseFile image = (ParseFile) wRating.get("profilePic");
                                    if (image!=null && Utils.isNotEmpty(image.getUrl())) {
                                        profile.setImageURL(image.getUrl());
                                    }
                                    ParseFile imageThumbnail = (ParseFile) wRating.get("profileThumbnail");
                                    if (imageThumbnail!=null && Utils.isNotEmpty(imageThumbnail.getUrl())) {
                                        profile.setImageThumbnailURL(imageThumbnail.getUrl());
                                    }

                                    ParseGeoPoint currentUserGeopoint = wRating.getParseUser("user").getParseGeoPoint("geoPoint");
                                    // A distance is stored only when the other player has non-zero
                                    // coordinates. It is in miles when the default locale's
                                    // country is the US, in any language, and in kilometres
                                    // otherwise.
                                    if (currentUserGeopoint != null && currentUserGeopoint.getLatitude()!=0.0 && currentUserGeopoint.getLongitude()!=0.0) {
                                        if(Locale.getDefault().getCountry().equals(Locale.US.getCountry())){
                                            profile.setDistance(userGeopoint.distanceInMilesTo(currentUserGeopoint));
                                        }else{
                                            profile.setDistance(userGeopoint.distanceInKilometersTo(currentUserGeopoint));
                                        }
                                    }
                                    String clubObjectId = profile.getClubObjectId();
                                    // A club linked to a player is fetched only when no profile
                                    // with that id is cached yet. The callback stores the club and
                                    // sends a change notification itself, because
                                    // createOrUpdateWithoutNotifyChange does not notify.
                                    if(Utils.isNotEmpty(clubObjectId)) {
                                        Log.d(TAG, "sendNearbyBuddiesRequest: linked club=" + clubObjectId);
                                        boolean exists = profileDao.doesProfileAlreadyExist(clubObjectId);
                                        if(!exists) {
                                            Log.d(TAG, "sendNearbyBuddiesRequest: linked club not yet in db=" + clubObjectId);
                                            final ParseUser club = parseUser.getParseUser("officialClub");
                                            club.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                public void done(ParseUser club, ParseException e) {
                                                    if (e != null) {
                                                        Log.e(TAG, "sendNearbyBuddiesRequest: ERROR while club.fetchIfNeededInBackground, e=" + e.getMessage() );
                                                    } else {
                                                        Log.d(TAG, "sendNearbyBuddiesRequest: linked club successfully fetched=" + clubObjectId);
                                                        profileDao.createOrUpdateWithoutNotifyChange(ProfileDB.getInstanceFromParseUser(club, 0.0));
                                                        // Simulate change notification from ORMlite-DAO
                                                        profileDao.notifyChange(activity, ProfileDao.URI_PROFILES);
                                                        }
                                                }
                                            });
                                        }
                                    }
                                    // Profiles are written without notification, and observers are
                                    // told every tenth write. Example: 23 stored profiles notify
                                    // at 10 and 20, and onPostExecute sends the final notification
                                    // for the last three.
                                    if(!isCancelled()) {
                                        profileDao.createOrUpdateWithoutNotifyChange(profile);
                                        index++;
                                        if (index % 10 == 0) {
                                            profileDao.notifyChange(activity, ProfileDao.URI_PROFILES);
                                        }
                                    }else{
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        // No coordinates: the flags stay false and noGPS tells onPostExecute not
                        // to mark the fetch as done, so the next location update retries.
                        fetchingNearbyIsRunning.set(false);
                        fetchedNearbyBuddies.set(false);
                        noGPS = true;
                    }
                    double differenceInSec = (TennisBuddyApplication_.getCurrentSyncTimeMillis() - startPoint)/1000.0;
                    Log.d(TAG, "sendNearbyBuddiesRequest: user id=" + user.getObjectId() + ", lat=" +lat + ", lng=" + lng + ", time to load in sec=" + differenceInSec);
                    return "received nearby wingmen";
                }

                // Runs on the UI thread after an uncancelled run. It releases the lock, marks the
                // fetch done only when coordinates were present, and notifies observers once more.
                // For userType 5 it also recounts followers.
                @Override
                protected void onPostExecute(String message)
                {
                    fetchingNearbyIsRunning.set(false);
                    // a run without a location leaves the fetch to the first location update
                    fetchedNearbyBuddies.set(!noGPS);
                    noGPS = false;
                    mNearbyBuddiesTask = null;
                    profileDao.notifyChange(activity, ProfileDao.URI_PROFILES);
                    if(currentUser.getInt("userType")==5) {
                        //update clubs number followers
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereEqualTo("following", currentUser.getObjectId());
                        query.findInBackground(new FindCallback<ParseUser>() {
                            public void done(List<ParseUser> results, ParseException e) {
                                if (e != null) return;
                                currentUser.put("numberFollowers",results.size());

                                ArrayList<String> followersTemp = new ArrayList<String>();
                                for(int i=0; i<results.size(); i++){
                                    followersTemp.add(results.get(i).getObjectId());
                                }
                                currentUser.put("followers", followersTemp);
                                currentUser.saveInBackground();
                            }
                        });
                    }
                }
            };
            // doInBackground ignores its arguments; the three nulls only fill the varargs.
            mNearbyBuddiesTask.execute(new Void[]
                    {null, null, null});
            started = true;
        }
        return started;
    }

    /**
     * A notification tap brings this screen back with a new intent, which onResume reads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // locationManager and locationListener are created in onResume, which comes before onPause
        // in the lifecycle. Clearing the LocationService listener stops onLocationChanged while
        // the screen is paused.
        locationManager.removeUpdates(locationListener);
        locationService.putLocationUpdateListener(null);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the header without writing the profile row again.
        initMyProfileData(currentUser, false);
        Intent returningIntent = getIntent();
        int action = returningIntent.getIntExtra("action", -1);
        // Action 3 opens the messages page. The extra is removed so the next resume, without a new
        // intent, stays on the current page.
        if(action==3){
            setActivePage(1);
            returningIntent.removeExtra("action");
        }
        if(locationManager == null){
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if(locationListener == null){
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    updateLocation(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}
            };
        }
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
        locationService.putLocationUpdateListener(this);
        // Applies the last network fix at once; updateLocation ignores null.
        Location location = locationManager.getLastKnownLocation("network");
        updateLocation(location);
    }

    protected void populateTennisClubsFromBackendInBackground(double latitude, double longitude) {
        Log.d(TAG, "populateTennisClubsFromBackendInBackground: profileDao=" + profileDao);
    }

    @Background
    protected void updateProfileInDBInBackground(ProfileDB profile)
    {
        updateProfileInDB(profile);
    }

        /**
         * Stores the user's own profile with the inherited averageRating, so this must run after
         * the base class has set that field.
         */
        @Background
    protected void updateRatingInDBInBackground(ParseUser user)
    {
        ProfileDB profile = ProfileDB.getInstanceFromParseUser(user, averageRating);
        updateProfileInDB(profile);
    }

    /**
     * Hands the club lookup to FilterData with the DAO it stores results in.
     */
    protected void triggerPopulateTennisClubs(double latitude, double longitude) {
        Log.d(TAG, "updateLocation: lat=" + latitude + ", lng=" + longitude + ", triggering fetching tennis clubs");
        filterData.populateTennisClubsFromBackendInBackend(latitude, longitude, profileDao);
    }

    /**
     * Called when the listener is notified that the current location has changed.
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location)
    {
        updateLocation(location);
        if (currentUser != null && !fetchingNearbyIsRunning.get() && !fetchedNearbyBuddies.get()) {
            sendNearbyBuddiesRequest(currentUser, false);
        }
    }

    /**
     * A null location changes nothing. Each non-null fix overwrites lat and lng and starts another
     * club lookup.
     */
    private void updateLocation(Location location){
        if(location != null) {
            Log.d(TAG, "updateLocation: location=" + location.toString() + ", initTennisClubs=" + filterData.getFetchedClubs().get());

            lat = location.getLatitude();
            lng = location.getLongitude();

            // run in background when the location changed
            triggerPopulateTennisClubs(lat, lng);
        }
    }

    /**
     * Downloads the message history synchronously on the calling thread, filters it and
     * bulk-inserts it into MessageProvider. messagesRefreshed is set only after a query succeeds.
     * A ParseException returns before the flag is set, so the next start clears and retries.
     */
    void sendMessagesRequest()
    {
        List<String> blockedList = new ArrayList<String>();
        List<ParseUser> deletedList = new ArrayList<ParseUser>();
        List<TBParseMessage> messagesList = new ArrayList<TBParseMessage>();

        Log.d(TAG, "afterViewsAndParseIsReady 3:");
        // The loop body runs exactly once.
        for (int i = 0; i < 1; i++)
        {
            blockedList = currentUser.getList("blockedUsers");
            deletedList = currentUser.getList("deletedMessages");
            if (deletedList==null)
            {
                deletedList = new ArrayList<ParseUser>();
            }
            if (blockedList==null)
            {
                blockedList = new ArrayList<String>();
            }

            // Query all messages that are addressed to you or sent by you.
            ParseQuery<TBParseMessage> query = new ParseQuery<TBParseMessage>("Message");
            // The three OR'd conditions are: messages received by the user, messages sent by the
            // user except pushType 2, and messages whose recipientList contains the user.
            query.whereEqualTo("receiver", currentUser);

            ParseQuery<TBParseMessage> query2 = new ParseQuery<TBParseMessage>("Message");
            query2.whereEqualTo("sender", currentUser);
            query2.whereNotEqualTo("pushType", 2);

            ParseQuery<TBParseMessage> query3 = new ParseQuery<TBParseMessage>("Message");
            query3.whereEqualTo("recipientList", currentUser);

            List<ParseQuery<TBParseMessage>> queries = new ArrayList<ParseQuery<TBParseMessage>>();
            queries.add(query);
            queries.add(query2);
            queries.add(query3);

            ParseQuery<TBParseMessage> mainQuery = ParseQuery.or(queries);
            // Sorted oldest first with a limit of 1000, so the 1000 oldest matching messages are
            // returned.
            mainQuery.setLimit(1000);

            mainQuery.include("receiver");
            mainQuery.include("sender");
            mainQuery.orderByAscending("createdAt");

            try
            {
                messagesList = mainQuery.find();

                List<ContentValues> cvList = new ArrayList<ContentValues>();
                for (int w = 0; w < messagesList.size(); w++)
                {
                    ParseUser sender = messagesList.get(w).getParseUser("sender");
                    ParseUser receiver = messagesList.get(w).getParseUser("receiver");
                    // A message without a receiver, such as one addressed through recipientList,
                    // is stored as received by the current user.
                    if (receiver==null)
                    {
                        receiver = currentUser;
                    }

                    Date timestamp = messagesList.get(w).getCreatedAt();

                    // deletedMessages and deletedMessagesTimeStamp are parallel lists: the
                    // timestamp at index q is when the conversation with id q was cleared.
                    // pushType must be present, because it is unboxed directly.
                    List<Long> deletedTimeStamp = currentUser.getList("deletedMessagesTimeStamp");
                    List<String> deleted = currentUser.getList("deletedMessages");
                    int pushtype = (Integer)messagesList.get(w).get("pushType");
                    long submessagestamp = messagesList.get(w).getCreatedAt().getTime();
                    boolean deletethis = false;
                    // Messages without a sender are dropped.
                    if(sender!=null){
                        if(deleted==null){
                            deleted = new ArrayList<String>();
                        }
                        if(sender!=null){
                            if((deleted!=null)&&((deleted.contains(sender.getObjectId())) || (deleted.contains(receiver.getObjectId())))){
                                for(int q=0;q<deleted.size();q++){
                                    if((deleted.get(q).equals(sender.getObjectId())) || (deleted.get(q).equals(receiver.getObjectId()))){
                                        // Hides only messages created before that conversation was
                                        // cleared. Example: cleared at time 1000, a message from
                                        // 900 is dropped and one from 1100 is kept.
                                        if(deletedTimeStamp.get(q)>submessagestamp){
                                            deletethis = true;
                                        }
                                    }
                                }
                            }
                            // Any message to or from a blocked id is dropped, whatever its time.
                            if((blockedList!=null)&&((blockedList.contains(sender.getObjectId())) ||(blockedList.contains(receiver.getObjectId())))){
                                for(int q=0;q<blockedList.size();q++){
                                    if((blockedList.get(q).equals(sender.getObjectId())) || (blockedList.get(q).equals(receiver.getObjectId()))){
                                        deletethis = true;
                                    }
                                }
                            }
                            if(!deletethis){
                                ContentValues cv = getStoreMessage((String)messagesList.get(w).get("messageText"), sender ,receiver, pushtype, timestamp.getTime());
                                cvList.add(cv);
                            }
                        }
                    }
                }
                if(!cvList.isEmpty()){
                    ContentValues[] bulkcvList = new ContentValues[cvList.size()];
                    for (int p=0;p<cvList.size();p++) {
                        bulkcvList[p] = cvList.get(p);
                    }
                    // The whole history goes in as one bulk insert, only when at least one message
                    // survived the filters.
                    getContentResolver().bulkInsert(MessageProvider.CONTENT_URI, bulkcvList);
                }

            }
            catch (ParseException e)
            {
                e.printStackTrace();
                // not marked as refreshed, so the next start loads them again
                return;
            }
        }
        mPrefs = getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE);
        boolean messagesRefreshed = mPrefs.getBoolean("messagesRefreshed", false);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("messagesRefreshed", true);
        // commit writes the flag synchronously before the method returns.
        editor.commit();
    }

    /**
     * pushType 1 and 2 keep their values and anything else becomes -1. userid, name and blobKey
     * describe the other party: the receiver when the current user sent the message, otherwise the
     * sender. "self" is set to 1 only for sent messages, blobKey is empty without a thumbnail, and
     * every row is stored as READ.
     */
    private ContentValues getStoreMessage(String message, ParseUser sender, ParseUser receiver, int pushType, long timestamp)
    {
        String lastuserid = sender.getObjectId();
        String lastmessage = message;
        long laststamp = timestamp;
        int typint = -1;
        if (1==pushType)
        {
            typint = 1;
        }
        else
            if (2==pushType)
            {
                typint = 2;
            }
        int lasttype = typint;
        ContentValues cv = new ContentValues();
        cv.put("userid", lastuserid);
        cv.put("msg", lastmessage);
        cv.put("timestamp", laststamp);
        cv.put("type", lasttype);
        String imageurls = "";

        if (currentUser.getObjectId().equals(sender.getObjectId()))
        {
            cv.put("self", 1);
            if(receiver!=null){
                cv.put("userid", receiver.getObjectId());
                cv.put("name",(String)receiver.get("name"));
                ParseFile image = (ParseFile)receiver.get("profileThumbnail");
                if(image!=null && Utils.isNotEmpty(image.getUrl())){
                    imageurls = image.getUrl();
                }
            }
        }
        else
        {
            cv.put("userid", sender.getObjectId());
            cv.put("name",(String)sender.get("name"));
            ParseFile image = (ParseFile)sender.get("profileThumbnail");
            if(image!=null && Utils.isNotEmpty(image.getUrl())){
                imageurls = image.getUrl();
            }
        }
        cv.put("blobKey", imageurls);
        cv.put("status", MessageProvider.READ);
        return cv;
    }

    /**
     * Scans ten pages of pushType 2 messages that have no recipientList, oldest first. Within that
     * order, a message whose text equals the one just before it is queued, and each page's queue
     * is deleted asynchronously. Example: "a", "a", "b", "a" deletes only the second "a". Pages
     * start at 900 × i and hold up to 1000, so neighbouring pages overlap by 100 messages.
     */
    @Background
    protected void removeDuplicateMessagesReal(){

        List<TBParseMessage> messageList = new ArrayList<TBParseMessage>();
        List<TBParseMessage> messageListDeletion = new ArrayList<TBParseMessage>();
        String messagesTextBefore = "";

        Log.d(TAG, "afterViewsAndParseIsReady 3:");
        for (int i = 0; i < 10; i++)
        {
            ParseQuery<TBParseMessage> mainQuery = new ParseQuery<TBParseMessage>("Message");
            mainQuery.whereDoesNotExist("recipientList");
            mainQuery.whereEqualTo("pushType",2);
            mainQuery.setLimit(1000);

            mainQuery.orderByAscending("createdAt");
            mainQuery.setSkip(900*i);
            try
            {
                messageList = mainQuery.find();

                for (int w = 0; w < messageList.size(); w++)
                {
                    String messagesText = (String)messageList.get(w).get("messageText");
                    if(messagesText.equals(messagesTextBefore)){
                        messageListDeletion.add(messageList.get(w));
                    }
                    // The previous text carries across pages, so the first message of a page is
                    // compared with the last one of the page before.
                    messagesTextBefore = (String)messageList.get(w).get("messageText");
                }

                ParseObject.deleteAllInBackground(messageListDeletion);
                messageListDeletion = new ArrayList<TBParseMessage>();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Pages through messages from offset 2700 in steps of 900, limit 1000. For each later message
     * in the page, it queries messages whose messageText equals the earlier message's "user"
     * value. When two or more match, all of them are deleted synchronously, not only the extras.
     */
    @Background
    protected void removeDuplicateMessages(String message) {


        List<TBParseMessage> messageList = new ArrayList<TBParseMessage>();

        long buildTime = 1362350531l * 1000l;
        for (int i = 3; i < 9; i++) {
            final ParseQuery<TBParseMessage> ratingQueryIncoming = new ParseQuery<TBParseMessage>("Message");
            ratingQueryIncoming.setLimit(1000);
            ratingQueryIncoming.setSkip(i * 900);
        try
            {
                messageList = ratingQueryIncoming.find();
            }
            catch (ParseException e1)
            {
                e1.printStackTrace();
            }



            for (int k = 0; k < messageList.size(); k++) {
                String messageText = messageList.get(k).getString("messageText");

                for (int l = k + 1; l < messageList.size(); l++) {
                    ParseUser user2 = messageList.get(l).getParseUser("user");
                        String userid2 = user2.getObjectId();

                        if (userid2.equals(userid2)) {
                            ParseQuery<TBParseMessage> ratingQuery = new ParseQuery<TBParseMessage>("Message");
                            ratingQuery.whereEqualTo("messageText", messageList.get(k).get("user"));

                            List<TBParseMessage> translationList = new ArrayList<TBParseMessage>();
                            try {
                                translationList = ratingQuery.find();

                                if (!(Utils.getSize(translationList) == 1)
                                        && !(Utils.getSize(translationList) == 0)) {
                                    // found more than one so deleting them
                                    for (int m = 0; m < translationList.size(); m++) {
                                        ParseObject parseObject = (ParseObject) translationList.get(m);
                                        parseObject.delete();
                                    }
                                }
                            } catch (ParseException e) {
                                Log.e(TAG, "getAverageRating: ERROR=" + e.getMessage());
                            }
                        }

                }
            }
            Log.e("****IOSDNADNSOADN*", i + " twaa");
        }
    }

    /**
     * Pages through users from offset 2700 in steps of 900 and loads their AverageRating rows.
     * When two rows in a page belong to the same user, every AverageRating row of that user is
     * deleted synchronously, the user is fetched by object id, and
     * ServerUtilities.updateAverageRating is called for them. It runs for the message "Dupes" and
     * after about 30% of ordinary broadcasts.
     */
    @Background
    protected void removeDuplicates(String message)
    {


        List<TBParseAverageRating> walkedYouList = new ArrayList<TBParseAverageRating>();

        for (int i = 3; i < 9; i++) {
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            userQuery.setLimit(900);
            userQuery.setSkip(i * 900);

            ParseQuery<TBParseAverageRating> ratingQuery = new ParseQuery<TBParseAverageRating>("AverageRating");
            ratingQuery.setLimit(1000);
            ratingQuery.whereMatchesQuery("user", userQuery);
            ratingQuery.include("user");

            try
            {

                walkedYouList = ratingQuery.find();
            }
            catch (ParseException e1)
            {
                e1.printStackTrace();
            }



            for (int k = 0; k < walkedYouList.size(); k++) {
                ParseUser ratedUser = walkedYouList.get(k).getParseUser("user");
                String userid = ratedUser.getObjectId();
                Log.e("*****IOSDNADNSOADN*", userid);

                ParseUser otherUser;
                // The same user can match several (k, l) pairs. Each match queries the server
                // again, so later matches act on whatever remains after the first deletion.
                for (int l = k + 1; l < walkedYouList.size(); l++) {
                    otherUser = walkedYouList.get(l).getParseUser("user");
                        String userid2 = otherUser.getObjectId();

                        if (userid.equals(userid2)) {
                            // get all ratings for the single user

                            ParseQuery<TBParseAverageRating> ratingQuery5 = new ParseQuery<TBParseAverageRating>("AverageRating");
                            ratingQuery5.whereEqualTo("user", walkedYouList.get(k).get("user"));

                            List<TBParseAverageRating> translationList = new ArrayList<TBParseAverageRating>();
                            try {
                                translationList = ratingQuery5.find();

                                if (!(Utils.getSize(translationList) == 1)
                                        && !(Utils.getSize(translationList) == 0)) {
                                    // found more than one so deleting them
                                    for (int m = 0; m < translationList.size(); m++) {
                                        ParseObject parseObject = (ParseObject) translationList.get(m);
                                        parseObject.delete();
                                    }
                                    ParseQuery<ParseUser> userQuery1 = ParseUser.getQuery();
                                    userQuery1.whereEqualTo("objectId", userid);
                                    ParseUser user = userQuery1.getFirst();
                                    ServerUtilities.updateAverageRating(user);
                                }
                            } catch (ParseException e) {
                                Log.e(TAG, "getAverageRating: ERROR=" + e.getMessage());
                            }
                        }
                }
            }
            Log.e("****IOSDNADNSOADN*", i + " twaa");
        }
    }

    /**
     * A broadcast goes out only when more than 300000 ms (5 minutes) have passed since
     * lastRequestSent, which starts at 0, and the message has at least 5 characters. Example: a
     * 20-character message sent 4 minutes after the last one gets the limit toast, while a
     * 3-character message gets the "more info" toast at any time. Without coordinates managed
     * dialog 1 is requested instead.
     */
    protected void sendBuddyBroadcast(String message)
    {
        tagLocalytics("main_buddy_broadcast_dialog_send_clicked");
        mPrefs = getSharedPreferences("wingmanPrefs", Context.MODE_PRIVATE);
        long lastRequestSent = mPrefs.getLong("lastRequestSent", 0l);
        // if >=5 minutes then no limitation
        if((TennisBuddyApplication_.getCurrentSyncTimeMillis()-lastRequestSent>(1000*60*5)) && (message.length()>4)){
            if((lat!=0.0)&(lng!=0.0) ){
                Animation zoom_out_animation = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
                wingman.startAnimation(zoom_out_animation);
                sendBuddyBroadcastRequestInBackground(message);
                // The send time and the broadcastsSent counter are updated when the send is
                // started, before the background request returns.
                mPrefs.edit().putLong("lastRequestSent", TennisBuddyApplication_.getCurrentSyncTimeMillis()).commit();
                currentUser.increment("broadcastsSent");
                currentUser.saveInBackground();
            }else{
                showDialog(1);
            }
        }else if (message.length()<5) {
            Toast.makeText(this, getString(R.string.some_more_info),
                    Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, getString(R.string.buddy_request_limitation),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A message starting with "Hey Tennis Buddy, " goes to the push channel broadcast. The exact
     * text "Dupes" runs only the rating cleanup and leaves count at 0. Anything else goes to the
     * filtered buddy broadcast, followed by the cleanup on about 30% of sends.
     */
    @Background
    protected void sendBuddyBroadcastRequestInBackground(String requestMessage) {
        Log.d(TAG, "sendBuddyBroadcastRequest: requestMessage=" + requestMessage);

        int count = 0;
        if(requestMessage.startsWith("Hey Tennis Buddy, ")) {
            count = ServerUtilities.sendChannelBroadcastRequestAndStoreOnCloud(ParseUser.getCurrentUser(), requestMessage, new ParseGeoPoint(lat, lng));
        }else if (requestMessage.equals("Dupes")){
            removeDuplicates(requestMessage);
        } else {
            count = ServerUtilities.sendBuddyBroadcastRequestAndStoreOnCloud(currentUser, requestMessage, new ParseGeoPoint(lat, lng), this, this, selectedFilter, filterData, getResources().getConfiguration().locale.getDisplayName());
            if (Math.random() < .3) {
                removeDuplicates(requestMessage);
            }
        }
        Log.d(TAG, "sendBuddyBroadcastRequest: message was sent to buddy count=" + count);


        // Five or fewer recipients, including the 0 from "Dupes", give the "sorry" wording; both
        // messages format the count.
        if(count<=5){
            toastMessageOnUIThread(getString(R.string.broadcast_hitting_count_message_sorry, count));
        }else{
            toastMessageOnUIThread(getString(R.string.broadcast_hitting_count_message, count));
        }
    }

    /**
     * true shows an indeterminate, non-cancellable progress dialog titled with text and keeps it
     * in progressDialog; false dismisses the one stored, so it needs an earlier true call.
     */
    @UiThread
    void publishProgress(boolean indeterminate, String text) {
        if (indeterminate) {
            progressDialog = ProgressDialog.show(this, text, "Please wait...", true);
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Clears the conversation with deletionIdentifer. The first time, the id and the current time
     * are appended to deletedMessages and deletedMessagesTimeStamp. After that, the timestamp at
     * the id's index is replaced. Local rows for the id are removed, and sendMessagesRequest will
     * hide any message older than the stored time.
     */
    @Background
    protected void deleteMessagesAll()
    {
        List<String> blockedList = currentUser.getList("deletedMessages");
        List<Long> deletedTimeStamps = currentUser.getList("deletedMessagesTimeStamp");
        if (blockedList==null)
        {
            blockedList = new ArrayList<String>();
        }
        if (deletedTimeStamps==null)
        {
            deletedTimeStamps = new ArrayList<Long>();
        }

        if((blockedList.contains(deletionIdentifer))&&(blockedList!=null)){
            int index = blockedList.indexOf(deletionIdentifer);
            // The timestamp list is changed in place and put back whole, so both lists keep the
            // same indexes.
            deletedTimeStamps.set(index, System.currentTimeMillis());
            currentUser.put("deletedMessagesTimeStamp", deletedTimeStamps);
        }else{
            currentUser.add("deletedMessages", deletionIdentifer);
            currentUser.add("deletedMessagesTimeStamp", System.currentTimeMillis());
        }
        currentUser.saveInBackground();

        final String[] selectionArgs = {};
        getContentResolver().delete(MessageProvider.CONTENT_URI, "userid=" + DatabaseUtils.sqlEscapeString(deletionIdentifer), selectionArgs);
        try {
            currentUser.fetch();
        } catch (Exception e) {
        }

    }

    /**
     * Builds the numbered managed dialogs. Id 7 is a menu that leads to 8 (delete messages) or 9
     * (block user), and any other id returns null. The activity caches each dialog created for an
     * id, and the confirm actions read deletionIdentifer when they are clicked.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);

        switch(id) {
            case 7:
                final CharSequence[] editChoices = { "Delete all messages", "Block"};
                editalert.setItems(editChoices, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // delete all messages
                                showDialog(8);
                                break;
                            case 1:
                                showDialog(9);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog = editalert.create();
                break;
            case 8:
                editalert.setTitle("Delete Messages")
                        .setMessage("Would you like to delete all messages with this user?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tagLocalytics("Do not delete Messages");
                            }
                        })
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tagLocalytics("Delete Messages");
                                deleteMessagesAll();
                            }
                        });
                dialog = editalert.create();
                break;
            case 9:
                editalert.setTitle("Block User?")
                        .setMessage("Would you like to block this user and never receive messages from this user again?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tagLocalytics("Do not block user");
                            }
                        })
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tagLocalytics("Block user");
                                blockUser();
                            }
                        });
                dialog = editalert.create();
                break;
            default:
                break;
        }
        return dialog;
    }
}
